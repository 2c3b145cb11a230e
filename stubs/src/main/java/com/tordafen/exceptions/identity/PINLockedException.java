// Stand-in for the maker's exceptions library: the PIN is locked.
package com.tordafen.exceptions.identity;

public class PINLockedException extends Exception {
	private static final long serialVersionUID = 1L;

	public PINLockedException(Throwable cause) {
		super(cause);
	}
}
