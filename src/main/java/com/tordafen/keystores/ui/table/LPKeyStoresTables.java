package com.tordafen.keystores.ui.table;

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

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * A JTable that shows key entries and is also the KeyStoresListener of its own KeyStoresThread. It
 * fills the model from the thread's callbacks and forwards each callback to the registered
 * listeners.
 */
public class LPKeyStoresTables extends JTable implements KeyStoresListener {

/** The Constant serialVersionUID. */
private static final long serialVersionUID = 1L;

/** The Constant logger. */
private final static LPLogger logger = LPLogger.getLogger(LPKeyStoresTables.class);

/**
 * The subject DN field used for sorting until setSubjectDNFieldComparisonCriteria changes it.
 */
private static final String DEFAULT_CERTIFICATES_SUBJECT_DN_FORMAT_COMPARATOR = "CN";

/** keystores. */
private transient LPKeyStores keyStores;

/** trustStores. */
private transient LPTrustStores trustStores;

/** Key store thread. */
private transient KeyStoresThread keyStoresThread;

/** Sorted column. */
private SortedColumn sortedColumn;

/** Ascendant sorted. */
private boolean ascendantSort;

/** Subject DN comparison criteria. */
private String subjectDNFieldComparisonCriteria;

/** Certificate filter. */
private transient LPCertFilter certFilter;

/** Filter expression. */
private String filterExpression;

/**
 * Certificate path construction filter to activate when refreshing certificates
 * list.
 */
private boolean filterIncompleteCertificatePath;

/** Key caching system. */
private transient KeyCachingManager keyCachingManager;

/**
 * Class listener to notify an object when elements of a KeyStoresListener
 * interface are called.
 */
private transient List<KeyStoresListener> keyStoreListeners;

/** Certificate table model. */
private CertificateTableModel tableModel;

  /**
   * Constructor.
   *
   * @param keyStores   the keystores implied
   * @param trustStores the truststores implied
   */
  public LPKeyStoresTables(final LPKeyStores keyStores, final LPTrustStores trustStores) {
    this(keyStores, trustStores, new DefaultCertificateTableCellRenderer());
  }

  /**
   * Constructor with a specific cell renderer.
   *
   * @param keyStores          the keystores implied
   * @param trustStores        the truststores implied
   * @param tableCellRenderer  the table cell renderer to set
   */
  public LPKeyStoresTables(final LPKeyStores keyStores, final LPTrustStores trustStores,
      final DefaultCertificateTableCellRenderer tableCellRenderer) {

    this.keyStores = keyStores;
    this.trustStores = trustStores;
    sortedColumn = SortedColumn.SUBJECT_SORTING;
    ascendantSort = true;
    subjectDNFieldComparisonCriteria = DEFAULT_CERTIFICATES_SUBJECT_DN_FORMAT_COMPARATOR;
    filterIncompleteCertificatePath = false;
    keyStoreListeners = new ArrayList<>();
    // The caching manager is read once here, so keyStores must not be null at construction. Later
    // calls to setKeyStores do not replace it, and setKeyCaching keeps acting on this manager.
    keyCachingManager = keyStores.getKeyCachingManager();

    this.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    this.setDefaultRenderer(Object.class, tableCellRenderer);
    this.setRowHeight(30);

    // Create thread to retrieve and load certificates
    keyStoresThread = new KeyStoresThread(keyStores, trustStores, this);

    // Create the table model
    tableModel = new CertificateTableModel(tableCellRenderer);

    // Managed size column
    this.setModel(tableModel);
    // This must follow setModel, because the column model only has columns once the table model is
    // set.
    this.setWidthAsPercentages(new double[]{0.70, 0.15, 0.15});
  }

  /**
   * Initialize the table, loading certificates in KeyStores / TrustStores.
   *
    * @throws ParameterException the parameter exception
   */
  public void init() throws ParameterException {
    this.refreshKeyEntries();
  }

  /**
   * Return the keystores implied.
   *
   * @return the keystores implied
   */
  public LPKeyStores getKeyStores() {
    return keyStores;
  }

  /**
   * Set new keystores to use in the table.
   *
   * @param keyStores the new keystores to use in the table.
   */
  public void setKeyStores(final LPKeyStores keyStores) {
    this.keyStores = keyStores;
    // The thread gets the same keystores, so the next load reads from them.
    keyStoresThread.setKeyStores(keyStores);
  }

