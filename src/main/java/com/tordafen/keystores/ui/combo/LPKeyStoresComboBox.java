/*
 * A Swing combo box that lists certificate key entries, which a background KeyStoresThread loads
 * and then reports through startGetKeyEntries and endGetKeyEntries. While a load runs, the model
 * holds one "loading" item. When the load ends, the entries are sorted by a KeyEntryComparator
 * built from the sort column, DN field and direction, wrapped as KeyEntryItem values and installed
 * as a fresh model, with an optional "select" item in front. Registered listeners are told about
 * each phase only after the model has been replaced. The filter and incomplete-path settings reach
 * the thread only when setKeyEntriesFilter or refreshKeyEntries runs, so set them before calling
 * either.
 */
package com.tordafen.keystores.ui.combo;

import com.tordafen.commons.utils.LPLogger;
import com.tordafen.exceptions.general.CancelException;
import com.tordafen.exceptions.general.ParameterException;
import com.tordafen.exceptions.identity.DigitalIdentityLoadingException;
import com.tordafen.exceptions.identity.EmptyPINException;
import com.tordafen.exceptions.identity.WrongPINException;
import com.tordafen.keystores.ExternalCertificateStore;
import com.tordafen.keystores.LPKeyStores;
import com.tordafen.keystores.LPTrustStores;
import com.tordafen.keystores.i18n.MessageFactory;
import com.tordafen.keystores.i18n.MessageKeys;
import com.tordafen.keystores.keystore.IPkcs12Listener;
import com.tordafen.keystores.keystore.KeyEntriesParsingException;
import com.tordafen.keystores.keystore.privatekey.KeyCachingManager;
import com.tordafen.keystores.keystore.privatekey.KeyEntry;
import com.tordafen.keystores.keystore.privatekey.KeyEntryComparator;
import com.tordafen.keystores.keystore.privatekey.SortedColumn;
import com.tordafen.keystores.ui.KeyStoresListener;
import com.tordafen.keystores.ui.KeyStoresThread;
import com.tordafen.lpcertfilter.LPCertFilter;
import com.tordafen.pkcs11.module.LPModule;

import java.io.File;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

public class LPKeyStoresComboBox extends JComboBox<KeyEntryItem> implements KeyStoresListener
{
    private static final long serialVersionUID = 1L;

    /** LOGGER. */
    private static final LPLogger logger = LPLogger.getLogger(LPKeyStoresComboBox.class);

    /**
     * DN attribute name that the comparator uses by default when ordering by subject;
     * setSubjectDNFieldComparisonCriteria replaces it.
     */
    private static final String DEFAULT_CERTIFICATES_SUBJECT_DN_FORMAT_COMPARATOR = "CN";

    /**
     * Transient, so this field and the other transient collaborators are not serialized with the
     * component and are null after deserialization.
     */
    private transient LPKeyStores keyStores;

    private transient LPTrustStores trustStores;

    /**
     * Built once in the constructor with this combo box as its third argument; setKeyStores and
     * setTrustStores push their new stores into it rather than rebuilding it.
     */
    private transient KeyStoresThread keyStoresThread;

    /**
     * The sort column, direction and DN criterion are read only by sortKeyEntries at the end of a
     * load, so changing them has no effect until the next load completes.
     */
    private SortedColumn sortedColumn;

    private boolean ascendantSort;

    private String subjectDNFieldComparisonCriteria;

    private transient LPCertFilter certFilter;

    private String filterExpression;

    /**
     * Held here and copied into the thread only by setKeyEntriesFilter and refreshKeyEntries.
     */
    private boolean filterIncompleteCertificatePath;

    /**
     * When true, endGetKeyEntries puts a "select" item at index 0 and selects it, so no real entry
     * is chosen until the user picks one.
     */
    private boolean addSelectItem;

