package com.tordafen.keystores;

import com.tordafen.cert.validator.LPCertPath;
import com.tordafen.commons.utils.LPLogger;
import com.tordafen.exceptions.general.CancelException;
import com.tordafen.exceptions.identity.DigitalIdentityLoadingException;
import com.tordafen.exceptions.identity.EmptyPINException;
import com.tordafen.exceptions.identity.WrongPINException;
import com.tordafen.keystores.keystore.AbstractKeyStore;
import com.tordafen.keystores.keystore.IPkcs12Listener;
import com.tordafen.keystores.keystore.KeyEntriesParsingException;
import com.tordafen.keystores.keystore.Pkcs11KeyStore;
import com.tordafen.keystores.keystore.Pkcs12KeyStore;
import com.tordafen.keystores.keystore.privatekey.KeyCachingManager;
import com.tordafen.keystores.keystore.privatekey.KeyEntry;
import com.tordafen.keystores.keystore.utils.KeyEntryChecker;
import com.tordafen.lpcertfilter.LPCertFilter;
import com.tordafen.lpcertfilter.results.FilteringRulesResult;
import com.tordafen.pkcs11.module.LPModule;

import java.io.File;
import java.security.cert.Certificate;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Class that represents a bag of keystores.
 * This class can filter key entries and construct certificate path.
 */
public class LPKeyStores {
    private static LPLogger logger = LPLogger.getLogger(LPKeyStores.class);
    private List<AbstractKeyStore> keyStores;
    private List<X509Certificate> intermediateCertificates;
    private Set<TrustAnchor> trustAnchors;
    private Pkcs12KeyStore pkcs12KeyStore;
    private List<ExternalCertificateStore> externalCertificateStores;
    private boolean filterACKeyEntries;
    private boolean filterIncompleteCertificatePath;
    private KeyCachingManager keyCachingManager;
    private List<KeyEntriesParsingException> keyEntriesParsingExceptions;

    /**
     * Default constructor.
     *
     * @param keyCachingManager A class used to cache user privateKey or not.
     */
    public LPKeyStores(KeyCachingManager keyCachingManager) {
        // Key stores pick up this manager in addKeyStore, so it must be set before they are added.
        this.keyCachingManager = keyCachingManager;

        keyStores = new ArrayList<>();
        intermediateCertificates = new ArrayList<>();
        trustAnchors = new HashSet<>();
        // By default only end-entity entries from the listed key stores are kept, and entries with
        // no path are not dropped.
        filterACKeyEntries = true;
        filterIncompleteCertificatePath = false;
        // The PKCS#12 store is kept outside keyStores. Its entries are appended separately, are
        // never refreshed and skip the end-entity filter.
        pkcs12KeyStore = new Pkcs12KeyStore();
        externalCertificateStores = new ArrayList<>();
        keyEntriesParsingExceptions = new ArrayList<>();
    }

    /**
     * Returns the 'keyCachingManager'.
     *
     * @return The keyCachingManager.
     */
    public KeyCachingManager getKeyCachingManager() {
        return keyCachingManager;
    }

    /**
     * Sets the 'keyCachingManager'.
     *
     * @param keyCachingManager Is the keyCachingManager to use.
     */
    public void setKeyCachingManager(KeyCachingManager keyCachingManager) {
        // Key stores that were already added keep the manager they were given.
        this.keyCachingManager = keyCachingManager;
    }

    /**
     * Adds a new keystore in the bag.
     *
     * @param keyStore Is the key store to add.
     */
    public void addKeyStore(AbstractKeyStore keyStore) {
        keyStore.setKeyCachingManager(keyCachingManager);
        keyStores.add(keyStore);
    }

    /**
     * Removes a key store.
     *
     * @param keyStore Is the key store to remove.
     */
    public void removeKeyStore(AbstractKeyStore keyStore) {
        keyStores.remove(keyStore);
    }

    /**
     * Sets the intermediate certificates.
     *
     * @param intermediateCertificates Is the intermediate certificates to use in the certificate path.
     */
    public void setIntermediateCertificates(List<X509Certificate> intermediateCertificates) {
        // A null list is ignored. Otherwise the caller's list is kept by reference, so later
        // addIntermediateCertificate calls also write into it. The PKCS#12 store is not given
        // these certificates.
        if (intermediateCertificates != null) {
            this.intermediateCertificates = intermediateCertificates;
        }
    }

