// Stand-in for the maker's certificate library: a private key with its certificate path.
package com.tordafen.commons.cert;

import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.X509Certificate;

public class PrivateKeyAndCertificates {
	private final PrivateKey privateKey;
	private final X509Certificate[] certificatePath;
	private final Provider provider;
	private final String alias;

	public PrivateKeyAndCertificates(PrivateKey privateKey, X509Certificate[] certificatePath, Provider provider,
			String alias) {
		this.privateKey = privateKey;
		this.certificatePath = certificatePath;
		this.provider = provider;
		this.alias = alias;
	}

	public PrivateKey getPrivateKey() {
		return privateKey;
	}

	/** The end entity, first in the path. */
	public X509Certificate getCertificate() {
		return certificatePath[0];
	}

	public X509Certificate[] getX509CertificatePath() {
		return certificatePath;
	}
}
