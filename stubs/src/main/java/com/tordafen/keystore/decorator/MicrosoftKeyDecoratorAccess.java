// Stand-in for the maker's LP7 key store library: a key in the Microsoft store, by its alias.
package com.tordafen.keystore.decorator;

public class MicrosoftKeyDecoratorAccess extends LP7KeyDecoratorAccess {
	private final String keyAlias;

	public MicrosoftKeyDecoratorAccess(String type, String keyAlias) {
		super(type);
		this.keyAlias = keyAlias;
	}

	public String getKeyAlias() {
		return keyAlias;
	}
}
