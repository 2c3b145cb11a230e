/*
 * Tests LPKeyStoresTables, a table showing the key entries of an LPKeyStores bag. The table loads
 * its rows when init is called and reports the load through KeyStoresListener. Each test builds
 * its own bag of three identities issued directly by one root, with different lifetimes. The tests
 * check the placeholder row before loading, sorting by name and by descending expiry, and the
 * selected-row lookup. They also check that a path refresh after adding the root gives an entry
 * its anchor, and that the renderer's flags decide the columns.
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
import com.tordafen.keystores.keystore.KeyEntriesParsingException;
import com.tordafen.keystores.keystore.privatekey.KeyCachingManager;
import com.tordafen.keystores.keystore.privatekey.KeyEntry;
import com.tordafen.keystores.keystore.privatekey.SortedColumn;
import com.tordafen.keystores.ui.table.DefaultCertificateTableCellRenderer;
import com.tordafen.keystores.ui.table.LPKeyStoresTables;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LPKeyStoresTablesTest {
	@TempDir
	static File dir;
	static Identity root;
	/**
	 * Filled in issue; the files are named by index.
	 */
	static File[] p12s = new File[3];

	@BeforeAll
	static void issue() throws Exception {
		root = TestPki.root("Root");
		// Names and days pair up by index: Alice 365, Carol 200, Bob 30.
		String[] names = {"Alice", "Carol", "Bob"};
		int[] days = {365, 200, 30};
		for (int i = 0; i < names.length; i++) {
			p12s[i] = TestPki.pkcs12(new File(dir, i + ".p12"), TestPki.issue("CN=" + names[i], root, false, -1, days[i]), "pw");
		}
	}

	/** A table over its own bag of the three identities, added so that the bag hands them back unsorted. */
	static LPKeyStoresTables table(DefaultCertificateTableCellRenderer renderer) throws Exception {
		// Each call builds a new bag, so tables in different tests share no entries.
		LPKeyStores bag = new LPKeyStores(new KeyCachingManager(false));
		for (File p12 : p12s) {
			bag.addPkcs12KeyEntry(p12, "pw".toCharArray(), null);
		}
		return new LPKeyStoresTables(bag, new LPTrustStores(), renderer);
	}

	/** Loads the table's identities; returns the first cell shown at the start, then the row count at the end. */
	static List<Object> init(LPKeyStoresTables table) throws Exception {
		// A copy-on-write list, so the listener can append while the caller reads; the semaphore
		// signals the end of the load.
		List<Object> heard = new CopyOnWriteArrayList<>();
		Semaphore end = new Semaphore(0);
		table.addKeyStoreListener(new KeyStoresListener() {
			@Override
			public void startGetKeyEntries() {
				// When the load starts, cell 0,0 is expected to hold the loading message.
				heard.add(table.getModel().getValueAt(0, 0));
			}

			@Override
			public void endGetKeyEntries(List<KeyEntry> entries, List<KeyEntriesParsingException> errors) {
				heard.add(table.getRowCount());
				end.release();
			}
		});
		table.init();
		// Waits up to 30 seconds for the end of the load that init started.
		assertTrue(end.tryAcquire(30, SECONDS));
		return heard;
	}

	static String names(LPKeyStoresTables table) throws Exception {
		StringBuilder names = new StringBuilder();
		// Only key entries are counted, never a placeholder row.
		for (int i = 0; i < table.getKeyEntriesSize(); i++) {
			names.append(table.getKeyEntry(i).getCertificate().getSubjectX500Principal().getName()).append(';');
		}
		return names.toString();
	}

	@Test
	void loadsTheIdentitiesSortedByNameAndHandsOutTheSelectedRow() throws Exception {
		LPKeyStoresTables table = table(new DefaultCertificateTableCellRenderer());

		assertEquals(List.of("Loading certificates...", 3), init(table));

		assertEquals("CN=Alice;CN=Bob;CN=Carol;", names(table));
		// Nothing is selected right after loading, so the lookup is refused.
		assertEquals("No key entry is selected.", assertThrows(ParameterException.class, table::getSelectedKeyEntry).getMessage());
		table.setRowSelectionInterval(1, 1);
		KeyEntry picked = table.getSelectedKeyEntry();
		assertSame(table.getKeyEntry(1), picked);
		assertEquals("CN=Bob", picked.getCertificate().getSubjectX500Principal().getName());
	}

	@Test
	void sortsByExpiryDescendingAndRefusesThePlaceholderRow() throws Exception {
		LPKeyStoresTables table = table(new DefaultCertificateTableCellRenderer());
		// Before init, the table shows one "No certificate" row but holds no entry. Selecting that
		// row still leaves no key entry to hand out.
		assertEquals("No certificate", table.getValueAt(0, 0));
		assertEquals(0, table.getKeyEntriesSize());
		assertEquals("There is no key entry at index 0.", assertThrows(ParameterException.class, () -> table.getKeyEntry(0)).getMessage());
		table.setRowSelectionInterval(0, 0);
		assertEquals("No key entry is selected.", assertThrows(ParameterException.class, table::getSelectedKeyEntry).getMessage());

		// Descending expiry orders the 365, 200 and 30 day certificates as Alice, Carol, Bob.
		table.setSortedColumn(SortedColumn.NOT_AFTER_SORTED);
		table.setAscendantSort(false);
		init(table);
		assertEquals("CN=Alice;CN=Carol;CN=Bob;", names(table));
	}

	@Test
	void refreshingThePathAfterAddingTheRootGivesTheEntryItsAnchor() throws Exception {
		LPKeyStoresTables table = table(new DefaultCertificateTableCellRenderer());
		init(table);
		KeyEntry alice = table.getKeyEntry(0);
		// The bag and trust stores hold no root, so Alice starts without an anchor.
		assertFalse(alice.haveTrustAnchor());

		// Adding the root and refreshing paths updates the same KeyEntry object in place.
		table.addTrustAnchor(root.anchor());
		table.refreshKeyEntriesCertificatePath();

		assertTrue(alice.haveTrustAnchor());
		assertEquals(root.certificate, alice.getCertificatePaths().iterator().next().getTrustAnchor().getTrustedCert());
	}

	@Test
	void showsTheColumnsTheRendererAsksFor() throws Exception {
		// Each pair is {usage column visible, validity column visible}. Subject is always shown,
		// and Usage comes before Valid until whenever both are visible.
		boolean[][] flags = {{true, true}, {false, true}, {true, false}, {false, false}};
		String[] expected = {"Subject;Usage;Valid until;", "Subject;Valid until;", "Subject;Usage;", "Subject;"};
		for (int i = 0; i < flags.length; i++) {
			DefaultCertificateTableCellRenderer renderer = new DefaultCertificateTableCellRenderer();
			renderer.setKeyUsageColumnVisible(flags[i][0]);
			renderer.setValidityColumnVisible(flags[i][1]);
			LPKeyStoresTables table = table(renderer);
			StringBuilder columns = new StringBuilder();
			for (int column = 0; column < table.getColumnCount(); column++) {
				columns.append(table.getColumnName(column)).append(';');
			}
			assertEquals(expected[i], columns.toString());
		}
	}
}
