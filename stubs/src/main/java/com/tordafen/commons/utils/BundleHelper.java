// Stand-in for the maker's utilities library: finds the message bundle beside a class.
package com.tordafen.commons.utils;

import java.util.Locale;
import java.util.ResourceBundle;

public final class BundleHelper {
	private BundleHelper() {
	}

	/** The bundle {@code <package of the class>.messages}, loaded through the class's own loader. */
	public static ResourceBundle getBundle(Class<?> clazz) {
		return ResourceBundle.getBundle(clazz.getPackageName() + ".messages", Locale.getDefault(),
				clazz.getClassLoader());
	}
}
