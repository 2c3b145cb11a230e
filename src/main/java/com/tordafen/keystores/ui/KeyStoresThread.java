package com.tordafen.keystores.ui;

import com.tordafen.keystores.LPKeyStores;
import com.tordafen.keystores.LPTrustStores;
import com.tordafen.keystores.keystore.KeyEntriesParsingException;
import com.tordafen.keystores.keystore.privatekey.KeyEntry;
import com.tordafen.lpcertfilter.LPCertFilter;

import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Set;

/**
 * The KeyStoresThread retrieve the KeyEntry from certificates sources in a new
 * thread and notify by means of the listener.
 */
public class KeyStoresThread implements KeyStoresListener {

	/** The key stores. */
	private LPKeyStores keyStores;

	/** The trust stores. */
	private LPTrustStores trustStores;

	/** The listener. */
	private KeyStoresListener listener;

	/** The reload flag */
	private boolean reload;

	/** The must reload flag */
	private boolean mustReload;

	/** The in progress flag */
	private boolean inProgress;

	/** The certificates filter */
	private LPCertFilter certFilter;

	/** The certificates filter expression */
	private String filterExpression;

	/** Enable filtering of incomplete certificate path */
	private boolean filterIncompleteCertificatePath;

	/**
	 * Instantiates a new key stores thread.
	 *
	 * @param keyStores   the key stores
	 * @param trustStores the trust stores
	 * @param listener    the listener
	 */
	public KeyStoresThread(final LPKeyStores keyStores, final LPTrustStores trustStores,
			final KeyStoresListener listener) {
		this.keyStores = keyStores;
		this.trustStores = trustStores;
		this.listener = listener;
		this.filterIncompleteCertificatePath = false;
	}

	/**
	 * Sets the key stores.
	 *
	 * @param keyStores the new key stores
	 */
	public void setKeyStores(final LPKeyStores keyStores) {
		this.keyStores = keyStores;
	}

	/**
	 * Sets the trust stores.
	 *
	 * @param trustStores the new trust stores
	 */
	public void setTrustStores(final LPTrustStores trustStores) {
		this.trustStores = trustStores;
	}

	/**
	 * Sets the key entries filter.
	 *
	 * @param filter the certificates filter
	 * @param filterExpression the certificates filter expression
	 */
	public void setKeyEntriesFilter(final LPCertFilter filter, final String filterExpression) {
		this.certFilter = filter;
		this.filterExpression = filterExpression;
	}

	/**
	 * Sets the filter incomplete certificate path.
	 *
	 * @param filterIncompleteCertificatePath the new certificates that are unable
	 *                                        to build a certificate chain
	 */
	public void setFilterIncompleteCertificatePath(final boolean filterIncompleteCertificatePath) {
		this.filterIncompleteCertificatePath = filterIncompleteCertificatePath;
	}

	/**
	 * Load.
	 *
	 * @param reload the reload
	 */
	public synchronized void load(final boolean reload) {
		// reload is stored before the busy check. A request queued while a load runs therefore
		// still sets the flag the next worker reads.
		this.reload = reload;
		if (this.keyStores == null) {
			return;
		}
		// Only one worker runs at a time. A call made during a load sets mustReload instead of
		// starting a second thread, and completion then runs one more pass.
		if (inProgress) {
			mustReload = true;
		} else {
			this.inProgress = true;
			listener.startGetKeyEntries();
			// The worker reports back to this object, not to the outer listener, so
			// endGetKeyEntries here can check for a pending reload first.
			final KeyThread thread = new KeyThread(this);
			thread.start();
		}
	}

	@Override
	public void startGetKeyEntries() {
	}

	@Override
	public void endGetKeyEntries(final List<KeyEntry> keyEntries,
			final List<KeyEntriesParsingException> keyEntriesParsingExceptions) {
		// The flags are read and set under the lock that load() holds, so a request made while a
		// load ends is not lost. The listener is called outside it.
		synchronized (this) {
			if (mustReload) {
				mustReload = false;
				// The follow-up pass reports back here too, so inProgress stays set while it runs
				// and a request made meanwhile runs one more pass. startGetKeyEntries is not called
				// again for it.
				final KeyThread thread = new KeyThread(this);
				thread.start();
				return;
			}
			inProgress = false;
		}
		// Parsing exceptions are read again from keyStores rather than taken from the list
		// passed in.
		listener.endGetKeyEntries(keyEntries, keyStores.getKeyEntriesParsingExceptions());
	}

	/**
	 * The Class KeyThread.
	 */
	class KeyThread extends Thread {

		/** The key stores listener. */
		private KeyStoresListener keyStoresListener;

		/**
		 * Instantiates a new key thread.
		 *
		 * @param keyStoresListener the key stores listener
		 */
		public KeyThread(final KeyStoresListener keyStoresListener) {
			this.keyStoresListener = keyStoresListener;
		}

		@Override
		public void run() {
			// Trust material is read from trustStores on every run and pushed into keyStores
			// before getKeyEntries. Stores swapped in through the setters therefore apply to the
			// next load.
			final List<X509Certificate> intermediateCertificates = trustStores.getIntermediateCertificates();
			final Set<TrustAnchor> trustAnchors = trustStores.getTrustAnchors();
			keyStores.setIntermediateCertificates(intermediateCertificates);
			keyStores.setTrustAnchors(trustAnchors);
			keyStores.setFilterIncompleteCertificatePath(filterIncompleteCertificatePath);
			// reload, certFilter and filterExpression are read when the thread runs, not when
			// load() is called.
			final List<KeyEntry> keys = keyStores.getKeyEntries(reload, certFilter, filterExpression);
			keyStoresListener.endGetKeyEntries(keys, keyStores.getKeyEntriesParsingExceptions());
		}
	}
}