  /**
   * Return the truststores implied.
   *
   * @return the truststores implied
   */
  public LPTrustStores getTrustStore() {
    return trustStores;
  }

  /**
   * Set new truststores to use in the table.
   *
   * @param trustStores the new truststores to use in the table.
   */
  public void setTrustStores(final LPTrustStores trustStores) {
    this.trustStores = trustStores;
    // The thread gets the same truststores, so the next load uses them.
    keyStoresThread.setTrustStores(trustStores);
  }

  /**
   * Set the column to sort the table with.
   *
   * @param sortedColumn  the column to sort the table with.
   */
  public void setSortedColumn(final SortedColumn sortedColumn) {
    // This takes effect only when the next load ends and the entries are sorted.
    this.sortedColumn = sortedColumn;
  }

  /**
   * Set ascending sort for the displayed columns.
   *
   * @param ascendantSort ascending sort for the displayed columns.
   */
  public void setAscendantSort(final boolean ascendantSort) {
    this.ascendantSort = ascendantSort;
  }

  /**
   * Set flag enabling, or disabling key caching.
   *
   * @param keyCaching flag enabling, or disabling key caching
   */
  public void setKeyCaching(final boolean keyCaching) {
    keyCachingManager.setKeyCaching(keyCaching);
  }

  /**
   * Set the Subject DN comparison criteria, for example EmailAddress.
   *
   * @param subjectDNFieldComparisonCriteria CN, GivenName, Surname, EmailAddress, etc.
   */
  public void setSubjectDNFieldComparisonCriteria(final String subjectDNFieldComparisonCriteria) {
    // Like the sort settings, this is only used when the next load ends.
    this.subjectDNFieldComparisonCriteria = subjectDNFieldComparisonCriteria;
  }

  /**
   * Set the certificate path construction filter to activate when refreshing
   * certificates list.
   *
   * @param filterIncompleteCertificatePath  Flag
   */
  public void setFilterIncompleteCertificatePath(final boolean filterIncompleteCertificatePath) {
    this.filterIncompleteCertificatePath = filterIncompleteCertificatePath;
  }

  /**
   * Set the filter to apply on certificates entries.
   *
   * @param certFilter the certificate filter
   * @param filterExpression the filter expression
   */
  public void setKeyEntriesFilter(final LPCertFilter certFilter, final String filterExpression) {
    this.certFilter = certFilter;
    this.filterExpression = filterExpression;

    // The path filter flag is passed again here because setFilterIncompleteCertificatePath only
    // stores it. With a null certFilter the thread is not told, so it keeps whatever filter it
    // last received.
    keyStoresThread.setFilterIncompleteCertificatePath(filterIncompleteCertificatePath);
    if (this.certFilter != null) {
      keyStoresThread.setKeyEntriesFilter(this.certFilter, this.filterExpression);
    }
    // Unlike refreshKeyEntries, this calls load with false, so no reload is forced.
    keyStoresThread.load(false);
  }

  /**
   * Add a listener which will be notified when defined methods are called.
   *
   * @param listener the listener to add
   */
  public void addKeyStoreListener(final KeyStoresListener listener) {
    // Listeners are kept in order of adding and duplicates are allowed, so a listener added twice
    // is notified twice.
    keyStoreListeners.add(listener);
  }

  /**
   * Remove a listener.
   *
   * @param listener the listener to remove
   */
  public void removeKeyStoreListener(final KeyStoresListener listener) {
    // Only the first matching occurrence is removed.
    keyStoreListeners.remove(listener);
  }

  /**
   * Add new PKCS#11 modules to the keyStores list.
   *
   * @param module a single PKCS11 module
   */
  public void addPkcs11Module(final LPModule module) {
    keyStores.addPkcs11Module(module);
  }

  /**
   * Add a PKCS12 key entry to the keys list.
   *
   * @param selectedFile   the desired PKCS#12 file to load
   * @param selectedPin    the associated PIN code
   * @param pkcs12Listener the pkcs#12 listener
   * @throws DigitalIdentityLoadingException a problem occurred while loading the PKCS#12 key
   * @throws EmptyPINException               a exception occurred for an empty p12 pin
   * @throws CancelException                 a exception occurred when cancelling a popup dialog
   * @throws WrongPINException               a exception occurred if the pin is wrong
   */
  public void addPkcs12KeyEntry(final File selectedFile, final char[] selectedPin,
      final IPkcs12Listener pkcs12Listener)
      throws DigitalIdentityLoadingException, EmptyPINException, CancelException, WrongPINException {

    keyStores.addPkcs12KeyEntry(selectedFile, selectedPin, pkcs12Listener);

  }

