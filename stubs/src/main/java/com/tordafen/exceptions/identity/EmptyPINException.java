// Stand-in for the maker's exceptions library: no PIN or password was given.
package com.tordafen.exceptions.identity;

public class EmptyPINException extends Exception {
	private static final long serialVersionUID = 1L;

	public EmptyPINException() {
		super();
	}
}
