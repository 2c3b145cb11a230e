// Stand-in for the maker's browser library: names the browser and OS certificate stores.
package com.tordafen.browser.keystore;

public enum BrowserKeyStore {
	CHROME_KEYSTORE, INTERNET_EXPLORER_KEYSTORE, OPERA_KEYSTORE, SAFARI_KEYSTORE
}