    /**
     * Taken from the keystores given to the constructor; setKeyStores does not replace it, so
     * setKeyCaching keeps acting on that first manager.
     */
    private transient KeyCachingManager keyCachingManager;

    /**
     * List used to store as many keystoreslisteners as you want. A
     * keystoreslisteners will be notified when keyentries getting start and end in
     * this combobox.
     */
    private transient List<KeyStoresListener> keyStoreListeners;

    /**
     * Constructor with the keystores and the truststore which contains by example
     * certificates root or pca.
     * 
     * @param keys
     * @param trusts
     */
    public LPKeyStoresComboBox(final LPKeyStores keys, final LPTrustStores trusts)
    {
        // Default Renderer
        this(keys, trusts, new DefaultCertificateComboRenderer());
    }

    /**
     * Constructor with the keystores and the truststore which contains by example
     * certificates root or pca.
     * 
     * @param keys
     * @param trusts
     * @param comboRenderer
     */
    public LPKeyStoresComboBox(final LPKeyStores keys, final LPTrustStores trusts,
                               final DefaultCertificateComboRenderer comboRenderer)
    {
        this.keyStores = keys;
        this.trustStores = trusts;
        this.sortedColumn = SortedColumn.SUBJECT_SORTING;
        this.ascendantSort = true;
        this.subjectDNFieldComparisonCriteria = DEFAULT_CERTIFICATES_SUBJECT_DN_FORMAT_COMPARATOR;
        this.filterIncompleteCertificatePath = false;
        // Don't add "Select Item" by default
        this.addSelectItem = false;
        this.keyStoreListeners = new ArrayList<>();
        // keys is dereferenced here, so the constructor requires a non-null keystores object.
        this.keyCachingManager = keys.getKeyCachingManager();
        // Creating the thread does not start a load; the first load happens on setKeyEntriesFilter
        // or refreshKeyEntries.
        this.keyStoresThread = new KeyStoresThread(this.keyStores, this.trustStores, this);

        // Show "no certificate" until key entries are loaded
        final ComboBoxModel<KeyEntryItem> comboModel = new DefaultComboBoxModel<KeyEntryItem>(new KeyEntryItem[]
        { KeyEntryItemFactory.createNoCertificate() });
        // Placeholder model so the combo shows a "no certificate" item before any load has
        // finished.
        this.setModel(comboModel);

        // Renderer
        comboRenderer.init();
        // The renderer is initialised before it is installed.
        super.setRenderer(comboRenderer);
    }

    public LPKeyStores getKeyStores()
    {
        return keyStores;
    }

    public void setKeyStores(final LPKeyStores keyStores)
    {
        this.keyStores = keyStores;
        // The thread gets the new stores as well, so the next load reads from them.
        this.keyStoresThread.setKeyStores(keyStores);
    }

    public LPTrustStores getTrustStore()
    {
        return trustStores;
    }

    public void setTrustStores(final LPTrustStores trustStores)
    {
        this.trustStores = trustStores;
        // The thread gets the new truststores as well, so the next load reads from them.
        this.keyStoresThread.setTrustStores(trustStores);
    }

    /**
     * Set sorted column.
     * 
     * @param column
     */
    public void setSortedColumn(SortedColumn column)
    {
        this.sortedColumn = column;
    }

    /**
     * If true, the sort is ascendant by default, otherwise descending.
     * 
     * @param ascendant
     */
    public void setAscendantSort(boolean ascendant)
    {
        this.ascendantSort = ascendant;
    }

    public void setKeyCaching(boolean b)
    {
        // Goes to the caching manager captured in the constructor.
        this.keyCachingManager.setKeyCaching(b);
    }

    public void addSelectItem(boolean b)
    {
        // Only stored here; it takes effect when the next load ends.
        this.addSelectItem = b;
    }

    public void setSubjectDNFieldComparisonCriteria(String subjectDNFieldComparisonCriteria)
    {
        this.subjectDNFieldComparisonCriteria = subjectDNFieldComparisonCriteria;
    }

