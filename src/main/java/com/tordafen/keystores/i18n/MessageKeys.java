/*
 * Holds the bundle keys that callers pass to MessageFactory.create, one constant per error text. A
 * lookup goes by the string value, not the constant name, and the two differ in places: the SECRET
 * constants map to keys that say password, and INVALID_DECORATOR_TYPE_ERROR maps to a key without
 * the word type.
 */
package com.tordafen.keystores.i18n;

public final class MessageKeys {
	public static final String PKCS12_FILE_SELECTION_CANCELLED_ERROR = "pkcs12.file.selection.cancelled.error";
	/**
	 * A bundle must define the exact string here, so renaming the value without changing the
	 * bundle breaks the lookup even though the constant name stays.
	 */
	public static final String PKCS12_SECRET_CANCELLED_ERROR = "pkcs12.password.cancelled.error";
	public static final String NO_SELECTED_KEY_ENTRY_ERROR = "no.selected.key.entry.error";
	public static final String NO_KEY_ENTRY_AT_ERROR = "no.key.entry.at.error";
	public static final String NO_DEFINED_KEYSTORES_ERROR = "no.defined.keystores.error";
	public static final String NO_PKCS12_FILE_SELECTED_ERROR = "no.pkcs12.file.selected.error";
	public static final String NO_PKCS12_SECRET_ERROR = "no.pkcs12.password.error";
	public static final String PKCS12_LOADING_ERROR = "pkcs12.loading.error";
	public static final String PKCS12_INVALID_SECRET_ERROR = "pkcs12.invalid.password.error";
	public static final String PKCS12_FILE_NOT_FOUND_ERROR  = "pkcs12.file.not.found.error";
	public static final String UNRECOVERABLE_PRIVATE_KEY_ERROR = "unrecoverable.private.key.error";
	public static final String INVALID_DECORATOR_TYPE_ERROR = "invalid.decorator.error";
	public static final String USER_HAS_CANCEL_PRIVATE_KEY_ERROR = "user.has.cancel.private.key.error";
	public static final String INVALID_PRIVATE_KEY_SECRET_ERROR = "invalid.private.key.password.error";
	public static final String TOKEN_NOT_FOUND_ERROR  = "token.not.found.error";
	public static final String TOKEN_LOCKED_ERROR  = "token.locked.error";
	
	/**
	 * Private so the class only serves as a holder of constants.
	 */
	private MessageKeys(){
	}
}