    /**
     * Sets the trust anchors.
     *
     * @param trustAnchors Is the trust anchor to use in the certificate path.
     */
    public void setTrustAnchors(Set<TrustAnchor> trustAnchors) {
        // A null set is ignored. Otherwise the caller's set is kept by reference, and the PKCS#12
        // store is not given these anchors.
        if (trustAnchors != null) {
            this.trustAnchors = trustAnchors;
        }
    }

    /**
     * Just a setter.
     *
     * @param filterACKeyEntries tells if ACKeyEntry must be filtered or not.
     */
    public void setFilterACKeyEntries(boolean filterACKeyEntries) {
        this.filterACKeyEntries = filterACKeyEntries;
    }

    public void setFilterIncompleteCertificatePath(boolean filterIncompleteCertificatePath) {
        this.filterIncompleteCertificatePath = filterIncompleteCertificatePath;
    }

    /**
     * Adds an PKCS#11 module in one of the key stores.
     *
     * @param module Is the module to add to the key store.
     */
    public void addPkcs11Module(LPModule module) {
        // Only the first PKCS#11 store gets the module. If there is none, the module is dropped
        // without notice.
        for (AbstractKeyStore keyStore : keyStores) {
            if (keyStore instanceof Pkcs11KeyStore) {
                ((Pkcs11KeyStore) keyStore).addPkcs11Module(module);
                break;
            }
        }
    }

    /**
     * Adds a PKCS#12 in the key store.
     *
     * @param pkcs12File     Is the PKCS#12 file.
     * @param pkcs12Password Is the PKCS#12 password.
     * @param pkcs12Listener Is the listener to use if PKCS#12 password is empty.
     * @throws DigitalIdentityLoadingException
     * @throws EmptyPINException
     * @throws CancelException
     * @throws WrongPINException
     */
    public void addPkcs12KeyEntry(File pkcs12File, char[] pkcs12Password, IPkcs12Listener pkcs12Listener) throws
            DigitalIdentityLoadingException, EmptyPINException, CancelException, WrongPINException {

        pkcs12KeyStore.setPkcs12Listener(pkcs12Listener);
        pkcs12KeyStore.addPkcs12Key(pkcs12File, pkcs12Password);
    }

    /**
     * Adds an intermediate certificate.
     *
     * @param certificate Is the intermediate certificate to use in the certificate path.
     */
    public void addIntermediateCertificate(X509Certificate certificate) {
        // The certificate is given both to the bag-wide list and to the PKCS#12 store, so PKCS#12
        // entries can use it as well.
        intermediateCertificates.add(certificate);
        pkcs12KeyStore.addIntermediate(certificate);
    }

    /**
     * Adds a trust anchor.
     *
     * @param anchor Is the trust anchor to use in the certificate path.
     */
    public void addTrustAnchor(TrustAnchor anchor) {
        // The anchor is given both to the bag-wide set and to the PKCS#12 store, so PKCS#12
        // entries can use it as well.
        trustAnchors.add(anchor);
        pkcs12KeyStore.addTrustAnchor(anchor);
    }

    /**
     * Returns the key entry parsing exception.
     *
     * @return The key entry parsing exception.
     */
    public List<KeyEntriesParsingException> getKeyEntriesParsingExceptions() {
        // This is the live list and it is never cleared. Each getKeyEntries call appends its
        // parsing failures to it.
        return keyEntriesParsingExceptions;
    }

    /**
     * Returns the key entries available in the bag.
     *
     * @param refresh Tells if we must refresh the key store or not.
     * @return The list of key entries.
     */
    public List<KeyEntry> getKeyEntries(boolean refresh) {
        return getKeyEntries(refresh, null, null);
    }