    public void setFilterIncompleteCertificatePath(boolean filterIncompleteCertificatePath)
    {
        this.filterIncompleteCertificatePath = filterIncompleteCertificatePath;
    }

    /**
     * Set the certificates filter and reload the key entries.
     * 
     * @param filteredCert
     * @param filterExpression
     */
    public void setKeyEntriesFilter(LPCertFilter filteredCert, String filterExpression)
    {
        this.certFilter = filteredCert;
        this.filterExpression = filterExpression;

        // The current incomplete-path flag is sent along with the filter, so
        // setFilterIncompleteCertificatePath must be called before this method.
        this.keyStoresThread.setFilterIncompleteCertificatePath(filterIncompleteCertificatePath);

        // A null filter sends nothing to the thread, so the thread's filter is left unchanged. The
        // null filter only matters later, when endGetKeyEntries picks which empty-result
        // placeholder to show.
        if (certFilter != null)
        {
            this.keyStoresThread.setKeyEntriesFilter(certFilter, filterExpression);
        }
        // Starts a load with false; refreshKeyEntries passes true instead.
        this.keyStoresThread.load(false);
    }

    /**
     * Adds a KeystoreListener to be notified when keyentries getting start and end
     * for this keystorecombobox
     * 
     * @param listener
     */
    public void addKeyStoreListener(KeyStoresListener listener)
    {
        this.keyStoreListeners.add(listener);
    }

    /**
     * Remove KeyStores listener.
     * 
     * @param listener
     */
    public void removeKeyStoreListener(KeyStoresListener listener)
    {
        this.keyStoreListeners.remove(listener);
    }

    /**
     * Add PKCS#11 module.
     * 
     * @param module
     */
    public void addPkcs11Module(LPModule module)
    {
        this.keyStores.addPkcs11Module(module);
    }

    /**
     * Add PKCS#12 key entry
     * 
     * @param pkcs12File
     * @param pkcs12Password
     * @throws DigitalIdentityLoadingException
     * @throws EmptyPINException
     * @throws CancelException
     * @throws WrongPINException
     */
    public void addPkcs12KeyEntry(final File pkcs12File, final char[] pkcs12Password,
                                  final IPkcs12Listener pkcs12Listener)
        throws DigitalIdentityLoadingException, EmptyPINException, CancelException, WrongPINException
    {
        this.keyStores.addPkcs12KeyEntry(pkcs12File, pkcs12Password, pkcs12Listener);
    }

    /**
     * Add intermediate certificate.
     * 
     * @param certificate
     */
    public void addIntermediateCertificate(X509Certificate certificate)
    {
        // Add to truststore
        this.trustStores.addIntermediateCertificate(certificate);
        // The certificate goes to both stores. refreshKeyEntriesCertificatePath reads
        // intermediates from the truststores only, together with the external stores.
        this.keyStores.addIntermediateCertificate(certificate);
    }

    /**
     * Add TrustAnchor.
     * 
     * @param anchor
     */
    public void addTrustAnchor(TrustAnchor anchor)
    {
        this.trustStores.addTrustAnchor(anchor);
        this.keyStores.addTrustAnchor(anchor);
    }

    /**
     * Gets the selected key entry.
     * 
     * @return
     * @throws ParameterException
     */
    public KeyEntry getSelectedKeyEntry()
        throws ParameterException
    {
        KeyEntry keyEntry = null;

        // Placeholder items such as "no certificate", "loading" or "select" are not key entries
        // and lead to the ParameterException below.
        KeyEntryItem item = this.getItemAt(this.getSelectedIndex());
        if (item.isKeyEntry())
        {
            keyEntry = item.getKeyEntry();
            logger.info("Selected key entry (certificate sha1): " + keyEntry.getAlias());
        }
        else
        {
            throw new ParameterException(MessageFactory.create(MessageKeys.NO_SELECTED_KEY_ENTRY_ERROR));
        }
        return keyEntry;
    }

