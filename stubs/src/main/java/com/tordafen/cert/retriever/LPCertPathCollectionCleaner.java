// Stand-in for the maker's certificate retrieval library: drops expired and repeated certificate paths.
package com.tordafen.cert.retriever;

import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.tordafen.cert.validator.LPCertPath;

public class LPCertPathCollectionCleaner {
	public LPCertPathCollectionCleaner() {
	}

	/**
	 * The paths whose every certificate is valid at {@code date}, each distinct path once (same
	 * certificates and same anchor certificate), in their first order. The provider is not needed
	 * here.
	 */
	public Collection<LPCertPath> cleanLPCertPaths(Collection<LPCertPath> paths, Date date, String provider) {
		Map<List<Object>, LPCertPath> kept = new LinkedHashMap<List<Object>, LPCertPath>();
		for (LPCertPath path : paths) {
			List<? extends Certificate> certificates = path.getCertPath().getCertificates();
			if (isValid(certificates, date)) {
				List<Object> key = new ArrayList<Object>(certificates);
				key.add(path.getTrustAnchor() == null ? null : path.getTrustAnchor().getTrustedCert());
				kept.putIfAbsent(key, path);
			}
		}
		return new ArrayList<LPCertPath>(kept.values());
	}

	private static boolean isValid(List<? extends Certificate> certificates, Date date) {
		try {
			for (Certificate certificate : certificates) {
				((X509Certificate) certificate).checkValidity(date);
			}
			return true;
		} catch (CertificateExpiredException | CertificateNotYetValidException e) {
			return false;
		}
	}
}
