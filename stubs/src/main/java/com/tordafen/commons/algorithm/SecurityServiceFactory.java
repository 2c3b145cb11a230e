// Stand-in for the maker's algorithm library: creates key stores through the JCA.
package com.tordafen.commons.algorithm;

import java.security.KeyStore;
import java.security.KeyStoreException;

public final class SecurityServiceFactory {
	private SecurityServiceFactory() {
	}

	public static KeyStore createKeyStore(String type) throws KeyStoreException {
		return KeyStore.getInstance(type);
	}
}
