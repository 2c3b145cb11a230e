package com.tordafen.keystores.ui;

import com.tordafen.commons.utils.OSUtils;
import com.tordafen.keystores.keystore.privatekey.Browser;
import com.tordafen.keystores.keystore.privatekey.KeyEntry;

/**
 * The Class KeySourceUtils.
 */
public final class KeySourceUtils {

	/**
	 * Private constructor to avoid instances.
	 */
	private KeySourceUtils() {
	}

	/**
	 * Gets the key entry source name. The source name is used to discriminate the
	 * certificate source in the user interface.
	 *
	 * @param keyEntry                         the key entry for extract the source
	 *                                         name
	 * @param certificatesSubjectDNFormat      the certificates subject dn format
	 * @return the key entry source name
	 */
	public static String getKeyEntrySourceName(final KeyEntry keyEntry, final String certificatesSubjectDNFormat) {

		// Stays empty unless the DN format asks for the source. The renderer appends this string
		// right after the formatted DN, so an empty value adds nothing.
		String source = "";
		if (isFormattingSource(certificatesSubjectDNFormat)) {
			switch (keyEntry.getSource()) {
			case BROWSER:
				source = createBrowserSource(keyEntry.getBrowser());
				break;
			case LP:
				source = "LP";
				break;
			case OS:
				source = createOSSource();
				break;
			case PKCS11:
				source = "PKCS#11";
				break;
			case PKCS12:
				source = "PKCS#12";
				break;
			case NATIVE:
				source = "NATIVE";
				break;
			default:
				// Sources without a fixed label fall back to the entry's class simple name.
				source = keyEntry.getClass().getSimpleName();
				break;
			}
		}
		return source;
	}

	/**
	 * Checks if is formatting source name.
	 *
	 * @param certificatesSubjectDNFormat the certificates subject DN format
	 * @return true, if is formatting source
	 */
	private static boolean isFormattingSource(final String certificatesSubjectDNFormat) {
		// This is a case-insensitive substring test, so "CN,SOURCE" and "cn,source" both match. A
		// null format throws NullPointerException.
		return certificatesSubjectDNFormat.toLowerCase().indexOf("source") != -1;
	}

	/**
	 * Creates the source name related with the browser certificate source.
	 *
	 * @param browser the browser certificate
	 * @return the browser source name
	 */
	private static String createBrowserSource(final Browser browser) {
		String source = "";
		switch (browser) {
		case CHROME:
			source = "Chrome";
			break;
		case INTERNET_EXPLORER:
			source = "IE";
			break;
		case OPERA:
			source = "Opera";
			break;
		case SAFARI:
			source = "SAFARI";
			break;
		default:
			// Browsers not listed above show their enum constant name unchanged.
			source = browser.name();
			break;
		}
		return source;
	}

	/**
	 * Create the source name related with OS certificate source.
	 * 
	 * @return the source name
	 */
	private static String createOSSource() {
		String source = "";
		if (OSUtils.isWindows()) {
			source = "Windows";
		} else if (OSUtils.isMac()) {
			source = "Keychain";
		} else if (OSUtils.isLinux()) {
			source = "Linux";
		} else {
			// Any other system shows the raw os.name property, or nothing when it is unset.
			source = System.getProperty("os.name", "");
		}
		return source;
	}

}
