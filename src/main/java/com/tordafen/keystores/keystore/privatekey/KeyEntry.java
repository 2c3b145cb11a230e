package com.tordafen.keystores.keystore.privatekey;

import com.tordafen.cert.retriever.LPCertPathCollectionCleaner;
import com.tordafen.cert.validator.LPCertPath;
import com.tordafen.cert.validator.LPCertPathBuilder;
import com.tordafen.cert.validator.LPCertPathBuilderException;
import com.tordafen.cert.validator.LPCertPathBuilderParameters;
import com.tordafen.cert.validator.LPCertPathBuilderResult;
import com.tordafen.commons.cert.CertUtil;
import com.tordafen.commons.cert.PrivateKeyAndCertificates;
import com.tordafen.commons.utils.LPLogger;
import com.tordafen.exceptions.general.CancelException;
import com.tordafen.exceptions.identity.DigitalIdentityLoadingException;
import com.tordafen.exceptions.identity.EmptyPINException;
import com.tordafen.exceptions.identity.PINLockedException;
import com.tordafen.exceptions.identity.WrongPINException;
import com.tordafen.exceptions.token.TokenException;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A key entry.
 * 
 */
public class KeyEntry {

	private static final LPLogger logger = LPLogger.getLogger(KeyEntry.class);
	private KeyEntrySource source;
	private Browser browser;
	private String alias;
	private X509Certificate certificate;
	/**
	 * Null until constructCertificatePath runs, and possibly empty after it.
	 */
	private Collection<LPCertPath> certificatePaths;
	/**
	 * Only constructCertificatePath sets this, and only ever to true.
	 */
	private boolean haveTrustAnchor;
	private AbstractPrivateKey privateKey;

	/**
	 * Construct a key entry with a Private Key implementation
	 * 
	 * @param alias
	 *            An alias for the entry
	 * @param certificate
	 *            The entry certificate
	 * @param source
	 *            Source of this entry
	 * @param pKey
	 *            The Private Key implementation
	 */
	public KeyEntry(String alias, X509Certificate certificate, KeyEntrySource source,
			AbstractPrivateKey pKey) {
		this(alias, certificate, source, null, pKey);
	}

	/**
	 * Construct a key entry with a Private Key implementation
	 * 
	 * @param alias
	 *            An alias for the entry
	 * @param certificate
	 *            The entry certificate
	 * @param source
	 *            Source of this entry
	 * @param browser
	 *            The browser if it's a browser key
	 * @param pKey
	 *            The Private Key implementation
	 */
	public KeyEntry(String alias, X509Certificate certificate, KeyEntrySource source,
			Browser browser, AbstractPrivateKey pKey) {
		this.source = source;
		this.browser = browser;
		this.alias = alias;
		this.certificate = certificate;
		this.haveTrustAnchor = false;
		this.privateKey = pKey;
		// This back-reference lets the private key find this entry's certificate when resetting
		// the password. pKey must not be null.
		pKey.setKeyEntry(this);
	}

	/**
	 * Get the alias
	 * 
	 * @return The alias
	 */
	public String getAlias() {
		return alias;
	}

	/**
	 * @return the certificate
	 */
	public X509Certificate getCertificate() {
		return certificate;
	}

	/**
	 * @return the certificatePaths
	 */
	public Collection<LPCertPath> getCertificatePaths() {
		return certificatePaths;
	}

	/**
	 * Reset the password if the password was cached in the Key caching manager.
	 */
	public void resetPassword() {
		privateKey.resetPassword();
	}

	/**
	 * Get private key and end entity certificate
	 * 
	 * @param password
	 *            PIN
	 * @param passwordListener
	 *            A listener for asking for a password.
	 * @return The PrivateKeyAndCertificates
	 * @throws DigitalIdentityLoadingException
	 * @throws CancelException
	 * @throws WrongPINException
	 * @throws PINLockedException
	 */
	public PrivateKeyAndCertificates getPrivateKeyAndCertificates(char[] password,
			IAskPasswordListener passwordListener) throws DigitalIdentityLoadingException,
			CancelException, WrongPINException, PINLockedException, EmptyPINException,
			TokenException {
		// Wrong PIN, locked PIN and cancel clear the cached password so the next attempt asks
		// again. Other failures keep it.
		try {
			return privateKey.getPrivateKey(password, passwordListener);
		} catch (WrongPINException | PINLockedException | CancelException e) {
			resetPassword();
			throw e;
		}
	}

	/**
	 * Close the current session.
	 */
	public void closeSession() {
		privateKey.closeSession();
	}

	/**
	 * @return the source
	 */
	public KeyEntrySource getSource() {
		return source;
	}

	/**
	 * @return the browser
	 */
	public Browser getBrowser() {
		return browser;
	}

	/**
	 * @return the haveTrustAnchor
	 */
	public boolean haveTrustAnchor() {
		return haveTrustAnchor;
	}

	/**
	 * Build all possible certificate chains for this signing certificate.
	 * 
	 * @param intermediateCertificates
	 * @param trustAnchors
	 * @throws InvalidAlgorithmParameterException
	 * @throws NoSuchAlgorithmException
	 * @throws LPCertPathBuilderException
	 */
	public void constructCertificatePath(List<X509Certificate> intermediateCertificates,
			Set<TrustAnchor> trustAnchors)
			throws InvalidAlgorithmParameterException, NoSuchAlgorithmException,
			LPCertPathBuilderException {
		// The certificate is a trust anchor by itself.
		if (CertUtil.isRootCertificate(certificate)) {
			// This adds to the caller's set, so a self-signed entry certificate stays a trust
			// anchor for any later build using that set.
			trustAnchors.add(new TrustAnchor(getCertificate(), null));
		}
		CollectionCertStoreParameters certStoreParams = new CollectionCertStoreParameters(
				intermediateCertificates);
		CertStore certStore = CertStore.getInstance("Collection", certStoreParams);
		LPCertPathBuilderParameters params = new LPCertPathBuilderParameters(
				trustAnchors);
		params.setCertStores(Collections.singletonList(certStore));
		// BC must be registered as a security provider, since signatures and path building both go
		// through it.
		params.setSigProvider("BC");
		params.setBuildAllCertPaths(true);
		params.setBuildCertPathsFromTrustAnchor(true);
		LPCertPathBuilder certPathBuilder = new LPCertPathBuilder();
		LPCertPathBuilderResult result = certPathBuilder.build(params, certificate, "BC");
		// The raw paths are replaced by the cleaned set, which is checked against the current
		// date.
		certificatePaths = result.getCertPaths();
		try {
			LPCertPathCollectionCleaner cleaner = new LPCertPathCollectionCleaner();
			certificatePaths = cleaner.cleanLPCertPaths(result.getCertPaths(), new Date(), "BC");
		} catch (Exception exception) {
			logger.warn("Cannot clean LPCertPaths", exception);
			// If cleaning fails no path is kept, and haveTrustAnchor stays as it was.
			certificatePaths = Collections.emptySet();
		}
		Iterator<LPCertPath> it = certificatePaths.iterator();
		// Stops at the first path ending in a trust anchor.
		while (it.hasNext()) {
			TrustAnchor trustAnchor = it.next().getTrustAnchor();
			if (trustAnchor != null) {
				haveTrustAnchor = true;
				break;
			}
		}
	}
}
