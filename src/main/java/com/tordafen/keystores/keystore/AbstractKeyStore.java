/*
 * Base for stores that lazily list their key entries, intermediate certificates and trust anchors.
 * Each getter asks needToRefresh and, when it says yes, calls the subclass's listObjects, which
 * fills the protected lists; canList lets a subclass refuse a type. The mustRefresh flag set by
 * refresh() is shared by all three getters and cleared by whichever getter reloads first. The
 * getters are synchronized, so only one listing runs at a time per store.
 */
package com.tordafen.keystores.keystore;

import com.tordafen.commons.utils.ValidationUtils;
import com.tordafen.keystores.keystore.privatekey.KeyCachingManager;
import com.tordafen.keystores.keystore.privatekey.KeyEntry;

import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractKeyStore {
	protected KeyCachingManager keyCachingManager;

	private boolean mustRefresh;
	protected List<KeyEntry> keyEntries;
	protected List<X509Certificate> intermediateCertificates;
	protected List<TrustAnchor> trustAnchors;

	protected AbstractKeyStore() {
		super();
	}

	public void setKeyCachingManager(KeyCachingManager manager) {
		this.keyCachingManager = manager;
	}

	public void refresh() {
		this.mustRefresh = true;
	}

	public synchronized List<KeyEntry> getKeyEntries(
			List<KeyEntriesParsingException> keyEntriesParsingExceptions) {
		if (needToRefresh(keyEntries, StoredObjectType.KEY_ENTRY)) {
			listObjects(keyEntriesParsingExceptions);
			this.mustRefresh = false;
		}

		// Returns the field itself rather than a copy; a null field gives a new empty list that
		// the store does not keep.
		return keyEntries == null ? new ArrayList<KeyEntry>() : keyEntries;
	}

	public synchronized List<X509Certificate> getIntermediateCertificates(
			List<KeyEntriesParsingException> keyEntriesParsingExceptions) {
		if (needToRefresh(intermediateCertificates, StoredObjectType.INTERMEDIATE_CERTIFICATE)) {
			listObjects(keyEntriesParsingExceptions);
			this.mustRefresh = false;
		}

		return intermediateCertificates == null ? new ArrayList<X509Certificate>() : intermediateCertificates;
	}

	public synchronized List<TrustAnchor> getTrustAnchors(
			List<KeyEntriesParsingException> keyEntriesParsingExceptions) {
		if (needToRefresh(trustAnchors, StoredObjectType.TRUST_ANCHOR_CERTIFICATE)) {
			listObjects(keyEntriesParsingExceptions);
			this.mustRefresh = false;
		}

		return trustAnchors == null ? new ArrayList<TrustAnchor>() : trustAnchors;
	}

	private <T> boolean needToRefresh(List<T> collection, StoredObjectType type) {
		// A listable type reloads while its list is null or empty, so a store with zero trust
		// anchors lists again on every getTrustAnchors call.
		return canList(type) && (ValidationUtils.isCollectionNullOrEmpty(collection) || this.mustRefresh);
	}

	protected abstract boolean canList(StoredObjectType type);

	protected abstract void listObjects(List<KeyEntriesParsingException> keyEntriesParsingExceptions);
}
