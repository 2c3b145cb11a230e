// Stand-in for the maker's certificate validation library: the settings of a certificate path build.
package com.tordafen.cert.validator;

import java.security.cert.CertStore;
import java.security.cert.TrustAnchor;
import java.util.List;
import java.util.Set;

public class LPCertPathBuilderParameters {
	private final Set<TrustAnchor> trustAnchors;
	private List<CertStore> certStores;
	private String sigProvider;
	private boolean buildAllCertPaths;
	private boolean buildCertPathsFromTrustAnchor;

	/** The anchors to build towards; the set may be empty. */
	public LPCertPathBuilderParameters(Set<TrustAnchor> trustAnchors) {
		this.trustAnchors = trustAnchors;
	}

	public Set<TrustAnchor> getTrustAnchors() {
		return trustAnchors;
	}

	public List<CertStore> getCertStores() {
		return certStores;
	}

	public void setCertStores(List<CertStore> certStores) {
		this.certStores = certStores;
	}

	public String getSigProvider() {
		return sigProvider;
	}

	public void setSigProvider(String sigProvider) {
		this.sigProvider = sigProvider;
	}

	public boolean isBuildAllCertPaths() {
		return buildAllCertPaths;
	}

	/** True for one path per trust anchor the certificate chains to, false for the first only. */
	public void setBuildAllCertPaths(boolean buildAllCertPaths) {
		this.buildAllCertPaths = buildAllCertPaths;
	}

	/** Kept for the callers; LPCertPathBuilder always builds towards each trust anchor. */
	public void setBuildCertPathsFromTrustAnchor(boolean buildCertPathsFromTrustAnchor) {
		this.buildCertPathsFromTrustAnchor = buildCertPathsFromTrustAnchor;
	}
}
