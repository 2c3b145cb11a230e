// Stand-in for the maker's utilities library: null-or-empty checks.
package com.tordafen.commons.utils;

import java.util.Collection;

public final class ValidationUtils {
	private ValidationUtils() {
	}

	public static boolean isArrayNullOrEmpty(Object[] array) {
		return array == null || array.length == 0;
	}

	public static boolean isCollectionNullOrEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}

	public static boolean isPasswordNullOrEmpty(char[] password) {
		return password == null || password.length == 0;
	}

	public static boolean isStringNotNullAndNotEmpty(String string) {
		return string != null && !string.isEmpty();
	}
}
