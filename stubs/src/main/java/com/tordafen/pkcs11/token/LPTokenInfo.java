// Stand-in for the maker's PKCS#11 library: what a token tells about itself (its label).
package com.tordafen.pkcs11.token;

public class LPTokenInfo {
	private final String label;

	LPTokenInfo(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}
}
