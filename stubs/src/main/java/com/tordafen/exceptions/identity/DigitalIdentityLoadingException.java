// Stand-in for the maker's exceptions library: a digital identity could not be loaded.
package com.tordafen.exceptions.identity;

public class DigitalIdentityLoadingException extends Exception {
	private static final long serialVersionUID = 1L;

	public DigitalIdentityLoadingException(String message) {
		super(message);
	}

	public DigitalIdentityLoadingException(String message, Throwable cause) {
		super(message, cause);
	}
}
