// Stand-in for the maker's LP7 key store library: a key in a PKCS#12 file kept outside the store.
package com.tordafen.keystore.decorator;

public class PKCS12KeyDecoratorDynamicAccess extends LP7KeyDecoratorAccess {
	private final String pkcs12DefaultFile;

	public PKCS12KeyDecoratorDynamicAccess(String type, String pkcs12DefaultFile) {
		super(type);
		this.pkcs12DefaultFile = pkcs12DefaultFile;
	}

	public String getPkcs12DefaultFile() {
		return pkcs12DefaultFile;
	}
}
