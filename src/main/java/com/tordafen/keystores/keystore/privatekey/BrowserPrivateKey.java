/*
 * Wraps a browser-stored key entry as an AbstractPrivateKey. The key is read only when
 * getPrivateKey is called, and no session is held, so closeSession has nothing to release.
 */
package com.tordafen.keystores.keystore.privatekey;

import com.tordafen.browser.keystore.LPKeyEntry;
import com.tordafen.commons.cert.PrivateKeyAndCertificates;
import com.tordafen.commons.utils.LPLogger;
import com.tordafen.exceptions.identity.DigitalIdentityLoadingException;
import com.tordafen.keystores.i18n.MessageFactory;
import com.tordafen.keystores.i18n.MessageKeys;

/**
 * A browser private key. 
 */
public class BrowserPrivateKey extends AbstractPrivateKey {

	private static final LPLogger logger = LPLogger.getLogger(BrowserPrivateKey.class);
	
	private LPKeyEntry keyEntry;

	public BrowserPrivateKey(LPKeyEntry keyEntry, KeyCachingManager keyCachingManager) {
		super(keyCachingManager);
		this.keyEntry = keyEntry;
	}

	@Override
	public PrivateKeyAndCertificates getPrivateKey(char[] password,
			IAskPasswordListener passwordListener) throws DigitalIdentityLoadingException {
		try {
			// The password goes straight to the entry's conversion; the listener parameter is
			// never used here.
			return keyEntry.toPrivateKeyAndCertificates(password);
		} catch (Exception e) {
			// Any conversion failure is logged with the certificate subject and rethrown as a
			// single unrecoverable-key error.
			logger.debug("Cannot get private key [" + keyEntry.getCertificate().getSubjectX500Principal().getName() + "]", e);
			throw new DigitalIdentityLoadingException(
					MessageFactory.create(MessageKeys.UNRECOVERABLE_PRIVATE_KEY_ERROR));
		}
	}

	@Override
	public void closeSession() {
		// nothing to do here
	}
}
