// Stand-in for the maker's PKCS#11 library: an opened module, with its one token.
package com.tordafen.pkcs11.module;

import com.tordafen.pkcs11.token.LPToken;

import java.util.Collection;
import java.util.Collections;

public class LPModuleManager {
	private final LPToken token;

	public LPModuleManager(LPToken token) {
		this.token = token;
	}

	public Collection<LPToken> getTokens() {
		return Collections.singletonList(token);
	}
}
