// Stand-in for the maker's PKCS#11 library: a module, played by a JKS key store file holding one token.
package com.tordafen.pkcs11.module;

import java.io.File;

public class LPModule {
	private final File file;

	public LPModule(File file) {
		this.file = file;
	}

	public File getFile() {
		return file;
	}
}
