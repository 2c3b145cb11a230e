// Stand-in for the maker's certificate library: reads the first key entry of a PKCS#12 file with the JDK's own key store.
package com.tordafen.commons.cert;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;

import javax.crypto.BadPaddingException;

public class PKCS12FileHandler {
	public PKCS12FileHandler() {
	}

	/**
	 * The first key entry of the file, with its chain. A wrong password throws an IOException whose
	 * cause is a BadPaddingException; other failures pass through.
	 */
	public PrivateKeyAndCertificates load(File file, char[] password) throws IOException, KeyStoreException,
			NoSuchProviderException, NoSuchAlgorithmException, CertificateException {
		KeyStore keyStore = KeyStore.getInstance("PKCS12", "SUN");
		try (InputStream input = new FileInputStream(file)) {
			keyStore.load(input, password);
		} catch (IOException e) {
			// The JDK reports a wrong password as an IOException caused by an UnrecoverableKeyException.
			if (e.getCause() instanceof UnrecoverableKeyException) {
				throw wrongPassword(e.getMessage(), e.getCause());
			}
			throw e;
		}
		Enumeration<String> aliases = keyStore.aliases();
		while (aliases.hasMoreElements()) {
			String alias = aliases.nextElement();
			if (keyStore.isKeyEntry(alias)) {
				PrivateKey key;
				try {
					key = (PrivateKey) keyStore.getKey(alias, password);
				} catch (UnrecoverableKeyException e) {
					// A file without integrity check loads with any password; the key then fails.
					throw wrongPassword(e.getMessage(), e);
				}
				Certificate[] chain = keyStore.getCertificateChain(alias);
				return new PrivateKeyAndCertificates(key,
						Arrays.copyOf(chain, chain.length, X509Certificate[].class), keyStore.getProvider(), alias);
			}
		}
		throw new IOException("No key entry in " + file);
	}

	private static IOException wrongPassword(String message, Throwable reason) {
		BadPaddingException cause = new BadPaddingException(reason.getMessage());
		cause.initCause(reason);
		return new IOException(message, cause);
	}
}
