// Stand-in for the maker's LP7 key store library: a key of a personal store.
package com.tordafen.keystore.key.cluster;

import com.tordafen.keystore.key.LP7Key;

import java.io.File;

public class PersonalKeyHandler extends LP7Key {

	public PersonalKeyHandler(File file) {
		super(file);
	}
}
