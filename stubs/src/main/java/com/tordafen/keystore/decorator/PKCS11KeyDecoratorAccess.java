// Stand-in for the maker's LP7 key store library: a key on a PKCS#11 token, reached through a module file.
package com.tordafen.keystore.decorator;

public class PKCS11KeyDecoratorAccess extends LP7KeyDecoratorAccess {
	private final String pkcs11Library;

	public PKCS11KeyDecoratorAccess(String type, String pkcs11Library) {
		super(type);
		this.pkcs11Library = pkcs11Library;
	}

	public String getPkcs11Library() {
		return pkcs11Library;
	}
}
