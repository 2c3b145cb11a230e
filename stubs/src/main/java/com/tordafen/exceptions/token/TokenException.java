// Stand-in for the maker's exceptions library: a token failed.
package com.tordafen.exceptions.token;

public class TokenException extends Exception {
	private static final long serialVersionUID = 1L;
}
