// Stand-in for the maker's certificate validation library: a path build could not run.
package com.tordafen.cert.validator;

public class LPCertPathBuilderException extends Exception {
	private static final long serialVersionUID = 1L;

	public LPCertPathBuilderException(String message, Throwable cause) {
		super(message, cause);
	}
}
