// Stand-in for the maker's certificate library: a certificate's subject and issuer as RFC 2253 names.
package com.tordafen.commons.cert.util;

import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

public final class X509NameUtils {
	private X509NameUtils() {
	}

	public static String formatSubjectDN(X509Certificate certificate) {
		return certificate.getSubjectX500Principal().getName(X500Principal.RFC2253);
	}

	public static String formatIssuerDN(X509Certificate certificate) {
		return certificate.getIssuerX500Principal().getName(X500Principal.RFC2253);
	}
}
