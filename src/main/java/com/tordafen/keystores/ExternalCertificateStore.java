package com.tordafen.keystores;

import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Set;

/**
 * Interface that represents an external certificate store (users) used to create certificate path.
 */
public interface ExternalCertificateStore {
    /**
     * Returns the trust Anchors found in the certificate store.
     *
     * @return Is list of trust anchor found.
     */
    Set<TrustAnchor> getTrustAnchors();

    /**
     * Returns the intermediate certificates found in the certificate store.
     *
     * @return Is list of intermediate certificates found.
     */
    Collection<X509Certificate> getIntermediateCertificate();
}
