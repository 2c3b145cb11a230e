/*
 * Reads CA certificates from a JKS source into either the trust anchor list or the intermediate
 * list, chosen by the authority type given at construction. canList allows only the matching type,
 * so the base getters never list key entries here, and getKeyEntries returns the empty list made
 * in the constructor. listObjects opens the stream, loads it with the stored password and routes
 * each trusted-certificate entry through addCertificateToStore.
 */
package com.tordafen.keystores.keystore;

import com.tordafen.commons.algorithm.SecurityServiceFactory;
import com.tordafen.commons.utils.LPLogger;
import com.tordafen.fileutils.io.InputSource;
import com.tordafen.keystores.keystore.privatekey.KeyEntrySource;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class JKSKeyStore extends AbstractKeyStore {
	private static final LPLogger logger = LPLogger.getLogger(JKSKeyStore.class);
	private CertificateAuthorityType certificateAuthorityType;

	private InputSource source;
	private char[] password;

	public JKSKeyStore(CertificateAuthorityType certificateAuthorityType,
			InputSource source, char[] password) {
		super();
		this.certificateAuthorityType = certificateAuthorityType;
		this.source = source;
		this.password = password;
		this.keyEntries = new ArrayList<>();
		this.intermediateCertificates = new ArrayList<>();
		this.trustAnchors = new ArrayList<>();
	}

	@Override
	protected boolean canList(StoredObjectType type) {
		return type == StoredObjectType.INTERMEDIATE_CERTIFICATE
				&& certificateAuthorityType == CertificateAuthorityType.INTERMEDIATE
				|| type == StoredObjectType.TRUST_ANCHOR_CERTIFICATE
				&& certificateAuthorityType == CertificateAuthorityType.ROOT;
	}

	@Override
	protected void listObjects(List<KeyEntriesParsingException> keyEntriesParsingExceptions) {
		// Both lists are emptied first, so a failed load leaves them empty and the next getter
		// call for the allowed type tries again.
		intermediateCertificates.clear();
		trustAnchors.clear();

		try (InputStream input = source.openStream()){
			KeyStore keyStore = SecurityServiceFactory.createKeyStore("JKS");
			keyStore.load(input, password);
			loadCertificates(keyStore);
		} catch (Exception e) {
			// Load errors go into the caller's list with source JKS instead of being thrown, so
			// that list must not be null.
			keyEntriesParsingExceptions.add(new KeyEntriesParsingException(
					KeyEntrySource.JKS, e.getMessage(), e));
		}
	}

	private void loadCertificates(KeyStore keyStore) throws KeyStoreException {
		Enumeration<String> aliases = keyStore.aliases();
		logger.info("Found " + keyStore.size() + " elements in " + source.getName());
		while (aliases.hasMoreElements()) {
			String alias = aliases.nextElement();
			// Only trusted-certificate entries count; private key entries and non-X.509
			// certificates are skipped.
			if (keyStore.isCertificateEntry(alias)) {
				Certificate certificate = keyStore.getCertificate(alias);
				if (certificate instanceof X509Certificate) {
					addCertificateToStore((X509Certificate) certificate);
				}
			}
		}
	}

	private void addCertificateToStore(X509Certificate x509Certificate) {
		if (certificateAuthorityType == CertificateAuthorityType.ROOT) {
			trustAnchors.add(new TrustAnchor(x509Certificate, null));
			logger.info("Adding TA from JKS: " + x509Certificate.getSubjectX500Principal().getName());

		} else if (!intermediateCertificates.contains(x509Certificate)) {
			intermediateCertificates.add(x509Certificate);
			logger.info("Adding Intermediate from JKS: " + x509Certificate.getSubjectX500Principal().getName());

		}
	}
}