  /**
   * Add certificate in an internal list for performing certificate path validation.
   *
   * @param intermediateCertificate the intermediate certificate used in the certificate chain
   */
  public void addIntermediateCertificate(final X509Certificate intermediateCertificate) {
    // Both stores get the certificate. Paths of entries already shown are only rebuilt by
    // refreshKeyEntriesCertificatePath or by a reload.
    trustStores.addIntermediateCertificate(intermediateCertificate);
    keyStores.addIntermediateCertificate(intermediateCertificate);
  }

  /**
   * Add trust anchor in an internal list for performing certificate path validation.
   *
   * @param trustAnchor the trust anchor (is a CA Certificate) used in the certificate chain
   */
  public void addTrustAnchor(final TrustAnchor trustAnchor) {
    // As with intermediates, paths already built are not updated until
    // refreshKeyEntriesCertificatePath or a reload.
    trustStores.addTrustAnchor(trustAnchor);
    keyStores.addTrustAnchor(trustAnchor);
  }

  /**
   * Return the key entry
   *
   * @return keyEntry the selected digital identity
   * @throws ParameterException Exception thrown if there is no present key entry to return
   */
  public KeyEntry getSelectedKeyEntry() throws ParameterException {
    if (this.getSelectedRowCount() == 0) {
      throw new ParameterException(MessageFactory.create(MessageKeys.NO_SELECTED_KEY_ENTRY_ERROR));
    } else {
      KeyEntry keyEntry = null;
      // The selected row index is passed straight to the model as a model row. Column 0 must hold
      // a KeyEntry; any other value there is treated the same as no selection.
      final Object entry = this.getModel().getValueAt(this.getSelectedRow(), 0);
      if (entry instanceof KeyEntry) {
        keyEntry = (KeyEntry) entry;
      } else {
        throw new ParameterException(MessageFactory.create(MessageKeys.NO_SELECTED_KEY_ENTRY_ERROR));
      }

      logger.info("Selected key entry (certificate sha1): " + keyEntry.getAlias());
      return keyEntry;
    }
  }

  /**
   * Return the key entries size list.
   */
  public int getKeyEntriesSize() {
    int size = 0;
    final int nbElements = this.getModel().getRowCount();
    // Only rows whose first column holds a KeyEntry are counted, so the result can be lower than
    // the row count.
    for (int index = nbElements - 1; index >= 0; index--) {
      final Object element = this.getModel().getValueAt(index, 0);
      if (element instanceof KeyEntry) {
        size++;
      }
    }

    return size;
  }

  /**
   * Return key entry at index position.
   *
   * @param index the element position to get in a array list
   * @return the wished element from keyElements key entries list
   * @throws ParameterException if there is no present key entry at index position
   */
  public KeyEntry getKeyEntry(final int index) throws ParameterException {
    KeyEntry keyEntry = null;
    final Object entry = this.getModel().getValueAt(index, 0);
    if (entry instanceof KeyEntry) {
      keyEntry = (KeyEntry) entry;
    }

    // A row that holds no KeyEntry gives a ParameterException, not null.
    if (keyEntry == null) {
      throw new ParameterException(MessageFactory.create(MessageKeys.NO_KEY_ENTRY_AT_ERROR, index));
    }

    logger.info("Key entry at this index [" + index + "]: " + keyEntry.getAlias());

    return keyEntry;
  }

  /**
   * Refresh keys with their certificate details.
   *
    * @throws ParameterException the parameter exception
   */
  public void refreshKeyEntries() throws ParameterException {
    // keyStores can become null through setKeyStores, so it is checked before any load starts.
    if (keyStores == null) {
      logger.warn("No keystores defined for KeyStoresComboBox");
      throw new ParameterException(MessageFactory.create(MessageKeys.NO_DEFINED_KEYSTORES_ERROR));
    }

    // The stored filter settings are only handed to the thread here and in setKeyEntriesFilter, so
    // setter changes take effect on the next load.
    keyStoresThread.setFilterIncompleteCertificatePath(filterIncompleteCertificatePath);
    if (certFilter != null) {
      keyStoresThread.setKeyEntriesFilter(certFilter, filterExpression);
    }
    // force reload
    keyStoresThread.load(true);
  }

