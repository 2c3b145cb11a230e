/*
 * Tells JKSKeyStore whether its certificates become trust anchors or intermediates.
 */
package com.tordafen.keystores.keystore;

public enum CertificateAuthorityType {
	ROOT, INTERMEDIATE
}
