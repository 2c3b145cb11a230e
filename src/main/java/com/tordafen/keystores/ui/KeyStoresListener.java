package com.tordafen.keystores.ui;

import com.tordafen.keystores.keystore.KeyEntriesParsingException;
import com.tordafen.keystores.keystore.privatekey.KeyEntry;

import java.util.List;

/**
 * The listener interface for receiving keyStores events. The class that is
 * interested in processing a keyStores event implements this interface, and the
 * object created with that class is registered with a component using the
 * component's addKeyStoresListener method. When the keyStores event occurs,
 * that object's appropriate method is invoked.
 */
public interface KeyStoresListener {

	/**
	 * Start get key entries.
	 */
	void startGetKeyEntries();

	/**
	 * End get key entries.
	 *
	 * @param keyEntries the key entries obtained
	 * @param keyEntriesParsingExceptions the key entries parsing exceptions occurred during obtain certificates 
	 */
	void endGetKeyEntries(List<KeyEntry> keyEntries, List<KeyEntriesParsingException> keyEntriesParsingExceptions);
}
