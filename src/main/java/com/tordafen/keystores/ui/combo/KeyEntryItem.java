package com.tordafen.keystores.ui.combo;

import com.tordafen.keystores.keystore.privatekey.KeyEntry;

/**
 * The KeyEntryItem represent the KeyEntry item of combo.
 */
public class KeyEntryItem {

	/** The key entry. */
	private KeyEntry keyEntry;

	/** The message. */
	private String message;

	/**
	 * Instantiates a new key entry item.
	 *
	 * @param keyEntry the key entry
	 * @param message the message
	 */
	public KeyEntryItem(final KeyEntry keyEntry, final String message) {
		this.keyEntry = keyEntry;
		this.message = message;
	}

	/**
	 * Checks if is key entry.
	 *
	 * @return true, if is key entry
	 */
	public boolean isKeyEntry() {
		// An item without a key entry is a message row, and the renderer shows only getMessage().
		// Items built from a key entry carry a null message.
		return keyEntry != null;
	}

	/**
	 * Gets the key entry.
	 *
	 * @return the key entry
	 */
	public KeyEntry getKeyEntry() {
		return keyEntry;
	}

	/**
	 * Gets the message.
	 *
	 * @return the message
	 */
	public String getMessage() {
		return message;
	}
}
