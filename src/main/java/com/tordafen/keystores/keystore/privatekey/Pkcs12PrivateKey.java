/*
 * Holds a private key and certificates loaded earlier and returns that same object on every
 * request, ignoring the password and listener; there is no session, so closeSession does nothing.
 */
package com.tordafen.keystores.keystore.privatekey;

import com.tordafen.commons.cert.PrivateKeyAndCertificates;

public class Pkcs12PrivateKey extends AbstractPrivateKey {

    /**
     * The privateKeyAndCertificates.
     */
    private PrivateKeyAndCertificates privateKeyAndCertificates;

    /**
     * Constructor.
     *
     */
    public Pkcs12PrivateKey(PrivateKeyAndCertificates privateKeyAndCertificates, KeyCachingManager keyCachingManager) {
        super(keyCachingManager);
        this.privateKeyAndCertificates = privateKeyAndCertificates;
    }

    @Override
    public PrivateKeyAndCertificates getPrivateKey(char[] password, IAskPasswordListener passwordListener) {
        return privateKeyAndCertificates;
    }

    /**
     * Close session.
     */
    @Override
    public void closeSession() {

    }

}
