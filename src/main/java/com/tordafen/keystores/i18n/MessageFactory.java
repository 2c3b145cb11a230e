/*
 * Builds localized text from the resource bundle looked up once for this class, substituting any
 * parameters into the pattern found for a key.
 */
package com.tordafen.keystores.i18n;

import com.tordafen.commons.utils.BundleHelper;
import com.tordafen.commons.utils.MessageRetriever;
import com.tordafen.commons.utils.ValidationUtils;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public final class MessageFactory {
	private static final ResourceBundle bundle = BundleHelper.getBundle(MessageFactory.class);

	private MessageFactory() {

	}

	public static String create(String key, Object... parameters) {
		String string = MessageRetriever.getString(bundle, key);
		String message = null;
		// With no parameters the pattern comes back untouched, so quotes and braces in it are not
		// read as MessageFormat syntax.
		if (ValidationUtils.isArrayNullOrEmpty(parameters)) {
			message = string;
		} else {
			message = MessageFormat.format(string, parameters);
		}
		return message;
	}
}
