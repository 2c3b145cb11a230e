/*
 * Reads the operating system's certificate store through the browser keystore manager, choosing
 * the backing store from the os.name property at construction. listObjects rebuilds key entries,
 * intermediates and trust anchors in three independent try blocks whose failures are only logged.
 * Entries are tagged with the OS source and carry no Browser tag. canList accepts every type, so
 * any empty list triggers a full relisting on the next getter call.
 */
package com.tordafen.keystores.keystore;

import com.tordafen.browser.keystore.LPBrowserKeyStoreManager;
import com.tordafen.browser.keystore.LPKeyEntry;
import com.tordafen.commons.utils.LPLogger;
import com.tordafen.keystores.keystore.privatekey.BrowserPrivateKey;
import com.tordafen.keystores.keystore.privatekey.KeyEntry;
import com.tordafen.keystores.keystore.privatekey.KeyEntrySource;

import java.security.cert.Certificate;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

public class OSKeyStore extends AbstractKeyStore {

	private static final LPLogger logger = LPLogger.getLogger(OSKeyStore.class);
	private LPBrowserKeyStoreManager osKeyStoreManager;

	public OSKeyStore() {
		logger.debug("Init OS keystore manager");
		String osName = System.getProperty("os.name");
		// The checks are lowercase substring tests in the order Windows, Mac, then Linux or Unix.
		// Windows maps to the Internet Explorer store, Mac to Safari, and Linux or Unix to the
		// Chrome constant; any other name leaves the manager null.
		if (osName.toLowerCase().indexOf("windows") != -1) {
			logger.info("Use Microsoft key store for OS key store");
			this.osKeyStoreManager = new LPBrowserKeyStoreManager(
					com.tordafen.browser.keystore.BrowserKeyStore.INTERNET_EXPLORER_KEYSTORE);
		} else if (osName.toLowerCase().indexOf("mac") != -1) {
			logger.info("Use Apple Keychain for OS key store");
			this.osKeyStoreManager = new LPBrowserKeyStoreManager(
					com.tordafen.browser.keystore.BrowserKeyStore.SAFARI_KEYSTORE);
		} else if (osName.toLowerCase().indexOf("linux") != -1 || osName.toLowerCase().indexOf("unix") != -1) {
			logger.info("Use Firefox key store for OS key store");
			this.osKeyStoreManager = new LPBrowserKeyStoreManager(
					com.tordafen.browser.keystore.BrowserKeyStore.CHROME_KEYSTORE);
		}
	}

	@Override
	protected boolean canList(StoredObjectType type) {
		return true;
	}
	
	@Override
	protected void listObjects(List<KeyEntriesParsingException> keyEntriesParsingExceptions) {
		this.keyEntries = new ArrayList<KeyEntry>();
		this.intermediateCertificates = new ArrayList<>();
		this.trustAnchors = new ArrayList<>();
		
		logger.debug("Get OS personal key entries.");
		try {
			List<LPKeyEntry> osEntries = osKeyStoreManager.getUserCertificates();
			for (LPKeyEntry osEntry : osEntries) {
				BrowserPrivateKey pKey = new BrowserPrivateKey(osEntry, keyCachingManager);
				// Aliases are lowercased, and keyCachingManager is read now, so a manager set
				// later does not reach these keys.
				KeyEntry entry = new KeyEntry(osEntry.getAlias().toLowerCase(), osEntry.getCertificate(),
						KeyEntrySource.OS, pKey);
				keyEntries.add(entry);
			}
			logger.info(keyEntries.size() + " OS key entries found.");
		} catch (Exception exception) {
			logger.error("Cannot get OS user certificates.", exception);
		}

		logger.debug("Get OS intermediate certificates.");
		try {
			List<Certificate> certificates = osKeyStoreManager.getIntermediateCertificates();
			for (Certificate certificate : certificates) {
				// A non-X.509 certificate fails the cast and stops this section, keeping the
				// certificates added before it.
				this.intermediateCertificates.add((X509Certificate) certificate);
			}
			logger.info(this.intermediateCertificates.size() + " OS intermediate certificate found.");
		} catch (Exception exception) {
			logger.error("Cannot get OS intermediate certificates.", exception);
		}

		logger.debug("Get OS trust anchors.");
		try {
			List<Certificate> certificates = osKeyStoreManager.getTrustAnchors();
			for (Certificate certificate : certificates) {
				this.trustAnchors.add(new TrustAnchor((X509Certificate) certificate, null));
			}
			logger.info(this.trustAnchors.size() + " OS trust anchors found.");
		} catch (Exception exception) {
			logger.error("Cannot get OS trust anchors.", exception);
		}
	}
}
