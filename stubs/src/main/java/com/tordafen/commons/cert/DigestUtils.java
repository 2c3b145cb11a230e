// Stand-in for the maker's certificate library: the SHA-1 fingerprint of a certificate.
package com.tordafen.commons.cert;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.HexFormat;

public final class DigestUtils {
	private DigestUtils() {
	}

	/** Lower-case hex SHA-1 of the certificate's DER encoding. */
	public static String digestCertificateSHA1(X509Certificate certificate)
			throws NoSuchAlgorithmException, CertificateEncodingException {
		byte[] digest = MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded());
		return HexFormat.of().formatHex(digest);
	}
}
