/*
 * Lists key entries and CA certificates from the store managed by an LP7KeyStoreManager, using the
 * default directory captured once in the constructor. listObjects walks every personal store and
 * turns each key whose decorator holds a private key into a KeyEntry, using the SHA-1 of its
 * certificate as the alias. It then drops repeated aliases and splits all trust certificates of
 * the directory into root trust anchors and intermediates. The JCE provider, PIN provider and
 * caching manager are passed to each LPPrivateKey.
 */
package com.tordafen.keystores.keystore;

import com.tordafen.commons.cert.CertUtil;
import com.tordafen.commons.utils.CastUtils;
import com.tordafen.commons.utils.LPLogger;
import com.tordafen.fileutils.codecs.BinaryCodecs;
import com.tordafen.keystore.LP7Handler;
import com.tordafen.keystore.LP7KeyStoreManager;
import com.tordafen.keystore.decorator.LP7CertificateDecorator;
import com.tordafen.keystore.key.cluster.PersonalKeyHandler;
import com.tordafen.keystore.store.cluster.PersonalStoreDirectoryHandler;
import com.tordafen.keystores.keystore.privatekey.KeyEntry;
import com.tordafen.keystores.keystore.privatekey.KeyEntrySource;
import com.tordafen.keystores.keystore.privatekey.LPPrivateKey;
import com.tordafen.pkcs11.session.login.PINProvider;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

public class LPKeyStore extends AbstractKeyStore {

	private static final LPLogger logger = LPLogger.getLogger(LPKeyStore.class);
	private LP7KeyStoreManager lp7KeyStoreManager;
	private Provider jceProvider;
	private PINProvider loginManager;
	private LP7Handler storeDefaultDirectory;

	public LPKeyStore(LP7KeyStoreManager lp7KeyStoreManager, Provider jceProvider, PINProvider loginManager) {
		super();
		this.lp7KeyStoreManager = lp7KeyStoreManager;
		this.jceProvider = jceProvider;
		this.loginManager = loginManager;
		this.storeDefaultDirectory = lp7KeyStoreManager.getStoreDefaultDirectory();
	}

	@Override
	protected boolean canList(StoredObjectType type) {
		return true;
	}

	@Override
	protected void listObjects(List<KeyEntriesParsingException> keyEntriesParsingExceptions) {
		keyEntries = new ArrayList<KeyEntry>();
		intermediateCertificates = new ArrayList<>();
		trustAnchors = new ArrayList<>();

		List<LP7Handler> personalStores = getPersonalStores();
		for (LP7Handler personalStore : personalStores) {
			keyEntries.addAll(getPersonalKeys(personalStore));
		}

		// Aliases are certificate hashes, so the same certificate found in two personal stores
		// yields one entry.
		removeDuplicatedEntries(keyEntries);

		logger.info(keyEntries.size() + " LP personal key entries found.");

		logger.debug("Get LP intermediate & trust certificates.");
		X509Certificate[] certificates = lp7KeyStoreManager.getAllTrustCertificate(storeDefaultDirectory);
		for (X509Certificate certificate : certificates) {
			// Root certificates become trust anchors without name constraints; everything else
			// counts as an intermediate.
			if (!CertUtil.isRootCertificate(certificate)) {
				intermediateCertificates.add(certificate);
			} else {
				trustAnchors.add(new TrustAnchor(certificate, null));
			}
		}
		logger.info(intermediateCertificates.size() + " LP intermediate certificates found.");
		logger.info(trustAnchors.size() + " LP trust anchors found.");
	}

	private List<LP7Handler> getPersonalStores() {
		return CastUtils.dynamicCastToList(lp7KeyStoreManager.getPersonalStores(storeDefaultDirectory),
				LP7Handler.class);
	}

	private List<KeyEntry> getPersonalKeys(LP7Handler store) {
		List<KeyEntry> keyEntries = new ArrayList<KeyEntry>();
		/*
		 * The SHA-1 hash of the certificate is used as the key entry alias
		 */
		MessageDigest md;
		try {
			// One digest serves the whole store; digest() resets it after each call, so no hash
			// carries over between keys.
			md = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			logger.error("Cannot get personal keys. Cannot get digest.", e);
			// Without SHA-1 this store adds no entries, but the caller still tries the other
			// stores.
			return keyEntries;
		}

		PersonalStoreDirectoryHandler personalHandler = lp7KeyStoreManager
				.getPersonalStore(storeDefaultDirectory, store.getAlias());
		List<PersonalKeyHandler> personalKeys = CastUtils.dynamicCastToList(personalHandler.getKeys(),
				PersonalKeyHandler.class);
		for (PersonalKeyHandler personalKey : personalKeys) {
			try {
				LP7CertificateDecorator decorator = personalKey.loadDecorator();

				// Keys whose decorator holds no private key are skipped. The first element of the
				// certificate path is the entry's certificate and the source of its hash alias.
				if (decorator.getContainPrivateKey()) {
					String certSha1 = BinaryCodecs.HEX.encode(md.digest(decorator.getCertificatePath()[0].getEncoded()));
					LPPrivateKey pKey = new LPPrivateKey(lp7KeyStoreManager, personalKey, jceProvider, loginManager,
							keyCachingManager);
					KeyEntry entry = new KeyEntry(certSha1, decorator.getCertificatePath()[0],
							KeyEntrySource.LP, pKey);
					keyEntries.add(entry);
				}
				logger.info(keyEntries.size() + " LP key entries found.");
			} catch (Exception exception) {
				logger.error("Cannot get key entries for this decorator", exception);
			}
		}
		return keyEntries;
	}

	/**
	 * Keeps the last occurrence of each alias, since an entry is dropped whenever a later one has
	 * the same alias. For aliases [a, b, a], index 0 finds a again at index 2 and is dropped,
	 * giving [b, a]. The list is refilled in place, so the field keeps the same object; the cost
	 * grows with the square of the size.
	 */
	private void removeDuplicatedEntries(List<KeyEntry> entries) {
		List<KeyEntry> keyEntries = new ArrayList<KeyEntry>();
		for (int i = 0; i < entries.size(); i++) {
			boolean found = false;
			String currentEntryIdentity = entries.get(i).getAlias();
			for (int j = i + 1; j < entries.size(); j++) {
				if (currentEntryIdentity.equals(entries.get(j).getAlias())) {
					found = true;
					break;
				}
			}
			if (!found) {
				keyEntries.add(entries.get(i));
			} else {
				logger.debug("Duplicated entry found for this key [" + currentEntryIdentity + "].");
			}
		}
		entries.clear();
		entries.addAll(keyEntries);
	}
}
