// Stand-in for the maker's browser library: a key entry of a browser or OS store played by a JKS file.
package com.tordafen.browser.keystore;

import com.tordafen.commons.cert.PrivateKeyAndCertificates;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;

public class LPKeyEntry {
	private final KeyStore keyStore;
	private final String alias;
	private final X509Certificate[] certificatePath;

	LPKeyEntry(KeyStore keyStore, String alias) throws KeyStoreException {
		this.keyStore = keyStore;
		this.alias = alias;
		Certificate[] chain = keyStore.getCertificateChain(alias);
		this.certificatePath = Arrays.copyOf(chain, chain.length, X509Certificate[].class);
	}

	public String getAlias() {
		return alias;
	}

	public X509Certificate getCertificate() {
		return certificatePath[0];
	}

	/** The key recovered with that password (null means the empty password), with its chain. */
	public PrivateKeyAndCertificates toPrivateKeyAndCertificates(char[] password) throws GeneralSecurityException {
		PrivateKey key = (PrivateKey) keyStore.getKey(alias, password == null ? new char[0] : password);
		return new PrivateKeyAndCertificates(key, certificatePath, keyStore.getProvider(), alias);
	}
}
