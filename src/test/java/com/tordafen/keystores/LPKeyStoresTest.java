/*
 * Tests LPKeyStores, the bag that gathers key entries from stores and PKCS#12 files and builds
 * each entry's certificate paths from trust material. A PKI issued once for the class feeds
 * browser stores, which are written as JKS files in a temporary folder. In that PKI, Root is over
 * Issuing CA, which is over Alice and Bob, and Stranger sits under an unrelated root. The tests
 * check three things. First, path building from LPTrustStores, from anchors added directly and
 * from an external store. Second, the filters for CA entries, incomplete paths and expressions,
 * along with duplicate removal. Third, that a failing trust store is reported as a parsing
 * exception.
 */
package com.tordafen.keystores;

import static com.tordafen.browser.keystore.BrowserKeyStore.CHROME_KEYSTORE;
import static com.tordafen.browser.keystore.BrowserKeyStore.OPERA_KEYSTORE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tordafen.cert.validator.LPCertPath;
import com.tordafen.fileutils.io.InputSource;
import com.tordafen.keystores.TestPki.Identity;
import com.tordafen.keystores.keystore.BrowserKeyStore;
import com.tordafen.keystores.keystore.CertificateAuthorityType;
import com.tordafen.keystores.keystore.JKSKeyStore;
import com.tordafen.keystores.keystore.KeyEntriesParsingException;
import com.tordafen.keystores.keystore.privatekey.KeyCachingManager;
import com.tordafen.keystores.keystore.privatekey.KeyEntry;
import com.tordafen.keystores.keystore.privatekey.KeyEntrySource;
import com.tordafen.lpcertfilter.LPCertFilter;

