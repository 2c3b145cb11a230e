// Stand-in for the maker's browser library: a browser or OS certificate store, played by the JKS file <browser.keystore.dir>/<STORE>.jks.
package com.tordafen.browser.keystore;

import com.tordafen.commons.cert.CertUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LPBrowserKeyStoreManager {
	private final File file;

	/** The file is read by each getter, not here. */
	public LPBrowserKeyStoreManager(BrowserKeyStore store) {
		String dir = System.getProperty("browser.keystore.dir",
				new File(System.getProperty("user.home"), ".browser-keystores").getPath());
		this.file = new File(dir, store.name() + ".jks");
	}

	/** The key entries. */
	public List<LPKeyEntry> getUserCertificates() throws IOException, GeneralSecurityException {
		KeyStore keyStore = load();
		List<LPKeyEntry> entries = new ArrayList<>();
		for (String alias : aliases(keyStore)) {
			if (keyStore.isKeyEntry(alias)) {
				entries.add(new LPKeyEntry(keyStore, alias));
			}
		}
		return entries;
	}

	/** The certificate entries that are not self-signed. */
	public List<Certificate> getIntermediateCertificates() throws IOException, GeneralSecurityException {
		return certificates(false);
	}

	/** The self-signed certificate entries. */
	public List<Certificate> getTrustAnchors() throws IOException, GeneralSecurityException {
		return certificates(true);
	}

	private List<Certificate> certificates(boolean selfSigned) throws IOException, GeneralSecurityException {
		KeyStore keyStore = load();
		List<Certificate> certificates = new ArrayList<>();
		for (String alias : aliases(keyStore)) {
			if (keyStore.isCertificateEntry(alias)) {
				Certificate certificate = keyStore.getCertificate(alias);
				if (CertUtil.isRootCertificate((X509Certificate) certificate) == selfSigned) {
					certificates.add(certificate);
				}
			}
		}
		return certificates;
	}

	private static List<String> aliases(KeyStore keyStore) throws GeneralSecurityException {
		List<String> aliases = Collections.list(keyStore.aliases());
		Collections.sort(aliases);
		return aliases;
	}

	private KeyStore load() throws IOException, GeneralSecurityException {
		KeyStore keyStore = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(file)) {
			keyStore.load(in, null);
		}
		return keyStore;
	}
}
