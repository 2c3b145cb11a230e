// Stand-in for the maker's certificate validation library: builds a certificate's paths to each trust anchor with PKIX.
package com.tordafen.cert.validator;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LPCertPathBuilder {
	public LPCertPathBuilder() {
	}

	/**
	 * Runs a PKIX build (revocation off) once per trust anchor and keeps one path for each anchor the
	 * target chains to, or only the first if build-all is off. A target that is itself an anchor's
	 * certificate gets the path [target]. Anchors without a path are skipped, so the result may be
	 * empty. A missing provider or an unreadable target throws LPCertPathBuilderException.
	 */
	public LPCertPathBuilderResult build(LPCertPathBuilderParameters parameters, X509Certificate target,
			String provider) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException,
			LPCertPathBuilderException {
		CertPathBuilder builder;
		try {
			builder = CertPathBuilder.getInstance("PKIX", provider);
		} catch (NoSuchProviderException e) {
			throw new LPCertPathBuilderException("No provider " + provider, e);
		}
		List<CertStore> certStores = new ArrayList<CertStore>();
		if (parameters.getCertStores() != null) {
			certStores.addAll(parameters.getCertStores());
		}
		// Some providers look the target up in the stores rather than in the selector.
		certStores.add(CertStore.getInstance("Collection",
				new CollectionCertStoreParameters(Collections.singletonList(target))));
		X509CertSelector selector = new X509CertSelector();
		selector.setCertificate(target);

		List<LPCertPath> paths = new ArrayList<LPCertPath>();
		for (TrustAnchor anchor : parameters.getTrustAnchors()) {
			if (target.equals(anchor.getTrustedCert())) {
				paths.add(new LPCertPath(targetOnly(target), anchor));
			} else {
				PKIXBuilderParameters pkix = new PKIXBuilderParameters(Collections.singleton(anchor), selector);
				pkix.setCertStores(certStores);
				pkix.setRevocationEnabled(false);
				pkix.setSigProvider(parameters.getSigProvider());
				try {
					paths.add(new LPCertPath(builder.build(pkix).getCertPath(), anchor));
				} catch (CertPathBuilderException e) {
					// No path to this anchor.
					continue;
				}
			}
			if (!parameters.isBuildAllCertPaths()) {
				break;
			}
		}
		return new LPCertPathBuilderResult(paths);
	}

	private static CertPath targetOnly(X509Certificate target) throws LPCertPathBuilderException {
		try {
			return CertificateFactory.getInstance("X.509").generateCertPath(Collections.singletonList(target));
		} catch (CertificateException e) {
			throw new LPCertPathBuilderException("Cannot make a path of the target", e);
		}
	}
}