import java.io.File;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LPKeyStoresTest {
	/**
	 * JUnit gives each test its own folder, so the store files written by one test are not seen by
	 * another.
	 */
	@TempDir
	File dir;
	static Identity root;
	static Identity ca;
	static Identity alice;
	static Identity bob;
	static Identity stranger;

	/**
	 * Issued once for the class; every store file holds these same certificate objects' encodings,
	 * so equality checks compare against them.
	 */
	@BeforeAll
	static void issue() throws Exception {
		root = TestPki.root("Root");
		ca = TestPki.ca("Issuing CA", root);
		alice = TestPki.user("CN=Alice,O=Tordafen", ca);
		bob = TestPki.user("CN=Bob,O=Tordafen", ca);
		// Stranger chains to a second root that no test trusts, so its path can never reach an
		// anchor.
		stranger = TestPki.user("CN=Stranger", TestPki.root("Other Root"));
	}

	@Test
	void loadReportsIdentitiesWithPathsToTheTrustStoresAnchorAndJksFailuresAsParsingErrors() throws Exception {
		LPKeyStores bag = new LPKeyStores(new KeyCachingManager(false));
		bag.addKeyStore(browser(CHROME_KEYSTORE, alice));
		// Bob arrives from a PKCS#12 file and Alice from a browser store, so the assertion below
		// sees both sources.
		bag.addPkcs12KeyEntry(TestPki.pkcs12(new File(dir, "bob.p12"), bob, "secret"), "secret".toCharArray(), null);
		LPTrustStores trust = new LPTrustStores();
		File roots = TestPki.jks(new File(dir, "roots.jks"), "pw", new Identity[0], root.certificate);
		File cas = TestPki.jks(new File(dir, "cas.jks"), "pw", new Identity[0], ca.certificate);
		trust.addKeyStore(new JKSKeyStore(CertificateAuthorityType.ROOT, new InputSource(roots), "pw".toCharArray()));
		trust.addKeyStore(new JKSKeyStore(CertificateAuthorityType.INTERMEDIATE, new InputSource(cas), "pw".toCharArray()));
		// Opens the same roots file with the wrong password. This is the store expected to appear
		// as the single JKS parsing failure, while the two good stores still supply Root and
		// Issuing CA.
		trust.addKeyStore(new JKSKeyStore(CertificateAuthorityType.ROOT, new InputSource(roots), "wrong".toCharArray()));
		List<KeyEntry> received = TestPki.load(bag, trust, true);

		// Each expected list is the source, then the user, then Issuing CA. Root appears only as
		// the anchor, which sourceAndPathToRoot checks, so both the root store and the CA store
		// must have been read.
		assertEquals(Set.of(List.of(KeyEntrySource.BROWSER, alice.certificate, ca.certificate),
				List.of(KeyEntrySource.PKCS12, bob.certificate, ca.certificate)),
				received.stream().map(LPKeyStoresTest::sourceAndPathToRoot).collect(Collectors.toSet()));
		List<KeyEntriesParsingException> failures = trust.getKeyEntriesParsingExceptions();
		assertEquals(1, failures.size());
		assertEquals(KeyEntrySource.JKS, failures.get(0).getKeyEntrySource());
	}

	@Test
	void dropsCaKeyEntriesOfListedStoresOnlyWhileFilteringAndKeepsOneEntryPerCertificate() throws Exception {
		LPKeyStores bag = new LPKeyStores(new KeyCachingManager(false));
		// Issuing CA has a key entry in this store and again in the PKCS#12 file below, and Alice
		// sits in both browser stores.
		bag.addKeyStore(browser(CHROME_KEYSTORE, alice, ca, bob));
		bag.addKeyStore(browser(OPERA_KEYSTORE, alice));
		bag.addPkcs12KeyEntry(TestPki.pkcs12(new File(dir, "ca.p12"), ca, "secret"), "secret".toCharArray(), null);
		String caSha1 = ca.sha1();

		// With the starting settings, the browser's CA entry is dropped but the PKCS#12 copy stays
		// under its SHA-1 alias, and Alice appears once although two stores hold her.
		assertEquals(Stream.of("alice", "bob", caSha1).sorted().toList(), aliases(bag.getKeyEntries(false)));
		// Turning CA filtering off brings back the browser's entry, whose alias is the lowercased
		// CN "issuing ca".
		bag.setFilterACKeyEntries(false);
		assertEquals(Stream.of("alice", "bob", caSha1, "issuing ca").sorted().toList(), aliases(bag.getKeyEntries(true)));
	}

	@Test
	void buildsPathsWithAnExternalStoreAndCanDropIncompletePaths() throws Exception {
		LPKeyStores bag = new LPKeyStores(new KeyCachingManager(false));
		bag.addKeyStore(browser(CHROME_KEYSTORE, alice, stranger));
		bag.addIntermediateCertificate(ca.certificate);
		// An intermediate without any anchor completes no path, so every entry has an empty path
		// set.
		assertTrue(bag.getKeyEntries(false).stream().allMatch(e -> e.getCertificatePaths().isEmpty()));

		// Supplies only Root as an anchor. Together with the intermediate added above, Alice now
		// reaches Root, while Stranger still has no path but is kept.
		bag.addExternalCertificateStore(new ExternalCertificateStore() {
			@Override
			public Set<TrustAnchor> getTrustAnchors() {
				return Set.of(root.anchor());
			}

			@Override
			public Collection<X509Certificate> getIntermediateCertificate() {
				return List.of();
			}
		});
		List<KeyEntry> entries = bag.getKeyEntries(false);
		KeyEntry aliceEntry = entries.stream().filter(e -> e.getAlias().equals("alice")).findFirst().get();
		// Index 0 of the flattened list is the source, so subList(1, 3) is the two certificates of
		// the path.
		assertEquals(List.of(alice.certificate, ca.certificate), sourceAndPathToRoot(aliceEntry).subList(1, 3));
		assertEquals(List.of("alice", "stranger"), aliases(entries));

		// From now on, entries without a complete path are dropped, which here removes Stranger.
		bag.setFilterIncompleteCertificatePath(true);
		assertEquals(List.of("alice"), aliases(bag.getKeyEntries(false)));
	}

	@Test
	void keepsOnlyTheEntriesTheFilterAcceptsAndDropsAllOnAMalformedExpression() throws Exception {
		LPKeyStores bag = new LPKeyStores(new KeyCachingManager(false));
		bag.addKeyStore(browser(CHROME_KEYSTORE, alice, bob));
		bag.addTrustAnchor(root.anchor());
		bag.addIntermediateCertificate(ca.certificate);
		LPCertFilter filter = new LPCertFilter();

		// "CN=Alice" keeps only Alice. The unbalanced parenthesis in "CN=(Alice" yields an empty
		// list rather than an exception. A null expression applies no filter.
		assertEquals(List.of("alice"), aliases(bag.getKeyEntries(false, filter, "CN=Alice")));
		assertEquals(List.of(), bag.getKeyEntries(false, filter, "CN=(Alice"));
		assertEquals(List.of("alice", "bob"), aliases(bag.getKeyEntries(false, filter, null)));
	}

	private BrowserKeyStore browser(com.tordafen.browser.keystore.BrowserKeyStore which, Identity... identities)
			throws Exception {
		// The file is named after the constant, and the property points the store at this test's
		// folder; both must be in place before the store is built.
		TestPki.jks(new File(dir, which.name() + ".jks"), "pw", identities);
		System.setProperty("browser.keystore.dir", dir.getPath());
		return new BrowserKeyStore(which);
	}

	private static List<String> aliases(List<KeyEntry> entries) {
		// Sorted, so the assertions do not depend on the order the bag returns.
		return entries.stream().map(KeyEntry::getAlias).sorted().toList();
	}

	/** The entry's source then the certificates of its only path, which ends at the root. */
	private static List<Object> sourceAndPathToRoot(KeyEntry entry) {
		// Requires exactly one path anchored at Root before flattening it, so an equality check on
		// the result also proves the anchor.
		assertEquals(1, entry.getCertificatePaths().size());
		LPCertPath path = entry.getCertificatePaths().iterator().next();
		assertEquals(root.certificate, path.getTrustAnchor().getTrustedCert());
		assertTrue(entry.haveTrustAnchor());
		List<Object> result = new ArrayList<>(List.of(entry.getSource()));
		result.addAll(path.getCertPath().getCertificates());
		return result;
	}
}
