package com.tordafen.keystores.keystore;

/**
 * Objects types that could be stored in a keystore
 * 
 */
public enum StoredObjectType {
	/** A certificate entry */
	KEY_ENTRY,
	/** A CA certificate */
	INTERMEDIATE_CERTIFICATE,
	/** A trust anchor */
	TRUST_ANCHOR_CERTIFICATE
}
