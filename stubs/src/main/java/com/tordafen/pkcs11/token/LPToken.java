// Stand-in for the maker's PKCS#11 library: one token, played by a JKS key store file; each key's password is the user PIN.
package com.tordafen.pkcs11.token;

import com.tordafen.pkcs11.key.LPKeyEntry;
import com.tordafen.pkcs11.module.LPModule;
import com.tordafen.pkcs11.provider.LPPkcs11Provider;
import com.tordafen.pkcs11.session.login.PINProvider;
import com.tordafen.pkcs11.session.login.PKCS11AuthenticationCanceledException;
import com.tordafen.pkcs11.session.login.PKCS11AuthenticationException;

import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class LPToken {
	private static final int MAX_WRONG_PINS = 3;

	private final LPModule module;
	private final PINProvider pinProvider;
	private final LPTokenInfo tokenInfo;
	private final LPPkcs11Provider provider;
	/** The PIN of the open session; null when logged out. */
	private char[] sessionPin;
	private int wrongPins;
	private boolean locked;

	/** Opens the module's file; it must be a key store. */
	public LPToken(LPModule module, PINProvider pinProvider) throws IOException, GeneralSecurityException {
		this.module = module;
		this.pinProvider = pinProvider;
		String name = module.getFile().getName();
		int dot = name.lastIndexOf('.');
		String label = dot > 0 ? name.substring(0, dot) : name;
		this.tokenInfo = new LPTokenInfo(label);
		this.provider = new LPPkcs11Provider(label);
		loadKeyStore();
	}

	public LPTokenInfo getTokenInfo() {
		return tokenInfo;
	}

	/** Reads the file again and lists its key entries, by alias. */
	public LPKeyEntry[] refreshKeyEntries() throws IOException, GeneralSecurityException {
		KeyStore keyStore = loadKeyStore();
		List<String> aliases = Collections.list(keyStore.aliases());
		Collections.sort(aliases);
		List<LPKeyEntry> entries = new ArrayList<>();
		for (String alias : aliases) {
			if (keyStore.isKeyEntry(alias)) {
				Certificate[] chain = keyStore.getCertificateChain(alias);
				X509Certificate[] path = Arrays.copyOf(chain, chain.length, X509Certificate[].class);
				entries.add(new LPKeyEntry(this, keyStore, alias, path, provider));
			}
		}
		return entries.toArray(new LPKeyEntry[0]);
	}

	/** Logs out. */
	public synchronized void closeAllSessions() {
		sessionPin = null;
	}

	/** Releases the token, logging out. */
	public void destroy() {
		closeAllSessions();
	}

	/** Used by LPKeyEntry: logs in unless logged in, then recovers the key with the session PIN. */
	public synchronized PrivateKey getPrivateKey(KeyStore keyStore, String alias, char[] pin)
			throws PKCS11AuthenticationException, TokenException {
		try {
			if (sessionPin == null) {
				login(keyStore, alias, pin);
			}
			return (PrivateKey) keyStore.getKey(alias, sessionPin);
		} catch (GeneralSecurityException e) {
			throw new TokenException(e);
		}
	}

	/** A PIN is right when it recovers the key. */
	private void login(KeyStore keyStore, String alias, char[] pin)
			throws PKCS11AuthenticationException, PKCS11Exception, GeneralSecurityException {
		if (locked) {
			throw new PKCS11Exception(PKCS11Constants.CKR_PIN_LOCKED);
		}
		char[] userPin = pin != null ? pin : pinProvider.getPIN(tokenInfo.getLabel());
		if (userPin == null) {
			throw new PKCS11AuthenticationCanceledException("PIN entry cancelled for the token " + tokenInfo.getLabel());
		}
		try {
			keyStore.getKey(alias, userPin);
		} catch (UnrecoverableKeyException e) {
			wrongPins++;
			if (wrongPins >= MAX_WRONG_PINS) {
				locked = true;
				throw new PKCS11Exception(PKCS11Constants.CKR_PIN_LOCKED);
			}
			throw new PKCS11Exception(PKCS11Constants.CKR_PIN_INCORRECT);
		}
		wrongPins = 0;
		sessionPin = userPin.clone();
	}

	private KeyStore loadKeyStore() throws IOException, GeneralSecurityException {
		KeyStore keyStore = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(module.getFile())) {
			keyStore.load(in, null);
		}
		return keyStore;
	}
}