    /**
     * Returns the key entries available in the bag.
     *
     * @param refresh           Tells if we must refresh the key store or not.
     * @param certificateFilter Is the filter to use.
     * @param filterExpression  Is the expression that the key entry certificate must match.
     * @return The list of key entries.
     */
    public List<KeyEntry> getKeyEntries(boolean refresh, LPCertFilter certificateFilter, String filterExpression) {
        logger.debug("Get key entries.");
        List<KeyEntry> keyEntries = new ArrayList<>();

        // The order matters. Duplicates are removed before paths are built so each alias is built
        // once. Incomplete-path removal and the filter both read the paths built here.
        for (AbstractKeyStore keyStore : keyStores) {
            if (refresh) {
                keyStore.refresh();
            }

            final List<KeyEntry> keyStoreKeyEntries = keyStore.getKeyEntries(this.keyEntriesParsingExceptions);
            // This check covers only the listed key stores. PKCS#12 entries are added afterwards
            // unchecked.
            if (filterACKeyEntries) {
                for (KeyEntry keyStoreKeyEntry : keyStoreKeyEntries) {
                    if (KeyEntryChecker.isEndEntityKeyEntry(keyStoreKeyEntry)) {
                        keyEntries.add(keyStoreKeyEntry);
                    }
                }
            } else {
                keyEntries.addAll(keyStoreKeyEntries);
            }
        }

        addPkcs12Entries(keyEntries);

        removeDuplicatedEntries(keyEntries);

        constructCertificatePath(keyEntries);

        if (filterIncompleteCertificatePath) {
            removeIncompletePath(keyEntries);
        }

        filterIfNeeded(keyEntries, certificateFilter, filterExpression);
        return keyEntries;
    }

    /**
     * Adds an external certificate store provider.
     *
     * @param certStore Is the external certificate store.
     */
    public void addExternalCertificateStore(ExternalCertificateStore certStore) {
        externalCertificateStores.add(certStore);
    }

    /**
     * Just a getter.
     *
     * @return list of certificate store provider.
     */
    public List<ExternalCertificateStore> getExternalCertificateStore() {
        return externalCertificateStores;
    }

    /**
     * Removes duplicated key entries.
     */
    private void removeDuplicatedEntries(List<KeyEntry> entries) {
        List<KeyEntry> keyEntries = new ArrayList<>();
        // Entries are walked from the end, and one is dropped when an earlier entry has the same
        // alias. The first occurrence wins, and the result comes out reversed: [A1, B, A2] gives
        // [B, A1]. A null alias throws.
        for (int i = entries.size() - 1; i >= 0; i--) {
            boolean found = false;
            String currentEntryIdentity = entries.get(i).getAlias();

            for (int j = i - 1; j >= 0; j--) {
                if (currentEntryIdentity.equals(entries.get(j).getAlias())) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                keyEntries.add(entries.get(i));
            } else {
                logger.debug("Duplicated entry found for this key [" + currentEntryIdentity + "].");
            }
        }

        entries.clear();
        entries.addAll(keyEntries);
    }

    /**
     * Construct the certificate path for each key entry.
     */
    private void constructCertificatePath(List<KeyEntry> entries) {
        for (KeyEntry entry : entries) {
            try {
                // The pools are rebuilt for every entry, so the external stores are queried once
                // per entry.
                final List<X509Certificate> allCertificates = new ArrayList<>();
                allCertificates.addAll(intermediateCertificates);
                allCertificates.addAll(pkcs12KeyStore.getIntermediateCertificates(keyEntriesParsingExceptions));

                for (ExternalCertificateStore externalCertStore : externalCertificateStores) {
                    allCertificates.addAll(externalCertStore.getIntermediateCertificate());
                }

                Set<TrustAnchor> allTrustAnchors = new HashSet<>();
                allTrustAnchors.addAll(trustAnchors);
                allTrustAnchors.addAll(pkcs12KeyStore.getTrustAnchors(keyEntriesParsingExceptions));

                for (ExternalCertificateStore externalCertStore : externalCertificateStores) {
                    allTrustAnchors.addAll(externalCertStore.getTrustAnchors());
                }

                entry.constructCertificatePath(allCertificates, allTrustAnchors);
            } catch (Exception e) {
                logger.error("Cannot construct certificate path for this certificate: " + entry.getCertificate().getSubjectX500Principal().getName(), e);
            }
        }
    }

