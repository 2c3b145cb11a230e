// Stand-in for the maker's PKCS#11 library: the user cancelled the PIN prompt.
package com.tordafen.pkcs11.session.login;

public class PKCS11AuthenticationCanceledException extends PKCS11AuthenticationException {
	private static final long serialVersionUID = 1L;

	public PKCS11AuthenticationCanceledException(String message) {
		super(message);
	}
}
