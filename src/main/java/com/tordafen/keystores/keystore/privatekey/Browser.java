package com.tordafen.keystores.keystore.privatekey;

/**
 * Supported browser key stored
 */
public enum Browser {
	/** Key stored by Chrome. */
	CHROME,
	/** Key stored by Internet Explorer. */
	INTERNET_EXPLORER,
	/** Key stored by Safari. */
	SAFARI,
	/** Key stored by Opera. */
	OPERA,
	/** Key stored by Mozilla. */
	@Deprecated MOZILLA
}