    /**
     * Filters KeyEntry if needed.
     */
    private void filterIfNeeded(List<KeyEntry> keyEntries, LPCertFilter certificateFilter, String filterExpression) {
        logger.info(keyEntries.size() + " key entries found (before filtering).");
        // Filtering needs both a filter and an expression. If either is null, every entry is
        // returned.
        if (certificateFilter != null && filterExpression != null) {
            filterEntries(keyEntries, certificateFilter, filterExpression);
        }

        logger.info(keyEntries.size() + " key entries found (after filtering).");
    }

    /**
     * Filters the certificates.
     */
    private void filterEntries(List<KeyEntry> entries, LPCertFilter certificateFilter, String filterExpression) {
        List<KeyEntry> keyEntries = new ArrayList<>();

        for (KeyEntry entry : entries) {
            // Null paths mean the leaf is checked alone. An empty, non-null collection goes to
            // validateCertificatePaths, which rejects it.
            if (entry.getCertificatePaths() == null) {
                if (validateCertificate(entry.getCertificate(), certificateFilter, filterExpression)) {
                    keyEntries.add(entry);
                } else {
                    logger.debug("This certificate [" + entry.getCertificate().getSubjectX500Principal().getName() + "] is filtered (no certificate path). ");
                }
            } else {
                if (validateCertificatePaths(entry.getCertificatePaths(), certificateFilter, filterExpression)) {
                    keyEntries.add(entry);
                }
            }
        }

        entries.clear();
        entries.addAll(keyEntries);
    }

    /**
     * Validates a list of certificate paths.
     */
    private boolean validateCertificatePaths(Collection<LPCertPath> certificatePaths, LPCertFilter certificateFilter, String filterExpression) {
        boolean valid = false;

        // The entry is accepted as soon as one path passes. A path whose check throws counts as
        // rejected, and the next path is tried.
        for (LPCertPath lpCertPath : certificatePaths) {
            List<? extends Certificate> certificatePath = lpCertPath.getCertPath().getCertificates();
            X509Certificate[] certPath = new X509Certificate[certificatePath.size()];
            int i = 0;

            for (Certificate certificate : certificatePath) {
                // Each path element is cast to X509Certificate, so any other certificate type
                // throws here.
                certPath[i++] = (X509Certificate) certificate;
            }

            try {
                FilteringRulesResult result = certificateFilter.validate(certPath, filterExpression);
                if (result.isAccepted()) {
                    valid = true;
                    break;
                }
            } catch (Exception e) {
                logger.debug("This certificate [" + certPath[0].getSubjectX500Principal().getName() + "] is filtered. " + e.getMessage(), e);
            }
        }

        return valid;
    }

    /**
     * Validates a certificate.
     */
    private boolean validateCertificate(X509Certificate certificate, LPCertFilter certificateFilter, String filterExpression) {
        boolean valid = false;
        X509Certificate[] certPath = {certificate};
        try {
            FilteringRulesResult result = certificateFilter.validate(certPath, filterExpression);
            if (result.isAccepted()) {
                valid = true;
            }
        } catch (Exception e) {
            logger.debug("This certificate [" + certPath[0].getSubjectX500Principal().getName() + "] is filtered. " + e.getMessage(), e);
        }

        return valid;
    }

    /**
     * Removes the KeyEntry if the certificate path was not understood.
     */
    private void removeIncompletePath(List<KeyEntry> entries) {
        List<KeyEntry> keyEntries = new ArrayList<>();
        for (KeyEntry entry : entries) {
            // A null or empty path collection counts as incomplete.
            if (entry.getCertificatePaths() != null && !entry.getCertificatePaths().isEmpty()) {
                keyEntries.add(entry);
            } else {
                logger.debug("Remove this certificate [" + entry.getCertificate().getSubjectX500Principal().getName() + "] (incomplete cert path)");
            }
        }

        entries.clear();
        entries.addAll(keyEntries);
    }

    /**
     * Adds the PKCS#12 entries.
     */
    private void addPkcs12Entries(List<KeyEntry> entries) {
        entries.addAll(pkcs12KeyStore.getKeyEntries(keyEntriesParsingExceptions));
    }
}
