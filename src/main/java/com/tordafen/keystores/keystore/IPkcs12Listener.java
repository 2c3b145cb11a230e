/*
 * Callback that picks a PKCS#12 file and then supplies its password.
 */
package com.tordafen.keystores.keystore;

import java.io.File;

public interface IPkcs12Listener {
	File selectPkcs12File();

	char[] getPkcs12Password(File file);
}
