// Stand-in for the maker's LP7 key store library: a folder of the store; its name is the alias.
package com.tordafen.keystore;

import java.io.File;

public class LP7Handler {
	private final File directory;

	protected LP7Handler(File directory) {
		this.directory = directory;
	}

	public String getAlias() {
		return directory.getName();
	}

	protected File getDirectory() {
		return directory;
	}
}
