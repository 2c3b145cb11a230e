// Stand-in for the maker's certificate validation library: the paths a build found.
package com.tordafen.cert.validator;

import java.util.Collection;

public class LPCertPathBuilderResult {
	private final Collection<LPCertPath> certPaths;

	public LPCertPathBuilderResult(Collection<LPCertPath> certPaths) {
		this.certPaths = certPaths;
	}

	/** The paths found, possibly none. */
	public Collection<LPCertPath> getCertPaths() {
		return certPaths;
	}
}
