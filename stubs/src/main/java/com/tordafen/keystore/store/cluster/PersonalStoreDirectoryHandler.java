// Stand-in for the maker's LP7 key store library: a personal store folder, one .properties file per key.
package com.tordafen.keystore.store.cluster;

import com.tordafen.keystore.LP7Handler;
import com.tordafen.keystore.key.cluster.PersonalKeyHandler;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class PersonalStoreDirectoryHandler extends LP7Handler {

	public PersonalStoreDirectoryHandler(File directory) {
		super(directory);
	}

	/** One key per .properties file, by file name. */
	public List<PersonalKeyHandler> getKeys() {
		try (Stream<Path> files = Files.list(getDirectory().toPath())) {
			return files.filter(path -> path.getFileName().toString().endsWith(".properties")).sorted()
					.map(path -> new PersonalKeyHandler(path.toFile())).collect(Collectors.toList());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
