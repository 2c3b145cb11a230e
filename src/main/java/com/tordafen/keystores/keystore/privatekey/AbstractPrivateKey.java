package com.tordafen.keystores.keystore.privatekey;

import com.tordafen.commons.cert.PrivateKeyAndCertificates;
import com.tordafen.exceptions.general.CancelException;
import com.tordafen.exceptions.identity.DigitalIdentityLoadingException;
import com.tordafen.exceptions.identity.EmptyPINException;
import com.tordafen.exceptions.identity.PINLockedException;
import com.tordafen.exceptions.identity.WrongPINException;
import com.tordafen.exceptions.token.TokenException;

/**
 * An abstract private key  class. Extend this class to get a PrivateKeyAndCertificates
 */
public abstract class AbstractPrivateKey {
	/**
	 * Set by the KeyEntry constructor. It gives resetPassword the certificate that keys the
	 * password cache.
	 */
	protected KeyEntry publicKeyEntry;
	protected KeyCachingManager keyCachingManager;

	protected AbstractPrivateKey(KeyCachingManager keyCachingManager) {
		this.keyCachingManager = keyCachingManager;
	}

	public void setKeyEntry(KeyEntry keyEntry) {
		this.publicKeyEntry = keyEntry;
	}

	/**
	 * Get a PrivateKeyAndCertificates. This method should call to the
	 * `passwordListener` to get a valid password.
	 * 
	 * @param password
	 * @param passwordListener
	 * @return
	 * @throws DigitalIdentityLoadingException
	 * @throws CancelException
	 * @throws WrongPINException
	 * @throws PINLockedException
	 * @throws TokenException
	 */
	public abstract PrivateKeyAndCertificates getPrivateKey(char[] password,
			IAskPasswordListener passwordListener) throws DigitalIdentityLoadingException,
			CancelException, WrongPINException, PINLockedException, TokenException,
			EmptyPINException;

	/**
	 * Close the backend session if any.
	 */
	public abstract void closeSession();

	/**
	 * Reset the password. Default implementation just reset the password stored
	 * by keyCachingManager
	 */
	public void resetPassword() {
		// Needs both the key entry and the caching manager to be set. The cache is looked up by
		// certificate, and the call does nothing while caching is off.
		keyCachingManager.resetPassword(publicKeyEntry.getCertificate());
	}
}
