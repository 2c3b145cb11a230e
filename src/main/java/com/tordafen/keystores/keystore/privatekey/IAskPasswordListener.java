package com.tordafen.keystores.keystore.privatekey;

/**
 * Callback for retrieving the PIN from an external listener
 */
public interface IAskPasswordListener {
	/**
	 * Get the password for the key entry
	 * 
	 * @param keyEntry
	 *            The key entry
	 * @return The password
	 */
	char[] getKeyEntryPassword(KeyEntry keyEntry);
}
