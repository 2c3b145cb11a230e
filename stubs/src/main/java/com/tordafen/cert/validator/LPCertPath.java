// Stand-in for the maker's certificate validation library: a certificate path with the trust anchor it ends at.
package com.tordafen.cert.validator;

import java.security.cert.CertPath;
import java.security.cert.TrustAnchor;

public class LPCertPath {
	private final CertPath certPath;
	private final TrustAnchor trustAnchor;

	public LPCertPath(CertPath certPath, TrustAnchor trustAnchor) {
		this.certPath = certPath;
		this.trustAnchor = trustAnchor;
	}

	/** The certificates, end entity first. */
	public CertPath getCertPath() {
		return certPath;
	}

	public TrustAnchor getTrustAnchor() {
		return trustAnchor;
	}
}
