// Stand-in for the maker's PKCS#11 library: asks the user for a token's PIN.
package com.tordafen.pkcs11.session.login;

public interface PINProvider {
	/** The PIN for the token with that label, or null when the user cancels. */
	char[] getPIN(String tokenLabel);
}
