// Stand-in for the maker's LP7 key store library: the store is a folder of trusted certificates and personal store folders.
package com.tordafen.keystore;

import com.tordafen.browser.keystore.BrowserKeyStore;
import com.tordafen.browser.keystore.LPBrowserKeyStoreManager;
import com.tordafen.browser.keystore.LPKeyEntry;
import com.tordafen.commons.cert.PrivateKeyAndCertificates;
import com.tordafen.keystore.key.LP7Key;
import com.tordafen.keystore.store.cluster.PersonalStoreDirectoryHandler;
import com.tordafen.pkcs11.LPTokenManager;
import com.tordafen.pkcs11.module.LPModule;
import com.tordafen.pkcs11.module.LPModuleManager;
import com.tordafen.pkcs11.session.login.PINProvider;
import com.tordafen.pkcs11.session.login.PKCS11AuthenticationException;
import com.tordafen.pkcs11.token.LPToken;

import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class LP7KeyStoreManager {
	private final File store;

	public LP7KeyStoreManager(File store) {
		this.store = store;
	}

	public LP7Handler getStoreDefaultDirectory() {
		return new LP7Handler(store);
	}

	/** One personal store per sub-folder, by name. */
	public List<PersonalStoreDirectoryHandler> getPersonalStores(LP7Handler store) {
		return list(store, Files::isDirectory).stream().map(path -> new PersonalStoreDirectoryHandler(path.toFile()))
				.collect(Collectors.toList());
	}

	public PersonalStoreDirectoryHandler getPersonalStore(LP7Handler store, String alias) {
		return new PersonalStoreDirectoryHandler(new File(store.getDirectory(), alias));
	}

	/** The certificates of the store's .cer, .crt and .pem files, DER or PEM. */
	public X509Certificate[] getAllTrustCertificate(LP7Handler store) {
		List<X509Certificate> certificates = new ArrayList<>();
		for (Path path : list(store, path -> path.getFileName().toString().toLowerCase().matches(".*\\.(cer|crt|pem)"))) {
			try (InputStream in = Files.newInputStream(path)) {
				for (Certificate certificate : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
					certificates.add((X509Certificate) certificate);
				}
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			} catch (CertificateException e) {
				throw new IllegalStateException("Cannot read the certificate file " + path, e);
			}
		}
		return certificates.toArray(new X509Certificate[0]);
	}

	/** The first key of the key's own PKCS#12 file (its "pkcs12" property); the provider's exceptions pass through. */
	public PrivateKeyAndCertificates loadPkcs12StaticKey(LP7Key key, char[] password, String provider)
			throws IOException, GeneralSecurityException {
		return loadPkcs12(new File(key.getFile().getParentFile(), key.readProperties().getProperty("pkcs12")), password, provider);
	}

	/** The first key of that PKCS#12 file; the provider's exceptions pass through. */
	public PrivateKeyAndCertificates loadPkcs12DynamicKey(LP7Key key, String file, char[] password, String provider)
			throws IOException, GeneralSecurityException {
		return loadPkcs12(new File(file), password, provider);
	}

	/**
	 * The key of the token stand-in whose end-entity certificate has that SHA-1, or null. A wrong or
	 * locked PIN throws PKCS11AuthenticationException; a cancelled prompt its cancel subclass.
	 */
	public PrivateKeyAndCertificates loadPkcs11Key(LP7Key key, String library, char[] pin, byte[] certSha1,
			PINProvider pinProvider) throws PKCS11AuthenticationException, TokenException, IOException,
			GeneralSecurityException {
		LPTokenManager tokenManager = new LPTokenManager(pinProvider, null, false);
		tokenManager.addModuleManager(new LPModule(new File(library)));
		MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		for (LPModuleManager moduleManager : tokenManager.getModuleManagers()) {
			for (LPToken token : moduleManager.getTokens()) {
				for (com.tordafen.pkcs11.key.LPKeyEntry entry : token.refreshKeyEntries()) {
					X509Certificate[] path = entry.getCertificatePath();
					if (Arrays.equals(sha1.digest(path[0].getEncoded()), certSha1)) {
						try {
							return new PrivateKeyAndCertificates(entry.getPrivateKey(pin), path, entry.getProvider(),
									entry.getAlias());
						} catch (PKCS11Exception e) {
							throw new PKCS11AuthenticationException(
									"Cannot log in to the token " + token.getTokenInfo().getLabel(), e);
						}
					}
				}
			}
		}
		return null;
	}

	/** That alias in the INTERNET_EXPLORER_KEYSTORE store stand-in, or null. */
	public PrivateKeyAndCertificates loadMicrosoftKey(LP7Key key, String alias, char[] password)
			throws IOException, GeneralSecurityException {
		LPBrowserKeyStoreManager manager = new LPBrowserKeyStoreManager(BrowserKeyStore.INTERNET_EXPLORER_KEYSTORE);
		for (LPKeyEntry entry : manager.getUserCertificates()) {
			// JKS aliases are case-insensitive.
			if (entry.getAlias().equalsIgnoreCase(alias)) {
				return entry.toPrivateKeyAndCertificates(password);
			}
		}
		return null;
	}

	private static PrivateKeyAndCertificates loadPkcs12(File file, char[] password, String provider)
			throws IOException, GeneralSecurityException {
		KeyStore keyStore = KeyStore.getInstance("PKCS12", provider);
		try (InputStream in = new FileInputStream(file)) {
			keyStore.load(in, password);
		}
		for (String alias : Collections.list(keyStore.aliases())) {
			if (keyStore.isKeyEntry(alias)) {
				Certificate[] chain = keyStore.getCertificateChain(alias);
				return new PrivateKeyAndCertificates((PrivateKey) keyStore.getKey(alias, password),
						Arrays.copyOf(chain, chain.length, X509Certificate[].class), keyStore.getProvider(), alias);
			}
		}
		return null;
	}

	/** The store folder's entries that match, by name. */
	private static List<Path> list(LP7Handler store, Predicate<Path> filter) {
		try (Stream<Path> files = Files.list(store.getDirectory().toPath())) {
			return files.filter(filter).sorted().collect(Collectors.toList());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
