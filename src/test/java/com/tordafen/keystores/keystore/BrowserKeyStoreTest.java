/*
 * Tests BrowserKeyStore and OSKeyStore against JKS files in a temporary folder that the
 * browser.keystore.dir property points at. write puts Alice's key in a store file along with
 * Issuing CA and Root as certificate entries. A store that separates keys from CA certificates
 * correctly therefore lets Alice's single path reach Root. The tests cover four cases: the OS
 * store on Linux, which reads the CHROME_KEYSTORE file; the browser tag each constant puts on its
 * entries; a wrong key password; and stores whose file is absent.
 */
package com.tordafen.keystores.keystore;

import static com.tordafen.browser.keystore.BrowserKeyStore.CHROME_KEYSTORE;
import static com.tordafen.browser.keystore.BrowserKeyStore.INTERNET_EXPLORER_KEYSTORE;
import static com.tordafen.browser.keystore.BrowserKeyStore.OPERA_KEYSTORE;
import static com.tordafen.browser.keystore.BrowserKeyStore.SAFARI_KEYSTORE;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.tordafen.cert.validator.LPCertPath;
import com.tordafen.commons.utils.OSUtils;
import com.tordafen.exceptions.identity.DigitalIdentityLoadingException;
import com.tordafen.keystores.LPKeyStores;
import com.tordafen.keystores.LPTrustStores;
import com.tordafen.keystores.TestPki;
import com.tordafen.keystores.TestPki.Identity;
import com.tordafen.keystores.i18n.MessageFactory;
import com.tordafen.keystores.keystore.privatekey.Browser;
import com.tordafen.keystores.keystore.privatekey.KeyCachingManager;
import com.tordafen.keystores.keystore.privatekey.KeyEntry;
import com.tordafen.keystores.keystore.privatekey.KeyEntrySource;
import com.tordafen.keystores.ui.KeySourceUtils;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BrowserKeyStoreTest {
	/**
	 * A new folder for each test, so files written by one test are absent in the next.
	 */
	@TempDir
	File dir;
	static Identity root;
	static Identity ca;
	static Identity alice;

	@BeforeAll
	static void issue() throws Exception {
		root = TestPki.root("Root");
		ca = TestPki.ca("Issuing CA", root);
		alice = TestPki.user("CN=Alice,O=Tordafen", ca);
	}

	/**
	 * Reset before each test because each test gets a different folder.
	 */
	@BeforeEach
	void pointTheStoresAtTheTempDir() {
		System.setProperty("browser.keystore.dir", dir.getPath());
	}

	/**
	 * Cleared once the class is done, so the property does not leak into later test classes.
	 */
	@AfterAll
	static void clear() {
		System.clearProperty("browser.keystore.dir");
	}

	/** The store file: Alice's key under "Alice" with the password "secret", the CA and the root as certificate entries. */
	private void write(com.tordafen.browser.keystore.BrowserKeyStore store) throws Exception {
		// jks uses "secret" as both the store password and Alice's key password.
		TestPki.jks(new File(dir, store.name() + ".jks"), "secret", new Identity[] {alice}, ca.certificate, root.certificate);
	}

	private static void assertReachesRoot(KeyEntry entry) {
		assertTrue(entry.haveTrustAnchor());
		LPCertPath path = entry.getCertificatePaths().iterator().next();
		assertEquals(root.certificate, path.getTrustAnchor().getTrustedCert());
		assertEquals(List.of(alice.certificate, ca.certificate), path.getCertPath().getCertificates());
	}

	@Test
	void listsTheOsIdentityWithItsPathAndHandsOutItsKey() throws Exception {
		// Skipped on other systems, since the source name expected below is "Linux".
		assumeTrue(OSUtils.isLinux());
		write(CHROME_KEYSTORE);
		LPKeyStores bag = new LPKeyStores(new KeyCachingManager(false));
		LPTrustStores trust = new LPTrustStores();
		OSKeyStore os = new OSKeyStore();
		bag.addKeyStore(os);
		trust.addKeyStore(os);
		// true asks the thread to reload before reporting the entries.
		List<KeyEntry> entries = TestPki.load(bag, trust, true);

		assertEquals(1, entries.size());
		KeyEntry entry = entries.get(0);
		assertEquals("alice", entry.getAlias());
		assertEquals(KeyEntrySource.OS, entry.getSource());
		assertReachesRoot(entry);
		// Passing the key password directly unlocks the key, so no listener is needed.
		assertArrayEquals(alice.keys.getPrivate().getEncoded(),
				entry.getPrivateKeyAndCertificates("secret".toCharArray(), null).getPrivateKey().getEncoded());
		// A format naming SOURCE yields the source label; a format with only CN yields an empty
		// string.
		assertEquals("Linux", KeySourceUtils.getKeyEntrySourceName(entry, "CN,SOURCE"));
		assertEquals("", KeySourceUtils.getKeyEntrySourceName(entry, "CN"));
	}

	/** Also joins the trust material as a caller may: anchors first, straight from LPTrustStores. */
	@Test
	void eachBrowserStoreTagsItsEntriesWithItsBrowserAndLabel() throws Exception {
		// Each row gives the store constant, the Browser the entry must report, and the label
		// expected for the lowercase format "cn,source".
		Object[][] cases = {
				{CHROME_KEYSTORE, Browser.CHROME, "Chrome"},
				{INTERNET_EXPLORER_KEYSTORE, Browser.INTERNET_EXPLORER, "IE"},
				{OPERA_KEYSTORE, Browser.OPERA, "Opera"},
				{SAFARI_KEYSTORE, Browser.SAFARI, "SAFARI"}};
		for (Object[] c : cases) {
			com.tordafen.browser.keystore.BrowserKeyStore name = (com.tordafen.browser.keystore.BrowserKeyStore) c[0];
			write(name);
			BrowserKeyStore store = new BrowserKeyStore(name);
			LPKeyStores bag = new LPKeyStores(new KeyCachingManager(false));
			LPTrustStores trust = new LPTrustStores();
			bag.addKeyStore(store);
			trust.addKeyStore(store);
			// Trust material is copied into the bag from LPTrustStores, anchors first and then
			// intermediates, before entries are read.
			bag.setTrustAnchors(trust.getTrustAnchors());
			bag.setIntermediateCertificates(trust.getIntermediateCertificates());

			List<KeyEntry> entries = bag.getKeyEntries(false);

			assertEquals(1, entries.size(), name.name());
			KeyEntry entry = entries.get(0);
			assertEquals("alice", entry.getAlias());
			assertEquals(KeyEntrySource.BROWSER, entry.getSource());
			assertEquals(c[1], entry.getBrowser());
			assertEquals(c[2], KeySourceUtils.getKeyEntrySourceName(entry, "cn,source"));
			assertReachesRoot(entry);
			// Removed so that each row runs with only its own store file in the folder.
			new File(dir, name.name() + ".jks").delete();
		}
	}

	@Test
	void wrongPasswordFailsAndMissingStoresAreEmpty() throws Exception {
		write(OPERA_KEYSTORE);
		// Read straight from the store with an empty error list, without going through a bag.
		KeyEntry entry = new BrowserKeyStore(OPERA_KEYSTORE).getKeyEntries(List.of()).get(0);
		DigitalIdentityLoadingException e = assertThrows(DigitalIdentityLoadingException.class,
				() -> entry.getPrivateKeyAndCertificates("wrong".toCharArray(), null));
		// The expected text comes from MessageFactory, so the check holds in any locale the
		// factory resolves.
		assertEquals(MessageFactory.create("unrecoverable.private.key.error"), e.getMessage());

		LPKeyStores bag = new LPKeyStores(new KeyCachingManager(false));
		LPTrustStores trust = new LPTrustStores();
		// Only the OPERA_KEYSTORE file was written in this test's folder, so both stores are
		// expected to contribute no anchors, no intermediates and no entries.
		for (AbstractKeyStore store : List.of(new BrowserKeyStore(SAFARI_KEYSTORE), new OSKeyStore())) {
			bag.addKeyStore(store);
			trust.addKeyStore(store);
		}
		assertTrue(trust.getTrustAnchors().isEmpty());
		assertTrue(trust.getIntermediateCertificates().isEmpty());
		assertTrue(bag.getKeyEntries(true).isEmpty());
	}
}
