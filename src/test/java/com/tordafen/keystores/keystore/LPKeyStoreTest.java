/*
 * Tests LPKeyStore over an LP7 folder built once per class. The personal subfolders a and b hold a
 * .properties file and a certificate for each key, and the top level holds Root and CA
 * certificates. The keys differ in their type value and in what their properties refer to. The
 * targets are PKCS#12 files inside and outside the store, a JKS file given as pkcs11Library, a key
 * alias, and a missing file. Entries are found by their certificate's SHA-1, which the tests use
 * as the alias. The answers helper scripts the password prompt and counts its calls, which is how
 * caching and retries are checked.
 */
package com.tordafen.keystores.keystore;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.tordafen.commons.cert.PrivateKeyAndCertificates;
import com.tordafen.exceptions.identity.DigitalIdentityLoadingException;
import com.tordafen.exceptions.identity.EmptyPINException;
import com.tordafen.exceptions.identity.WrongPINException;
import com.tordafen.keystore.LP7KeyStoreManager;
import com.tordafen.keystores.LPKeyStores;
import com.tordafen.keystores.TestPki;
import com.tordafen.keystores.TestPki.Identity;
import com.tordafen.keystores.i18n.MessageFactory;
import com.tordafen.keystores.keystore.privatekey.IAskPasswordListener;
import com.tordafen.keystores.keystore.privatekey.KeyCachingManager;
import com.tordafen.keystores.keystore.privatekey.KeyEntry;
import com.tordafen.keystores.keystore.privatekey.KeyEntrySource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class LPKeyStoreTest {
	private static final String P11 = "1.3.6.1.4.1.22542.3.1.1";
	private static final String STATIC = "1.3.6.1.4.1.22542.3.1.2";
	private static final String DYNAMIC = "1.3.6.1.4.1.22542.3.1.3";
	private static final String MS = "1.3.6.1.4.1.22542.3.1.4";
	@TempDir
	static File dir;
	static File store;
	static Identity root, ca, alice, bob, carol, dave, eve, frank, gina, hank;

	@BeforeAll
	static void makeStore() throws Exception {
		root = TestPki.root("Root");
		ca = TestPki.ca("CA", root);
		// Eight users, CN=User0 to CN=User7, all under CA and named alice to hank below in order.
		Identity[] ids = new Identity[8];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = TestPki.user("CN=User" + i, ca);
		}
		alice = ids[0]; bob = ids[1]; carol = ids[2]; dave = ids[3];
		eve = ids[4]; frank = ids[5]; gina = ids[6]; hank = ids[7];
		store = new File(dir, "store");
		File a = new File(store, "a");
		File b = new File(store, "b");
		// alice is written to both a and b, each with its own PKCS#12 copy, so the listing test
		// can check that she appears once.
		key(a, "alice", alice, STATIC, "pkcs12=alice.p12");
		TestPki.pkcs12(new File(a, "alice.p12"), alice, "secret");
		key(b, "alice", alice, STATIC, "pkcs12=alice.p12");
		TestPki.pkcs12(new File(b, "alice.p12"), alice, "secret");
		// bob's file lies outside the store and is referenced by its full path.
		key(a, "bob", bob, DYNAMIC, "pkcs12DefaultFile=" + TestPki.pkcs12(new File(dir, "bob.p12"), bob, "bobpw"));
		// carol's key sits in a JKS file locked with "carolpin". gina points to the same file, but
		// her key is not in it.
		File token = TestPki.jks(new File(dir, "token.jks"), "carolpin", new Identity[] {carol});
		key(a, "carol", carol, P11, "pkcs11Library=" + token);
		// The key named dave is only placed in a browser store file later, inside the test that
		// reads it.
		key(a, "dave", dave, MS, "keyAlias=dave");
		// The closing privateKey=false follows the privateKey=true that key always writes; the
		// listing test expects no entry for eve.
		key(a, "eve", eve, STATIC, "pkcs12=alice.p12", "privateKey=false");
		// A type value outside the four constants, which the tests expect to fail as an invalid
		// decorator.
		key(a, "frank", frank, "1.3.6.1.4.1.22542.3.1.9");
		key(a, "gina", gina, P11, "pkcs11Library=" + token);
		// none.p12 is never created, so hank's key cannot be opened.
		key(a, "hank", hank, DYNAMIC, "pkcs12DefaultFile=" + new File(dir, "none.p12"));
		// Written at the top of the store; the listing test expects Root as the only anchor and CA
		// as the only intermediate.
		Files.write(new File(store, "root.cer").toPath(), root.certificate.getEncoded());
		Files.write(new File(store, "ca.cer").toPath(), ca.certificate.getEncoded());
	}

	/** One key of a personal store: its .properties file and its certificate path. */
	private static void key(File folder, String name, Identity id, String type, String... more) throws Exception {
		folder.mkdirs();
		Files.write(new File(folder, name + ".cer").toPath(), id.certificate.getEncoded());
		Files.write(new File(folder, "ca.cer").toPath(), ca.certificate.getEncoded());
		// For alice the text is "type=" plus STATIC, then "certificates=alice.cer ca.cer",
		// "privateKey=true" and "pkcs12=alice.p12", one per line.
		String text = "type=" + type + "\ncertificates=" + name + ".cer ca.cer\nprivateKey=true\n" + String.join("\n", more);
		Files.writeString(new File(folder, name + ".properties").toPath(), text);
	}

	private static LPKeyStore lpStore(KeyCachingManager caching) {
		// A null PIN provider, so every password has to come from the listener passed to each
		// request.
		LPKeyStore keyStore = new LPKeyStore(new LP7KeyStoreManager(store), new BouncyCastleProvider(), null);
		keyStore.setKeyCachingManager(caching);
		return keyStore;
	}

	private static KeyEntry entry(List<KeyEntry> entries, Identity id) throws Exception {
		String alias = id.sha1();
		return entries.stream().filter(e -> e.getAlias().equals(alias)).findFirst().orElseThrow();
	}

	/** Answers the passwords in turn (the last one again), counting the questions in asked[0]. */
	private static IAskPasswordListener answers(int[] asked, String... passwords) {
		return keyEntry -> {
			// asked[0] is read and then incremented, and min caps the index at the last answer.
			// With "wrong", "bobpw" the calls get wrong, bobpw, bobpw, and so on. A null answer is
			// passed on as null, as a cancelled prompt would be.
			String password = passwords[Math.min(asked[0]++, passwords.length - 1)];
			return password == null ? null : password.toCharArray();
		};
	}

	private static void assertKey(Identity id, PrivateKeyAndCertificates key) {
		assertArrayEquals(id.keys.getPrivate().getEncoded(), key.getPrivateKey().getEncoded());
		assertEquals(id.certificate, key.getCertificate());
	}

	private static void assertMessage(String messageKey, Executable executable) {
		assertEquals(MessageFactory.create(messageKey),
				assertThrows(DigitalIdentityLoadingException.class, executable).getMessage());
	}

	@Test
	void listsTheLp7IdentityAndHandsOutItsKeyAskingThePasswordOnce() throws Exception {
		LPKeyStores bag = new LPKeyStores(new KeyCachingManager(true));
		bag.addKeyStore(new LPKeyStore(new LP7KeyStoreManager(store), new BouncyCastleProvider(), null));

		KeyEntry entry = entry(bag.getKeyEntries(false), alice);

		assertEquals(KeyEntrySource.LP, entry.getSource());
		int[] asked = {0};
		// Both listeners share the asked counter, so the count of 1 below shows the second request
		// was answered without asking.
		assertKey(alice, entry.getPrivateKeyAndCertificates(null, answers(asked, "secret")));
		assertKey(alice, entry.getPrivateKeyAndCertificates(null, answers(asked, "secret")));
		assertEquals(1, asked[0]);
	}

	@Test
	void listsKeysOfEveryPersonalStoreOnceAndSplitsTheTrustedCertificates() throws Exception {
		LPKeyStore keyStore = lpStore(new KeyCachingManager(false));
		List<KeyEntriesParsingException> errors = new ArrayList<>();

		List<KeyEntry> entries = keyStore.getKeyEntries(errors);

		// alice is in both personal stores, eve's decorator holds no private key.
		assertEquals(Set.of(alice.sha1(), bob.sha1(), carol.sha1(), dave.sha1(), frank.sha1(), gina.sha1(), hank.sha1()),
				entries.stream().map(KeyEntry::getAlias).collect(Collectors.toSet()));
		// Seven of the eight users: eve is missing, and alice counts once despite being in two
		// folders.
		assertEquals(7, entries.size());
		assertEquals(1, keyStore.getTrustAnchors(errors).size());
		assertEquals(root.certificate, keyStore.getTrustAnchors(errors).get(0).getTrustedCert());
		assertEquals(List.of(ca.certificate), keyStore.getIntermediateCertificates(errors));
	}

	@Test
	void pkcs12KeysTellWrongAndEmptyPasswordsAndMissingFiles() throws Exception {
		List<KeyEntry> entries = lpStore(new KeyCachingManager(false)).getKeyEntries(new ArrayList<>());
		KeyEntry aliceEntry = entry(entries, alice);
		int[] asked = {0};

		// A wrong answer gives WrongPINException and a null answer EmptyPINException. bob's
		// external file opens with "bobpw", and hank's missing file gives the not-found message.
		assertThrows(WrongPINException.class, () -> aliceEntry.getPrivateKeyAndCertificates(null, answers(asked, "wrong")));
		assertThrows(EmptyPINException.class, () -> aliceEntry.getPrivateKeyAndCertificates(null, answers(asked, (String) null)));
		assertKey(bob, entry(entries, bob).getPrivateKeyAndCertificates(null, answers(asked, "bobpw")));
		assertMessage("pkcs12.file.not.found.error",
				() -> entry(entries, hank).getPrivateKeyAndCertificates(null, answers(asked, "secret")));
	}

	@Test
	void tokenMicrosoftAndUnknownKeysFollowTheirAccessType() throws Exception {
		List<KeyEntry> entries = lpStore(new KeyCachingManager(false)).getKeyEntries(new ArrayList<>());
		KeyEntry carolEntry = entry(entries, carol);
		int[] asked = {0};

		// The same file hands out carol's key for "carolpin" and rejects "wrongpin". gina, absent
		// from it, gets the token-not-found message.
		assertKey(carol, carolEntry.getPrivateKeyAndCertificates(null, answers(asked, "carolpin")));
		assertThrows(WrongPINException.class, () -> carolEntry.getPrivateKeyAndCertificates(null, answers(asked, "wrongpin")));
		assertMessage("token.not.found.error",
				() -> entry(entries, gina).getPrivateKeyAndCertificates(null, answers(asked, "carolpin")));
		assertMessage("invalid.decorator.error",
				() -> entry(entries, frank).getPrivateKeyAndCertificates(null, answers(asked, "secret")));

		KeyStore explorer = KeyStore.getInstance("JKS");
		explorer.load(null, null);
		// dave's key is stored with an empty key password, and his entry is later read with
		// neither a password nor a listener.
		explorer.setKeyEntry("dave", dave.keys.getPrivate(), new char[0], dave.chain);
		try (OutputStream out = new FileOutputStream(new File(dir, "INTERNET_EXPLORER_KEYSTORE.jks"))) {
			explorer.store(out, "storepw".toCharArray());
		}
		// Must be set before the request so dave's entry finds the file; it is cleared in finally
		// so later tests see no browser folder.
		System.setProperty("browser.keystore.dir", dir.getPath());
		try {
			assertKey(dave, entry(entries, dave).getPrivateKeyAndCertificates(null, null));
		} finally {
			System.clearProperty("browser.keystore.dir");
		}
	}

	@Test
	void cachedPasswordIsDroppedAfterAWrongOneAndNeverKeptWithCachingOff() throws Exception {
		KeyCachingManager caching = new KeyCachingManager(true);
		KeyEntry bobEntry = entry(lpStore(caching).getKeyEntries(new ArrayList<>()), bob);
		int[] asked = {0};
		IAskPasswordListener listener = answers(asked, "wrong", "bobpw");

		// The first answer, "wrong", fails. The next call asks again and gets "bobpw", and the
		// third is served from the cache, which makes two questions in all.
		assertThrows(WrongPINException.class, () -> bobEntry.getPrivateKeyAndCertificates(null, listener));
		assertKey(bob, bobEntry.getPrivateKeyAndCertificates(null, listener));
		assertKey(bob, bobEntry.getPrivateKeyAndCertificates(null, listener));
		assertEquals(2, asked[0]);

		// The entry follows its manager's current setting, so with caching now off each of the two
		// calls asks again, bringing the count to four.
		caching.setKeyCaching(false);
		bobEntry.getPrivateKeyAndCertificates(null, listener);
		bobEntry.getPrivateKeyAndCertificates(null, listener);
		assertEquals(4, asked[0]);
	}
}
