// Stand-in for the maker's exceptions library: the PIN or password is wrong.
package com.tordafen.exceptions.identity;

public class WrongPINException extends Exception {
	private static final long serialVersionUID = 1L;

	public WrongPINException() {
		super();
	}

	public WrongPINException(Throwable cause) {
		super(cause);
	}
}
