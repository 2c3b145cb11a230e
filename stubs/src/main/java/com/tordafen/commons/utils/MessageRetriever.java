// Stand-in for the maker's utilities library: reads a text from a message bundle.
package com.tordafen.commons.utils;

import java.util.ResourceBundle;

public final class MessageRetriever {
	private MessageRetriever() {
	}

	public static String getString(ResourceBundle bundle, String key) {
		return bundle.getString(key);
	}
}
