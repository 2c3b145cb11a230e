// Stand-in for the maker's LP7 key store library: what a key's .properties file says about it.
package com.tordafen.keystore.decorator;

import java.security.cert.X509Certificate;

public class LP7CertificateDecorator {
	private final boolean containPrivateKey;
	private final X509Certificate[] certificatePath;
	private final LP7KeyDecoratorAccess keyAccess;

	public LP7CertificateDecorator(boolean containPrivateKey, X509Certificate[] certificatePath,
			LP7KeyDecoratorAccess keyAccess) {
		this.containPrivateKey = containPrivateKey;
		this.certificatePath = certificatePath;
		this.keyAccess = keyAccess;
	}

	public boolean getContainPrivateKey() {
		return containPrivateKey;
	}

	/** The end entity first. */
	public X509Certificate[] getCertificatePath() {
		return certificatePath;
	}

	public LP7KeyDecoratorAccess getKeyAccess() {
		return keyAccess;
	}
}
