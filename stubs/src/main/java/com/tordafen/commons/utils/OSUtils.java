// Stand-in for the maker's utilities library: tells the operating system from the os.name property.
package com.tordafen.commons.utils;

import java.util.Locale;

public final class OSUtils {
	private OSUtils() {
	}

	public static boolean isWindows() {
		return osName().contains("windows");
	}

	public static boolean isMac() {
		return osName().contains("mac");
	}

	public static boolean isLinux() {
		return osName().contains("linux");
	}

	private static String osName() {
		return System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
	}
}
