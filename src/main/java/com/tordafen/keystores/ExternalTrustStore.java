package com.tordafen.keystores;

import com.tordafen.keystores.keystore.AbstractKeyStore;
import com.tordafen.keystores.keystore.KeyEntriesParsingException;
import com.tordafen.keystores.keystore.StoredObjectType;

import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is used to store certificate path (intermediate certificates and trust anchors) of CA.
 */
class ExternalTrustStore extends AbstractKeyStore {
    /**
     * Default Constructor.
     */
    public ExternalTrustStore() {
        super();
        // These inherited lists start empty and only grow through the add methods, because
        // listObjects loads nothing.
        keyEntries = new ArrayList<>();
        intermediateCertificates = new ArrayList<>();
        trustAnchors = new ArrayList<>();
    }

    /**
     * Tells if the keystore can list an object type.
     *
     * @param type Is the type of stored object.
     * @return True if the keystore can list object of type 'type'.
     */
    @Override
    protected boolean canList(StoredObjectType type) {
        // Only intermediate and trust anchor certificates are reported as listable; every other
        // stored object type gives false.
        if (type == StoredObjectType.INTERMEDIATE_CERTIFICATE) {
            return true;
        } else if (type == StoredObjectType.TRUST_ANCHOR_CERTIFICATE) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Nothing to list: certificates are added directly to this store.
     */
    @Override
    protected void listObjects(List<KeyEntriesParsingException> keyEntriesParsingExceptions) {
    }

    /**
     * Adds an intermediate certificate.
     *
     * @param certificate Is the certificate to add.
     */
    public void addIntermediateCertificate(X509Certificate certificate) {
        // There is no null or duplicate check, so a certificate added twice is held twice.
        intermediateCertificates.add(certificate);
    }

    /**
     * Adds a trust anchor.
     *
     * @param anchor Is the trust anchor to add.
     */
    public void addTrustAnchor(TrustAnchor anchor) {
        // Anchors go into a list, so repeated anchors are kept here as well.
        trustAnchors.add(anchor);
    }
}
