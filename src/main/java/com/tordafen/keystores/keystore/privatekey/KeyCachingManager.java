/*
 * Supplies key entry passwords, either by asking an IAskPasswordListener each time or by
 * remembering them per certificate. Passwords are stored in a static map keyed by a String built
 * from the certificate's SHA-1 digest, so every instance shares one cache. The per-instance
 * keyCaching flag decides whether that map is read, written or reset.
 */
package com.tordafen.keystores.keystore.privatekey;

import com.tordafen.commons.utils.LPLogger;
import com.tordafen.fileutils.codecs.BinaryCodecs;

import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

public class KeyCachingManager {

	private static final LPLogger logger = LPLogger.getLogger(KeyCachingManager.class);

	// PASSWORD CACHING
	private static Map<String, String> passwordCaching = new HashMap<String, String>();
	/**
	 * Checked on each call rather than at construction, so setKeyCaching takes effect at once.
	 */
	private boolean keyCaching;

	public KeyCachingManager(boolean keyCaching) {
		this.keyCaching = keyCaching;
		logger.info("Key caching: "+keyCaching);
	}

	/**
	 * Destroy the key caching manager
	 */
	public void destroy() {
		// Each value is set to null before the map is cleared. Because the map is static, this
		// empties the cache for all instances.
		for (String certificate : passwordCaching.keySet()) {
			passwordCaching.put(certificate, null);
		}
		passwordCaching.clear();
	}

	/**
	 * @return {@code true} when key caching is enabled.
	 */
	public boolean isKeyCaching() {
		return keyCaching;
	}

	/**
	 * Set if key caching is enabled/disabled.
	 * 
	 * @param keyCaching
	 */
	public void setKeyCaching(boolean keyCaching) {
		this.keyCaching = keyCaching;
	}

	public char[] getKeyEntryPassword(KeyEntry keyEntry, IAskPasswordListener listener) {
		// With caching off, the listener is asked every time and nothing is stored.
		if (!keyCaching) {
			return listener.getKeyEntryPassword(keyEntry);
		}
		X509Certificate certificate = keyEntry.getCertificate();
		String certificateSha1;
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			certificateSha1 = new String(md.digest((certificate.getEncoded())));
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			// If the digest cannot be computed, the password is asked for and not cached.
			return listener.getKeyEntryPassword(keyEntry);
		}
		if (passwordCaching.containsKey(certificateSha1)) {
			logger.debug("Password caching exist for: "+BinaryCodecs.HEX.encode(certificateSha1.getBytes()));
			// - return password
			return passwordCaching.get(certificateSha1).toCharArray();
		} else {
			logger.debug("Password caching don't exist for: "+BinaryCodecs.HEX.encode(certificateSha1.getBytes()));
			// - get and cache password
			char [] password = listener.getKeyEntryPassword(keyEntry);
			// A null or empty password is returned but not stored, so the next call asks the
			// listener again. For example, a first call that returns "1234" is cached, and a later
			// call for the same certificate returns it without asking.
			if(password != null && password.length>0) {
				passwordCaching.put(certificateSha1, new String(password));
				logger.debug("Add new password caching for: "+BinaryCodecs.HEX.encode(certificateSha1.getBytes()));
			}
			return password;
		}
	}

	/**
	 * Reset password caching for the indicated certificate
	 * 
	 * @param certificate
	 *            The certificate
	 */
	public void resetPassword(X509Certificate certificate) {
		// When caching is disabled, stored entries are left in place.
		if (keyCaching) {
			try {
				MessageDigest md = MessageDigest.getInstance("SHA1");
				String certificateSha1 = new String(md.digest((certificate.getEncoded())));
				if (passwordCaching.containsKey(certificateSha1)) {
					logger.debug("Reset password caching for: "+certificateSha1);
					passwordCaching.remove(certificateSha1);
				}
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
	}
}