    /**
     * Get the current operational KeyEntries size
     * 
     * @return
     */
    public int getKeyEntriesSize()
    {
        // Counts only real key entries and skips placeholders. For example, a select item plus 3
        // entries gives 4 items but returns 3.
        int i = this.getItemCount();
        int count = 0;
        for (int index = 0; index < i; index++)
        {
            KeyEntryItem item = this.getItemAt(index);
            if (item.isKeyEntry())
            {
                count++;
            }
        }
        return count;
    }

    /**
     * Gets the key entry at the specific index in the list.
     * 
     * @param index
     * @return
     * @throws ParameterException
     */
    public KeyEntry getKeyEntry(int index)
        throws ParameterException
    {
        KeyEntry keyEntry = null;
        // An item that is not a key entry, such as the select item at index 0, leaves keyEntry
        // null and ends in the exception below.
        KeyEntryItem item = this.getItemAt(index);
        if (item.isKeyEntry())
        {
            keyEntry = item.getKeyEntry();
        }
        // This also catches an item that reports itself as a key entry but holds no entry.
        if (keyEntry == null)
        {
            throw new ParameterException(MessageFactory.create(MessageKeys.NO_KEY_ENTRY_AT_ERROR, index));
        }
        logger.info("Key entry at this index [" + index + "]: " + keyEntry.getAlias());
        return keyEntry;
    }

    /**
     * Refresh the displayed key entries.
     */
    public void refreshKeyEntries()
        throws ParameterException
    {
        // Unlike setKeyEntriesFilter, this guards against missing keystores before it touches the
        // thread.
        if (keyStores == null)
        {
            logger.warn("No keystores defined for KeyStoresComboBox");
            throw new ParameterException(MessageFactory.create(MessageKeys.NO_DEFINED_KEYSTORES_ERROR));
        }

        this.keyStoresThread.setFilterIncompleteCertificatePath(filterIncompleteCertificatePath);
        if (certFilter != null)
        {
            this.keyStoresThread.setKeyEntriesFilter(certFilter, filterExpression);
        }
        // Starts a load with true, where setKeyEntriesFilter passes false.
        this.keyStoresThread.load(true);
    }

    /**
     * Refresh the certificate path of all keyentries with the new certificates from
     * truststores and keystores (if intermediate certs are added).
     */
    public void refreshKeyEntriesCertificatePath()
    {
        // Rebuilds each loaded entry's path in place from the intermediates and anchors currently
        // known, without reloading or replacing the model.
        List<ExternalCertificateStore> externalCertificateStores = this.keyStores.getExternalCertificateStore();

        // Get trusted certificates for certificate path
        // Add intermediates certificates from truststores and external stores
        List<X509Certificate> allCertificates = new ArrayList<X509Certificate>();
        allCertificates.addAll(this.trustStores.getIntermediateCertificates());
        // A null list of external stores is skipped in both the intermediate pass and the anchor
        // pass.
        if (externalCertificateStores != null)
        {
            for (ExternalCertificateStore externalCertStore : externalCertificateStores)
            {
                allCertificates.addAll(externalCertStore.getIntermediateCertificate());
            }
        }

        // Add all trusted anchors from truststores and keystores
        Set<TrustAnchor> allTrustAnchors = new HashSet<TrustAnchor>();
        allTrustAnchors.addAll(this.trustStores.getTrustAnchors());
        if (externalCertificateStores != null)
        {
            for (ExternalCertificateStore externalCertStore : externalCertificateStores)
            {
                allTrustAnchors.addAll(externalCertStore.getTrustAnchors());
            }
        }

        // Only real key entries are processed; placeholder items are skipped.
        for (int index = 0; index < this.getItemCount(); index++)
        {
            KeyEntryItem item = this.getItemAt(index);
            if (item.isKeyEntry())
            {
                KeyEntry keyEntry = item.getKeyEntry();
                try
                {
                    keyEntry.constructCertificatePath(allCertificates, allTrustAnchors);
                }
                catch (Exception e)
                {
                    logger.warn("Cannot refresh certificate path for this entry: " + keyEntry.getAlias() +
                        "(" + e.getMessage() + ")", e);
                }
            }
        }
    }

