package com.tordafen.keystores.keystore.privatekey;

/**
 * Specifies which type of token contains or what type of keystore was used to
 * store certificate and private key.
 */
public enum KeyEntrySource {

    /** The identity was loaded from Windows OS Certificate Store */
    OS,

    /**
     * The identity was loaded from LP_PKCS #11 token or LP_PKCS#12 file or LP
     * key file
     */
    LP,

    /** The identity was loaded from PKCS #11 provider */
    PKCS11,

    /** The identity was loaded from Browsers store */
    BROWSER,

    /** The identity was loaded from PKCS #12 file */
    PKCS12,

    /** The identity was loaded from Native driver */
    NATIVE,

    /**
     * Constants keep declaration order for ordinal() and values(), so appending here leaves the
     * earlier ordinals unchanged.
     */
    JKS;

}
