// Stand-in for the maker's file utilities library: encodes bytes as lower-case hex.
package com.tordafen.fileutils.codecs;

import java.util.HexFormat;

public enum BinaryCodecs {
	HEX;

	/** The bytes as lower-case hex, two characters a byte. */
	public String encode(byte[] data) {
		return HexFormat.of().formatHex(data);
	}
}
