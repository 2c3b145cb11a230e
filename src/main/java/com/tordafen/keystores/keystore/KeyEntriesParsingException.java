/*
 * Checked exception that tags a listing failure with the key entry source it came from;
 * JKSKeyStore.listObjects adds these to the caller's list rather than throwing them.
 */
package com.tordafen.keystores.keystore;

import com.tordafen.keystores.keystore.privatekey.KeyEntrySource;

public class KeyEntriesParsingException extends Exception {
	private static final long serialVersionUID = 1L;
	
	private final KeyEntrySource keyEntrySource;
	
	public KeyEntriesParsingException(KeyEntrySource source, String message, Throwable exception) {
		super(message, exception);
		this.keyEntrySource = source;
	}

	public KeyEntrySource getKeyEntrySource() {
		return keyEntrySource;
	}
}
