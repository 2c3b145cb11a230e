// Stand-in for the maker's certificate library: tells whether a certificate is a self-signed root.
package com.tordafen.commons.cert;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

public final class CertUtil {
	private CertUtil() {
	}

	/** True when subject equals issuer and the certificate verifies with its own public key. */
	public static boolean isRootCertificate(X509Certificate certificate) {
		if (!certificate.getSubjectX500Principal().equals(certificate.getIssuerX500Principal())) {
			return false;
		}
		try {
			certificate.verify(certificate.getPublicKey());
			return true;
		} catch (GeneralSecurityException e) {
			return false;
		}
	}
}