  /**
   * Refresh key entries certificate path according to the trust stores and the external
   * certificate stores.
   */
  public void refreshKeyEntriesCertificatePath() {
    final List<ExternalCertificateStore> externalCertificateStores = keyStores.getExternalCertificateStore();

    // Intermediates are gathered in a list, so duplicates across stores are kept. Trust anchors go
    // into a set, which drops repeated anchors.
    final List<X509Certificate> intermediateCertificates = new ArrayList<>();
    intermediateCertificates.addAll(trustStores.getIntermediateCertificates());
    // A null list of external stores is treated as having no external stores.
    if (externalCertificateStores != null) {
      for (final ExternalCertificateStore externalCertStore : externalCertificateStores) {
        intermediateCertificates.addAll(externalCertStore.getIntermediateCertificate());
      }
    }

    final Set<TrustAnchor> trustAnchors = new HashSet<>();
    trustAnchors.addAll(trustStores.getTrustAnchors());
    if (externalCertificateStores != null) {
      for (final ExternalCertificateStore externalCertStore : externalCertificateStores) {
        trustAnchors.addAll(externalCertStore.getTrustAnchors());
      }
    }

    final int numberKeyEntries = this.getModel().getRowCount();
    for (int index = 0; index < numberKeyEntries; index++) {
      final Object key = this.getModel().getValueAt(index, 0);
      if (key instanceof KeyEntry) {
        final KeyEntry entry = (KeyEntry) key;
        // One entry that fails to build its path is logged and skipped, so the remaining rows are
        // still processed.
        try {
          entry.constructCertificatePath(intermediateCertificates, trustAnchors);
        } catch (final Exception e) {
          logger.warn("Cannot refresh certificate path for this entry: " + entry.getAlias()
            + "(" + e.getMessage() + ")", e);
        }
      }
    }
  }

  @Override
  public void startGetKeyEntries() {
    logger.debug("Start key entries getting");
    tableModel.isLoading(true);
    // The model is cleared and marked as loading before any listener is notified, so listeners
    // never see entries from the previous load.
    tableModel.setKeyEntries(null);
    // forward the information to the listeners
    for (final KeyStoresListener listener : keyStoreListeners) {
      listener.startGetKeyEntries();
    }
  }

  @Override
  public void endGetKeyEntries(final List<KeyEntry> keyEntries,
      final List<KeyEntriesParsingException> keyEntriesParsingExceptions) {
    logger.debug("End key entries getting");
    // Sorting happens in place before the model and the listeners get the list, so all of them see
    // the same sorted order. The sort uses the sort settings current when loading ends, not when
    // it started.
    sortKeyEntries(keyEntries);
    tableModel.isLoading(false);
    tableModel.setKeyEntries(keyEntries);
    // forward the information to the listeners
    for (final KeyStoresListener listener : keyStoreListeners) {
      listener.endGetKeyEntries(keyEntries, keyEntriesParsingExceptions);
    }
  }

  /**
   * Sort keys according to criteria (column, type)
   */
  private void sortKeyEntries(final List<KeyEntry> keys) {
    // A null list from the thread is passed on unsorted, and the model then receives null.
    if (keys == null) {
      return;
    }

    final KeyEntryComparator keyEntryComparator = new KeyEntryComparator(this.sortedColumn,
        this.subjectDNFieldComparisonCriteria, this.ascendantSort);
    // Collections.sort is stable and reorders the caller's list itself, not a copy.
    Collections.sort(keys, keyEntryComparator);
  }

  /**
   * This method sets the column widths as percentages.
   *
   * @param percentages
   *        array of percentages (pass 0.25 for the 25% of the total)
   */
  private void setWidthAsPercentages(final double[] percentages) {
      // Column widths are set as parts of 10000, so 0.70, 0.15 and 0.15 give preferred widths
      // 7000, 1500 and 1500. Under the table's resize mode these act as ratios, not pixels. The
      // array needs an entry for every column of the model, or the loop runs past its end.
      final double value = 10000;
    final TableColumnModel model = this.getColumnModel();
    for (int columnIndex = 0; columnIndex < model.getColumnCount(); columnIndex++) {
      final TableColumn column = model.getColumn(columnIndex);
      column.setPreferredWidth((int) (percentages[columnIndex] * value));
    }
  }
}
