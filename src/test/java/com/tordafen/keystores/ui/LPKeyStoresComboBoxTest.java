/*
 * Tests LPKeyStoresComboBox, which loads key entries from an LPKeyStores bag and shows them as
 * items, alongside message items such as the loading, empty and select placeholders. The Loads
 * listener records item 0 when a load starts and the item count when it ends. It also releases a
 * semaphore, so a test can block until the load finishes. The tests cover sorting by name or
 * expiry in either direction, the leading select item, the placeholders and the filter. They also
 * cover refreshing certificate paths in place, and how refreshes that arrive during a load are
 * merged.
 */
package com.tordafen.keystores.ui;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tordafen.exceptions.general.ParameterException;
import com.tordafen.keystores.LPKeyStores;
import com.tordafen.keystores.LPTrustStores;
import com.tordafen.keystores.TestPki;
import com.tordafen.keystores.TestPki.Identity;
import com.tordafen.keystores.keystore.AbstractKeyStore;
import com.tordafen.keystores.keystore.KeyEntriesParsingException;
import com.tordafen.keystores.keystore.StoredObjectType;
import com.tordafen.keystores.keystore.privatekey.KeyCachingManager;
import com.tordafen.keystores.keystore.privatekey.KeyEntry;
import com.tordafen.keystores.keystore.privatekey.SortedColumn;
import com.tordafen.keystores.ui.combo.LPKeyStoresComboBox;
import com.tordafen.lpcertfilter.LPCertFilter;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class LPKeyStoresComboBoxTest {
	@TempDir
	static File dir;
	static Identity root;
	static Identity ca;
	static File[] p12s;

	@BeforeAll
	static void issue() throws Exception {
		root = TestPki.root("Root");
		// The days argument differs: 365 for Alice, 200 for Carol and 30 for Bob. Sorting by
		// expiry is expected to give Bob, Carol, Alice.
		ca = TestPki.ca("Issuing CA", root);
		// Added in this order; the bag hands them back reversed, so only sorting gives Alice, Bob, Carol.
		p12s = new File[] {TestPki.pkcs12(new File(dir, "a.p12"), TestPki.issue("CN=Alice", ca, false, -1, 365), "pw"),
				TestPki.pkcs12(new File(dir, "c.p12"), TestPki.issue("CN=Carol", ca, false, -1, 200), "pw"),
				TestPki.pkcs12(new File(dir, "b.p12"), TestPki.issue("CN=Bob", ca, false, -1, 30), "pw")};
	}

	/**
	 * Builds a fresh bag from the first identities files, so 0 gives an empty bag; any value above
	 * 3 runs past the array.
	 */
	static LPKeyStoresComboBox combo(int identities) throws Exception {
		LPKeyStores bag = new LPKeyStores(new KeyCachingManager(false));
		for (int i = 0; i < identities; i++) {
			bag.addPkcs12KeyEntry(p12s[i], "pw".toCharArray(), null);
		}
		return new LPKeyStoresComboBox(bag, new LPTrustStores());
	}

	/** Hears each load of one combo: the item shown at its start, then the item count at its end. */
	static final class Loads implements KeyStoresListener {
		final LPKeyStoresComboBox combo;
		final List<Object> heard = new CopyOnWriteArrayList<>();
		/**
		 * Gets one permit per finished load, which run consumes.
		 */
		final Semaphore ends = new Semaphore(0);

		Loads(LPKeyStoresComboBox combo) {
			this.combo = combo;
			combo.addKeyStoreListener(this);
		}

		@Override
		public void startGetKeyEntries() {
			// When a load starts, item 0 is expected to be the loading message.
			heard.add(combo.getItemAt(0).getMessage());
		}

		@Override
		public void endGetKeyEntries(List<KeyEntry> entries, List<KeyEntriesParsingException> errors) {
			heard.add(combo.getItemCount());
			ends.release();
		}

		/**
		 * Clears the record, triggers the load and waits up to 30 seconds for its end. It returns
		 * a copy, so later events do not change the result. The copy-on-write list lets the
		 * listener append while the test reads.
		 */
		List<Object> run(Executable load) throws Throwable {
			heard.clear();
			load.execute();
			assertTrue(ends.tryAcquire(30, SECONDS));
			return List.copyOf(heard);
		}
	}

	static String names(LPKeyStoresComboBox combo) {
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < combo.getItemCount(); i++) {
			// Message items carry no key entry, so their message stands in for a subject name.
			KeyEntry entry = combo.getItemAt(i).getKeyEntry();
			names.append(entry == null ? combo.getItemAt(i).getMessage() : entry.getCertificate().getSubjectX500Principal().getName()).append(';');
		}
		return names.toString();
	}

	@Test
	void loadsTheIdentitiesSortedByNameAndHandsOutThePickedOne() throws Throwable {
		LPKeyStoresComboBox combo = combo(3);

		// Three entries give three items with no placeholder, so the end count is 3.
		assertEquals(List.of("Loading certificates...", 3), new Loads(combo).run(combo::refreshKeyEntries));

		assertEquals("CN=Alice;CN=Bob;CN=Carol;", names(combo));
		assertEquals(3, combo.getKeyEntriesSize());
		// With no select item, combo index 1 is the second entry, and getKeyEntry(1) returns that
		// same object.
		combo.setSelectedIndex(1);
		KeyEntry picked = combo.getSelectedKeyEntry();
		assertSame(combo.getKeyEntry(1), picked);
		assertEquals("CN=Bob", picked.getCertificate().getSubjectX500Principal().getName());
	}

	@Test
	void sortsByExpiryOrDescendingAndPutsTheSelectItemFirst() throws Throwable {
		LPKeyStoresComboBox combo = combo(3);
		// The select item comes first and is selected. getKeyEntriesSize still counts only the 3
		// entries, but getKeyEntry takes combo indexes, so index 0 (the select item) is refused.
		combo.addSelectItem(true);
		combo.setSortedColumn(SortedColumn.NOT_AFTER_SORTED);
		Loads loads = new Loads(combo);
		loads.run(combo::refreshKeyEntries);
		assertEquals("Select a certificate;CN=Bob;CN=Carol;CN=Alice;", names(combo));
		assertEquals(0, combo.getSelectedIndex());
		assertEquals(3, combo.getKeyEntriesSize());
		assertEquals("No key entry is selected.", assertThrows(ParameterException.class, combo::getSelectedKeyEntry).getMessage());
		assertEquals("There is no key entry at index 0.", assertThrows(ParameterException.class, () -> combo.getKeyEntry(0)).getMessage());

		// Descending by subject gives Carol, Bob, Alice; the select item stays first.
		combo.setSortedColumn(SortedColumn.SUBJECT_SORTING);
		combo.setAscendantSort(false);
		loads.run(combo::refreshKeyEntries);
		assertEquals("Select a certificate;CN=Carol;CN=Bob;CN=Alice;", names(combo));
	}

	@Test
	void showsPlaceholdersWhenNothingOrNothingAcceptedIsFound() throws Throwable {
		LPKeyStoresComboBox empty = combo(0);
		// An empty bag still ends with one item, the "No certificate" placeholder, and an entry
		// size of 0.
		assertEquals(List.of("Loading certificates...", 1), new Loads(empty).run(empty::refreshKeyEntries));
		assertEquals("No certificate;", names(empty));
		assertEquals(0, empty.getKeyEntriesSize());
		assertEquals("No key entry is selected.", assertThrows(ParameterException.class, empty::getSelectedKeyEntry).getMessage());

		// The bag's filter passes only entries with a path, so the path's certificates come first.
		LPKeyStoresComboBox filtered = combo(3);
		filtered.addIntermediateCertificate(ca.certificate);
		filtered.addTrustAnchor(root.anchor());
		Loads loads = new Loads(filtered);
		loads.run(() -> filtered.setKeyEntriesFilter(new LPCertFilter(), "CN=Bob"));
		assertEquals("CN=Bob;", names(filtered));
		loads.run(() -> filtered.setKeyEntriesFilter(new LPCertFilter(), "CN=Nobody"));
		assertEquals("No accepted certificate;", names(filtered));
	}

	@Test
	void refreshingThePathAfterAddingTheMissingCertificatesGivesTheEntryItsAnchor() throws Throwable {
		// Alice has no anchor after the first load. Adding the CA and the root, then refreshing
		// paths, updates the same KeyEntry object without reloading the list.
		LPKeyStoresComboBox combo = combo(1);
		new Loads(combo).run(combo::refreshKeyEntries);
		KeyEntry alice = combo.getKeyEntry(0);
		assertFalse(alice.haveTrustAnchor());

		combo.addIntermediateCertificate(ca.certificate);
		combo.addTrustAnchor(root.anchor());
		combo.refreshKeyEntriesCertificatePath();

		assertTrue(alice.haveTrustAnchor());
		assertEquals(root.certificate, alice.getCertificatePaths().iterator().next().getTrustAnchor().getTrustedCert());
	}

	@Test
	void aRefreshDuringTheFollowUpLoadWaitsForItAndRunsOneMorePass() throws Throwable {
		// listing gets a permit each time a listing pass begins; gate holds that pass until it is
		// released.
		Semaphore listing = new Semaphore(0);
		Semaphore gate = new Semaphore(0);
		LPKeyStores bag = new LPKeyStores(new KeyCachingManager(false));
		// A store that lists key entries but yields none, and blocks every pass on gate, so the
		// test controls when each load finishes.
		bag.addKeyStore(new AbstractKeyStore() {
			@Override
			protected boolean canList(StoredObjectType type) {
				return type == StoredObjectType.KEY_ENTRY;
			}

			@Override
			protected void listObjects(List<KeyEntriesParsingException> errors) {
				listing.release();
				gate.acquireUninterruptibly();
			}
		});
		LPKeyStoresComboBox combo = new LPKeyStoresComboBox(bag, new LPTrustStores());
		Loads loads = new Loads(combo);
		try {
			combo.refreshKeyEntries();
			// Waits until the first pass is inside listObjects.
			assertTrue(listing.tryAcquire(30, SECONDS));
			// A refresh during the load queues a follow-up pass.
			combo.refreshKeyEntries();
			// Frees the first pass; the next acquire shows that the queued follow-up pass has
			// started.
			gate.release();
			assertTrue(listing.tryAcquire(30, SECONDS));
			// One during that pass starts no second load beside it.
			combo.refreshKeyEntries();
			// Only the start message has been heard. The first load has not ended, and the refresh
			// during the follow-up did not start a second load.
			assertEquals(List.of("Loading certificates..."), loads.heard);
		} finally {
			// Spare permits let any blocked pass finish even if an assertion above failed.
			gate.release(3);
		}
		// There are three passes but a single start/end pair, ending with 1 item, the empty
		// placeholder. The permit left on listing comes from the third pass, started by the
		// refresh made during the second.
		assertTrue(loads.ends.tryAcquire(30, SECONDS));
		assertEquals(List.of("Loading certificates...", 1), loads.heard);
		assertEquals(1, listing.availablePermits());
	}
}
