// Stand-in for the maker's PKCS#11 library: logging in to a token failed.
package com.tordafen.pkcs11.session.login;

public class PKCS11AuthenticationException extends Exception {
	private static final long serialVersionUID = 1L;

	public PKCS11AuthenticationException(String message) {
		super(message);
	}

	public PKCS11AuthenticationException(String message, Throwable cause) {
		super(message, cause);
	}
}
