package com.tordafen.keystores;

import com.tordafen.commons.utils.LPLogger;
import com.tordafen.keystores.keystore.AbstractKeyStore;
import com.tordafen.keystores.keystore.KeyEntriesParsingException;

import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This class represents all Trust stores that can be used to store CA certificates.
 */
public class LPTrustStores {
    private static final LPLogger logger = LPLogger.getLogger(LPTrustStores.class);
    private List<KeyEntriesParsingException> keyEntriesParsingExceptions;
    private ExternalTrustStore externalTrustStore;
    /**
     * External certificates always come first. Getters read them only while externalTrustStore is
     * still in this list.
     */
    private List<AbstractKeyStore> trustStores = new ArrayList<>();

    /**
     * Default constructor.
     */
    public LPTrustStores() {
        externalTrustStore = new ExternalTrustStore();
        // The add methods below write to this store, so the getters return its certificates along
        // with those of the stores added later.
        trustStores.add(externalTrustStore);
        keyEntriesParsingExceptions = new ArrayList<>();
    }

    /**
     * Return the key entry parsing exception.
     *
     * @return The key entry parsing exception.
     */
    public List<KeyEntriesParsingException> getKeyEntriesParsingExceptions() {
        // This is the live list and it is never cleared. Every getter call appends its parsing
        // failures to it.
        return keyEntriesParsingExceptions;
    }

    /**
     * Adds a key store.
     *
     * @param keyStore Is the key store to add.
     */
    public void addKeyStore(AbstractKeyStore keyStore) {
        trustStores.add(keyStore);
    }

    /**
     * Removes a key store.
     *
     * @param keyStore Is the key store to remove.
     */
    public void removeKeyStore(AbstractKeyStore keyStore) {
        trustStores.remove(keyStore);
    }

    /**
     * Adds an intermediate certificate.
     *
     * @param certificate Is the intermediate certificate to use in the certificate path.
     */
    public void addIntermediateCertificate(X509Certificate certificate) {
        externalTrustStore.addIntermediateCertificate(certificate);
    }

    /**
     * Adds a trust anchor.
     *
     * @param anchor Is the trust anchor to use in the certificate path.
     */
    public void addTrustAnchor(TrustAnchor anchor) {
        externalTrustStore.addTrustAnchor(anchor);
    }

    /**
     * Returns the intermediate certificates.
     *
     * @return The list of X509Certificate.
     */
    public List<X509Certificate> getIntermediateCertificates() {
        // A new list is built on every call. The same certificate found in several stores appears
        // once per store.
        List<X509Certificate> intermediateCertificates = new ArrayList<>();

        for (AbstractKeyStore keyStore : trustStores) {
            logger.debug("Get intermediate certificates for " + keyStore);
            intermediateCertificates.addAll(keyStore.getIntermediateCertificates(this.keyEntriesParsingExceptions));
        }

        return intermediateCertificates;
    }

    /**
     * Returns the trust anchors.
     *
     * @return The list of TrustAnchor.
     */
    public Set<TrustAnchor> getTrustAnchors() {
        // Anchors from all stores are merged into a new set, so equal anchors are kept once.
        Set<TrustAnchor> trustAnchors = new HashSet<>();

        for (AbstractKeyStore keyStore : trustStores) {
            logger.debug("Get trust anchors for " + keyStore);
            trustAnchors.addAll(keyStore.getTrustAnchors(this.keyEntriesParsingExceptions));
        }

        return trustAnchors;
    }
}
