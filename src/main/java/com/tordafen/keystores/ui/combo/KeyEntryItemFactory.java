package com.tordafen.keystores.ui.combo;

import com.tordafen.keystores.i18n.MessageFactory;
import com.tordafen.keystores.keystore.privatekey.KeyEntry;

/**
 * The Class KeyEntryItemFactory factory for KeyEntryItems.
 */
public final class KeyEntryItemFactory {

	/** Key Entry item for loading Certificates item */
	private static final KeyEntryItem LOADING_CERTIFICATES = new KeyEntryItem(null,
			MessageFactory.create("loading.certificates.text"));

	/** Key Entry item for no Certificates item */
	private static final KeyEntryItem NO_CERTIFICATE = new KeyEntryItem(null,
			MessageFactory.create("no.certificate.text"));
	
	/** Key Entry item for no Accepted Certificates item */
	private static final KeyEntryItem NO_ACCEPTED_CERTIFICATE = new KeyEntryItem(null,
			MessageFactory.create("no.accepted.certificate.text"));	

	/** Select key entry message */
	private static final KeyEntryItem SELECT_KEY_ENTRY = new KeyEntryItem(null,
			MessageFactory.create("select.a.key.entry"));

	/**
	 * Private constructor to avoid instances.
	 */
	private KeyEntryItemFactory() {
	}

	/**
	 * Creates the Loading Certificates KeyEntryItem.
	 *
	 * @return the key entry item
	 */
	public static KeyEntryItem createLoadingCertificates() {
		// Message items are shared instances created at class initialization. Their text is
		// resolved once, at that moment, and each call returns the same object.
		return LOADING_CERTIFICATES;
	}

	/**
	 * Creates the NoCertificate KeyEntryItem.
	 *
	 * @return the key entry item
	 */
	public static KeyEntryItem createNoCertificate() {
		return NO_CERTIFICATE;
	}
	
	/**
	 * Creates the NoAcceptedCertificate KeyEntryItem.
	 *
	 * @return the key entry item
	 */
	public static KeyEntryItem createNoAcceptedCertificate() {
		return NO_ACCEPTED_CERTIFICATE;
	}	

	/**
	 * Creates the select key entry message.
	 *
	 * @return the key entry item
	 */
	public static KeyEntryItem createSelectKeyEntry() {
		return SELECT_KEY_ENTRY;
	}

	/**
	 * Creates the KeyEntryItem with KeyEntry.
	 *
	 * @param keyEntry the key entry
	 * @return the key entry item
	 */
	public static KeyEntryItem createFromKeyEntry(final KeyEntry keyEntry) {
		// A new item is built for every key entry. Its message is null because the renderer draws
		// it from the entry itself.
		return new KeyEntryItem(keyEntry, null);
	}
}
