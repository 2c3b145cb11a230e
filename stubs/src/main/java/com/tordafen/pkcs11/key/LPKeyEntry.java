// Stand-in for the maker's PKCS#11 library: a key on a token, with its certificate path.
package com.tordafen.pkcs11.key;

import com.tordafen.pkcs11.provider.LPPkcs11Provider;
import com.tordafen.pkcs11.session.login.PKCS11AuthenticationException;
import com.tordafen.pkcs11.token.LPToken;

import iaik.pkcs.pkcs11.TokenException;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public class LPKeyEntry {
	private final LPToken token;
	private final KeyStore keyStore;
	private final String alias;
	private final X509Certificate[] certificatePath;
	private final LPPkcs11Provider provider;

	/** An entry of the key store that the token read. */
	public LPKeyEntry(LPToken token, KeyStore keyStore, String alias, X509Certificate[] certificatePath,
			LPPkcs11Provider provider) {
		this.token = token;
		this.keyStore = keyStore;
		this.alias = alias;
		this.certificatePath = certificatePath;
		this.provider = provider;
	}

	public String getAlias() {
		return alias;
	}

	/** The end entity first. */
	public X509Certificate[] getCertificatePath() {
		return certificatePath;
	}

	public LPToken getToken() {
		return token;
	}

	public LPPkcs11Provider getProvider() {
		return provider;
	}

	/**
	 * Logs the token in unless it is logged in (asking its PIN provider when the PIN is null), then
	 * gives the key.
	 */
	public PrivateKey getPrivateKey(char[] pin) throws PKCS11AuthenticationException, TokenException {
		return token.getPrivateKey(keyStore, alias, pin);
	}
}
