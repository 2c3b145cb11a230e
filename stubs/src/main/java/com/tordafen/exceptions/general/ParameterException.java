// Stand-in for the maker's exceptions library: a call was made in a state that does not allow it.
package com.tordafen.exceptions.general;

public class ParameterException extends Exception {
	private static final long serialVersionUID = 1L;

	public ParameterException(String message) {
		super(message);
	}
}
