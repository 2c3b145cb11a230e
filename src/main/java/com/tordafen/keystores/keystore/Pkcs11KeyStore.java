package com.tordafen.keystores.keystore;

import com.tordafen.commons.cert.CertUtil;
import com.tordafen.commons.utils.LPLogger;
import com.tordafen.fileutils.codecs.BinaryCodecs;
import com.tordafen.keystores.keystore.privatekey.KeyEntry;
import com.tordafen.keystores.keystore.privatekey.KeyEntrySource;
import com.tordafen.keystores.keystore.privatekey.Pkcs11PrivateKey;
import com.tordafen.pkcs11.LPTokenManager;
import com.tordafen.pkcs11.key.LPKeyEntry;
import com.tordafen.pkcs11.module.LPModule;
import com.tordafen.pkcs11.module.LPModuleManager;
import com.tordafen.pkcs11.session.login.PINProvider;
import com.tordafen.pkcs11.token.LPToken;

import java.security.MessageDigest;
import java.security.cert.CertificateEncodingException;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Generic PKCS11 KeyStore. Typically the user will provide the initial
 * configuration (PKCS11 modules, slots, etc) and the UI should call to the
 * listObjects method at this point to fetch the actual objects (key entries,
 * CA certificates, trust anchors, etc). Client must first call addPkcs11Module
 * to add a new module and listObjects to force loading of objects. If the
 * backend configuration changes, client should call listObjects to force
 * refresh the objects.
 * 
 */
public class Pkcs11KeyStore extends AbstractKeyStore {

	private static final LPLogger logger = LPLogger.getLogger(Pkcs11KeyStore.class);
	/**
	 * Created once in the constructor. Modules added later through addPkcs11Module join the same
	 * manager, and listObjects reads every module it holds.
	 */
	private LPTokenManager tokenManager;

	/**
	 * Create a new instance of the generic PKCS11 key store.
	 * 
	 * @param modules
	 *            Initial PKCS11 modules
	 * @param loginManager
	 *            The Login Manager to use
	 */
	public Pkcs11KeyStore(List<LPModule> modules, PINProvider loginManager) {
		logger.debug("Init token manager");
		tokenManager = new LPTokenManager(loginManager, null, false);
		for (LPModule module : modules) {
			addPkcs11Module(module);
		}
	}

	/**
	 * Add a PKCS11 module
	 * 
	 * @param module
	 *            The module
	 */
	public void addPkcs11Module(LPModule module) {
		// A module that fails to load is logged and skipped, so one bad module never makes the
		// constructor fail.
		try {
			tokenManager.addModuleManager(module);
		} catch (Exception exception) {
			logger.error("Cannot add module " + module.getFile().getName(), exception);
		}
	}

	@Override
	protected boolean canList(StoredObjectType type) {
		// for now we support listing of all objects
		return true;
	}

	@Override
	protected void listObjects(List<KeyEntriesParsingException> keyEntriesParsingExceptions) {
		logger.debug("Get Pkcs11 key entries.");
		// The lists are rebuilt from scratch on every call, so a refresh drops objects from tokens
		// that are no longer reachable.
		keyEntries = new ArrayList<KeyEntry>();
		intermediateCertificates = new ArrayList<X509Certificate>();
		trustAnchors = new ArrayList<TrustAnchor>();
		MessageDigest messageDigest = null;
		try {
			// If SHA-1 is unavailable the digest stays null, every addKeyEntry call then throws,
			// and the per-token catch logs it.
			messageDigest = MessageDigest.getInstance("SHA-1");
		} catch (Exception e) {
			logger.error("Cannot get sha1 message digest: "+e.getMessage(), e);
		}
		// get modules
		Collection<LPModuleManager> moduleManagers = tokenManager.getModuleManagers();
		for (LPModuleManager moduleManager : moduleManagers) {
			addKeyEntriesFromModule(messageDigest, moduleManager);
		}
		logger.info(keyEntries.size() + " pkcs11 key entries found.");
	}

	private void addKeyEntriesFromModule(MessageDigest messageDigest, LPModuleManager moduleManager) {
		Collection<LPToken> tokens = moduleManager.getTokens();
		for (LPToken token : tokens) {
			addKeyEntriesFromToken(messageDigest, token);
		}
	}

	private void addKeyEntriesFromToken(MessageDigest messageDigest, LPToken token) {
		// The catch wraps the whole loop: one failing entry stops the remaining entries of this
		// token, while other tokens are still read.
		try {
			LPKeyEntry[] tokenKeyEntries = token.refreshKeyEntries();
			for (int i = 0; i < tokenKeyEntries.length; i++) {
				addKeyEntry(messageDigest, tokenKeyEntries[i]);
			}
		} catch (Exception exception) {
			logger.error("Cannot get key entries for the token "
					+ token.getTokenInfo().getLabel(), exception);
		}
	}

	private void addKeyEntry(MessageDigest messageDigest, LPKeyEntry keyEntry)
			throws CertificateEncodingException {
		// The path starts with the end-entity certificate, and its issuers follow from index 1.
		X509Certificate[] certPath = keyEntry.getCertificatePath();
		X509Certificate endEntity = certPath[0];
		// The alias is the hex SHA-1 of the DER certificate: 20 digest bytes give 40 hex
		// characters.
		String alias = BinaryCodecs.HEX.encode(messageDigest.digest(endEntity.getEncoded()));
		Pkcs11PrivateKey pKey = new Pkcs11PrivateKey(keyEntry, keyCachingManager);
		KeyEntry entry = new KeyEntry(alias, endEntity, KeyEntrySource.PKCS11, pKey);
		keyEntries.add(entry);
		addCAToCertStore(certPath);
	}

	private void addCAToCertStore(X509Certificate[] certPath) {
		// Index 0 is the end entity and is skipped. Roots become trust anchors with no duplicate
		// check, while intermediates are added once, by equals.
		for (int i = 1; i < certPath.length; i++) {
			X509Certificate certificate = certPath[i];
			if (CertUtil.isRootCertificate(certificate)) {
				trustAnchors.add(new TrustAnchor(certificate, null));
			} else if (!intermediateCertificates.contains(certificate)) {
				intermediateCertificates.add(certificate);
			}
		}
	}
}
