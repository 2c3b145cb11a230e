package com.tordafen.keystores.keystore.utils;

import com.tordafen.keystores.keystore.privatekey.KeyEntry;

import java.security.cert.X509Certificate;

/**
 * The Class KeyEntryChecker.
 */
public final class KeyEntryChecker {

	/**
	 * Private constructor to avoid instances.
	 */
	private KeyEntryChecker() {
	}

	/**
	 * Checks if is end entity key entry.
	 * 
	 * @param keyEntry the key entry
	 * @return true, if key entry is end entity key entry
	 */
	public static boolean isEndEntityKeyEntry(final KeyEntry keyEntry) {
		return isEndEntityKeyEntry(keyEntry.getCertificate());
	}

	/**
	 * Checks if is end entity key entry.
	 * 
	 * @param certificate the certificate
	 * @return true, if certificate represents an end entity
	 */
	public static boolean isEndEntityKeyEntry(final X509Certificate certificate) {
		// getBasicConstraints() returns -1 only for a certificate that is not a CA. Any CA
		// certificate returns 0 or more, so only -1 marks an end entity.
		return certificate.getBasicConstraints() == -1;
	}

}
