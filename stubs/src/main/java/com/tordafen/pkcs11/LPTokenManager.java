// Stand-in for the maker's PKCS#11 library: holds the opened modules, each a JKS key store file with one token.
package com.tordafen.pkcs11;

import com.tordafen.pkcs11.module.LPModule;
import com.tordafen.pkcs11.module.LPModuleManager;
import com.tordafen.pkcs11.session.login.PINProvider;
import com.tordafen.pkcs11.token.LPToken;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class LPTokenManager {
	private final PINProvider pinProvider;
	private final List<LPModuleManager> moduleManagers = new ArrayList<>();

	/** The second and third arguments are not used here. */
	public LPTokenManager(PINProvider pinProvider, Object unused, boolean unusedFlag) {
		this.pinProvider = pinProvider;
	}

	/** Opens the module; its file must be a key store. */
	public void addModuleManager(LPModule module) throws IOException, GeneralSecurityException {
		moduleManagers.add(new LPModuleManager(new LPToken(module, pinProvider)));
	}

	public Collection<LPModuleManager> getModuleManagers() {
		return moduleManagers;
	}
}
