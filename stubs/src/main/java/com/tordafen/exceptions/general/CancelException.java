// Stand-in for the maker's exceptions library: the user cancelled.
package com.tordafen.exceptions.general;

public class CancelException extends Exception {
	private static final long serialVersionUID = 1L;

	public CancelException() {
		super();
	}

	public CancelException(String message) {
		super(message);
	}
}
