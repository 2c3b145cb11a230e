// Stand-in for the maker's file utilities library: a named source of bytes backed by a file.
package com.tordafen.fileutils.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class InputSource {
	private final File file;

	public InputSource(File file) {
		this.file = file;
	}

	/** A new stream over the file; the caller closes it. */
	public InputStream openStream() throws IOException {
		return new FileInputStream(file);
	}

	/** The file name, without its directory. */
	public String getName() {
		return file.getName();
	}
}