    @Override
    public void startGetKeyEntries()
    {
        logger.debug("Start key entries getting");

        // Replacing the model drops the previous items and their selection while the load runs.
        final ComboBoxModel<KeyEntryItem> comboModel = new DefaultComboBoxModel<KeyEntryItem>(new KeyEntryItem[]
        { KeyEntryItemFactory.createLoadingCertificates() });
        this.setModel(comboModel);

        // Notify all combobox keyStoresListener
        for (KeyStoresListener listener : this.keyStoreListeners)
        {
            // Listeners are called in the order they were added, after the loading placeholder is
            // in place.
            listener.startGetKeyEntries();
        }
    }

    @Override
    public void endGetKeyEntries(List<KeyEntry> keyEntries, List<KeyEntriesParsingException> keyEntriesParsingExceptions)
    {
        KeyEntryItem[] entries = null;

        logger.debug("End key entries getting");

        // A null list and an empty list both lead to the placeholder branch below.
        if (keyEntries != null && !keyEntries.isEmpty())
        {
            // Sort
            this.sortKeyEntries(keyEntries);

            if (addSelectItem)
            {
                // One extra slot for the select item. For example, 3 entries give an array of 4:
                // select at index 0 and entries at 1 to 3.
                entries = new KeyEntryItem[keyEntries.size() + 1];
                // Add select item
                entries[0] = KeyEntryItemFactory.createSelectKeyEntry();
                for (int i = 0; i < keyEntries.size(); i++)
                {
                    entries[i + 1] = KeyEntryItemFactory.createFromKeyEntry(keyEntries.get(i));
                }
            }
            else
            {
                entries = new KeyEntryItem[keyEntries.size()];
                for (int i = 0; i < keyEntries.size(); i++)
                {
                    entries[i] = KeyEntryItemFactory.createFromKeyEntry(keyEntries.get(i));
                }
            }

            final ComboBoxModel<KeyEntryItem> comboModel = new DefaultComboBoxModel<KeyEntryItem>(entries);
            this.setModel(comboModel);
        }
        else
        {
            // No certificate
            KeyEntryItem item = KeyEntryItemFactory.createNoCertificate();
            // The "no accepted certificate" placeholder appears only when both a filter and an
            // expression were given; otherwise "no certificate" is shown.
            if (this.filterExpression != null && this.certFilter != null)
            {
                // Accept only filtered certificate
                item = KeyEntryItemFactory.createNoAcceptedCertificate();
            }
            final ComboBoxModel<KeyEntryItem> comboModel = new DefaultComboBoxModel<KeyEntryItem>(new KeyEntryItem[]
            { item });
            this.setModel(comboModel);
        }

        // Index 0 is the select item when entries exist, and the single placeholder when none do.
        if (this.addSelectItem)
        {
            this.setSelectedIndex(0);
        }

        // Notify all combobox keyStoresListener
        for (KeyStoresListener listener : this.keyStoreListeners)
        {
            // Listeners are called after the new model is installed and receive the same list and
            // parsing exceptions.
            listener.endGetKeyEntries(keyEntries, keyEntriesParsingExceptions);
        }
    }

    /**
     * Do the sort of list of keyEntry.
     * 
     */
    private void sortKeyEntries(List<KeyEntry> keys)
    {
        // Compare
        KeyEntryComparator c = new KeyEntryComparator(sortedColumn, subjectDNFieldComparisonCriteria, ascendantSort);

        // Sort
        Collections.sort(keys, c);
    }
}
