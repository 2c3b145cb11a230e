// Stand-in for the maker's LP7 key store library: how a key is reached, by its type OID.
package com.tordafen.keystore.decorator;

public class LP7KeyDecoratorAccess {
	private final String type;

	public LP7KeyDecoratorAccess(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}
}
