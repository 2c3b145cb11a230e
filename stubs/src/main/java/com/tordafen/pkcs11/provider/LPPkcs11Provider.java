// Stand-in for the maker's PKCS#11 library: a plain provider named after the token it serves.
package com.tordafen.pkcs11.provider;

import java.security.Provider;

public class LPPkcs11Provider extends Provider {
	private static final long serialVersionUID = 1L;

	public LPPkcs11Provider(String tokenLabel) {
		super(tokenLabel, "1.0", "Stand-in PKCS#11 provider for the token " + tokenLabel);
	}
}
