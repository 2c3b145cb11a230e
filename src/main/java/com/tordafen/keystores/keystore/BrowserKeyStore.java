/*
 * Exposes one browser's certificate store through the lazy getters of AbstractKeyStore. The
 * constructor wraps the given browser keystore in a manager and picks the Browser tag put on each
 * key entry. listObjects then asks that manager for user certificates, intermediates and trust
 * anchors, rebuilding all three lists at once. Since canList accepts every type, any getter whose
 * list is empty triggers a full relisting.
 */
package com.tordafen.keystores.keystore;

import com.tordafen.browser.keystore.LPBrowserKeyStoreManager;
import com.tordafen.browser.keystore.LPKeyEntry;
import com.tordafen.commons.utils.LPLogger;
import com.tordafen.keystores.keystore.privatekey.Browser;
import com.tordafen.keystores.keystore.privatekey.BrowserPrivateKey;
import com.tordafen.keystores.keystore.privatekey.KeyEntry;
import com.tordafen.keystores.keystore.privatekey.KeyEntrySource;

import java.security.cert.Certificate;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

public class BrowserKeyStore extends AbstractKeyStore {

	private static final LPLogger logger = LPLogger.getLogger(BrowserKeyStore.class);
	private LPBrowserKeyStoreManager browserKeyStoreManager;
	private Browser source;

	public BrowserKeyStore(com.tordafen.browser.keystore.BrowserKeyStore keyStore) {
		logger.debug("Init Browser keystore manager " + "[" + keyStore.name() + "]");
		this.browserKeyStoreManager = new LPBrowserKeyStoreManager(keyStore);
		// Chrome, Internet Explorer, Opera and Safari each map to their own tag; any other
		// constant falls back to the Internet Explorer tag.
		switch (keyStore) {
		case CHROME_KEYSTORE:
			this.source = Browser.CHROME;
			break;
		case INTERNET_EXPLORER_KEYSTORE:
			this.source = Browser.INTERNET_EXPLORER;
			break;
		case OPERA_KEYSTORE:
			this.source = Browser.OPERA;
			break;
		case SAFARI_KEYSTORE:
			this.source = Browser.SAFARI;
			break;
		default:
			this.source = Browser.INTERNET_EXPLORER;
			break;
		}
	}

	/**
	 * Loads like the other getters, so it is never null and honours refresh().
	 */
	@Override
	public synchronized List<TrustAnchor> getTrustAnchors(
			List<KeyEntriesParsingException> keyEntriesParsingExceptions) {
		logger.debug("Get browser trust anchors.");
		return super.getTrustAnchors(keyEntriesParsingExceptions);
	}

	@Override
	protected void listObjects(List<KeyEntriesParsingException> keyEntriesParsingExceptions) {
		logger.debug("Get browser personal key entries.");
		// New lists replace the old ones, so a list handed out earlier keeps its previous
		// contents.
		this.keyEntries = new ArrayList<KeyEntry>();
		this.intermediateCertificates = new ArrayList<>();
		this.trustAnchors = new ArrayList<>();
		// Each of the three sections has its own try block, so a failure in one still lets the
		// others fill their lists. Failures are only logged and are not added to the caller's
		// exception list.
		try {
			List<LPKeyEntry> osEntries = this.browserKeyStoreManager.getUserCertificates();
			for (LPKeyEntry osEntry : osEntries) {
				// keyCachingManager is read now, so a manager set later does not reach entries
				// already built; the alias is lowercased.
				BrowserPrivateKey pKey = new BrowserPrivateKey(osEntry, keyCachingManager);
				KeyEntry entry = new KeyEntry(osEntry.getAlias().toLowerCase(),
						osEntry.getCertificate(), KeyEntrySource.BROWSER, source, pKey);
				keyEntries.add(entry);
			}
			logger.info(keyEntries.size() + " browser key entries found.");
		} catch (Exception exception) {
			logger.error("Cannot get browser key entries.", exception);
		}
		try {
			List<Certificate> browserCertificates = this.browserKeyStoreManager.getIntermediateCertificates();
			for (Certificate certificate : browserCertificates) {
				// The cast expects X.509; any other certificate type throws and ends this section,
				// keeping what was added before it.
				this.intermediateCertificates.add((X509Certificate) certificate);
			}
			logger.info(this.intermediateCertificates.size() + " browser intermediate certificates found.");
		} catch (Exception exception) {
			logger.error("Cannot get browser intermediate certificates.", exception);
		}
		try {
			List<Certificate> trustCertificates = this.browserKeyStoreManager.getTrustAnchors();
			for (Certificate certificate : trustCertificates) {
				this.trustAnchors.add(new TrustAnchor((X509Certificate) certificate, null));
			}
			logger.info(this.trustAnchors.size() + " browser trust anchors found.");
		} catch (Exception exception) {
			logger.error("Cannot get browser trust anchors.", exception);
		}
	}

	@Override
	protected boolean canList(StoredObjectType type) {
		return true;
	}
}
