/*
 * Tests a key store built over token modules, with each token backed by a JKS file from the test
 * PKI. It lists the tokens' identities through LPKeyStores and LPTrustStores, then draws private
 * keys while a scripted PINProvider answers each login prompt. The provider shares the answers
 * queue and the asked list with the test methods. Every prompt consumes one queued answer, so each
 * test queues exactly as many answers as the prompts it expects. The second test checks how wrong,
 * cancelled and repeated PINs map to exceptions, and how long a login stays valid.
 */
package com.tordafen.keystores.keystore;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tordafen.cert.validator.LPCertPath;
import com.tordafen.commons.cert.PrivateKeyAndCertificates;
import com.tordafen.exceptions.general.CancelException;
import com.tordafen.exceptions.identity.PINLockedException;
import com.tordafen.exceptions.identity.WrongPINException;
import com.tordafen.keystores.LPKeyStores;
import com.tordafen.keystores.LPTrustStores;
import com.tordafen.keystores.TestPki;
import com.tordafen.keystores.TestPki.Identity;
import com.tordafen.keystores.keystore.privatekey.KeyCachingManager;
import com.tordafen.keystores.keystore.privatekey.KeyEntry;
import com.tordafen.keystores.keystore.privatekey.KeyEntrySource;
import com.tordafen.pkcs11.module.LPModule;
import com.tordafen.pkcs11.session.login.PINProvider;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Pkcs11KeyStoreTest {
	/**
	 * Protects every token's JKS file and is also the correct answer to queue for a login.
	 */
	private static final String PIN = "123456";
	@TempDir
	static File dir;
	static Identity root;
	static Identity ca;
	static Identity alice;
	static Identity bob;

	/** Answers in turn (null: the user cancels) and records the labels it was asked for. */
	private final Queue<String> answers = new LinkedList<>();
	private final List<String> asked = new ArrayList<>();
	/**
	 * If the queue is empty, remove throws NoSuchElementException, so a prompt the test did not
	 * expect fails the test instead of hanging. A queued null comes back as a null answer, which
	 * the cancel case relies on; LinkedList accepts null elements.
	 */
	private final PINProvider pins = label -> {
		asked.add(label);
		String answer = answers.remove();
		return answer == null ? null : answer.toCharArray();
	};

	@BeforeAll
	static void issue() throws Exception {
		root = TestPki.root("Token Root");
		ca = TestPki.ca("Token CA", root);
		alice = TestPki.user("CN=Alice,O=Tordafen", ca);
		bob = TestPki.user("CN=Bob,O=Tordafen", ca);
	}

	private static LPModule token(String name, Identity identity) throws Exception {
		// Each token is a JKS file named after the token and holding one identity under PIN; the
		// first test expects the prompt label to be this name.
		return new LPModule(TestPki.jks(new File(dir, name + ".jks"), PIN, new Identity[] {identity}));
	}

	@Test
	void listsTheTokenIdentitiesWithTheirPathAndHandsOutTheKey() throws Exception {
		// A module file whose content is not a key store; the bag still lists exactly one entry,
		// so this module adds nothing to the listing.
		File notAKeyStore = Files.writeString(new File(dir, "broken.so").toPath(), "no key store").toFile();
		Pkcs11KeyStore token = new Pkcs11KeyStore(List.of(token("alice-token", alice), new LPModule(notAKeyStore)), pins);
		LPKeyStores bag = new LPKeyStores(new KeyCachingManager(false));
		bag.addKeyStore(token);
		LPTrustStores trust = new LPTrustStores();
		trust.addKeyStore(token);
		List<KeyEntry> entries = TestPki.load(bag, trust, false);

		assertEquals(1, entries.size());
		KeyEntry entry = entries.get(0);
		assertEquals(alice.sha1(), entry.getAlias());
		assertEquals(KeyEntrySource.PKCS11, entry.getSource());
		assertTrue(entry.haveTrustAnchor());
		LPCertPath path = entry.getCertificatePaths().iterator().next();
		assertEquals(root.certificate, path.getTrustAnchor().getTrustedCert());
		assertEquals(List.of(alice.certificate, ca.certificate), path.getCertPath().getCertificates());
		// Exactly one answer is queued because drawing the key is expected to prompt once, for the
		// alice-token label.
		answers.add(PIN);
		PrivateKeyAndCertificates key = entry.getPrivateKeyAndCertificates(null, null);
		assertEquals(List.of("alice-token"), asked);
		assertArrayEquals(alice.keys.getPrivate().getEncoded(), key.getPrivateKey().getEncoded());
		assertArrayEquals(alice.chain, key.getX509CertificatePath());

		// A module added after the first load shows up when the entries are asked for again with
		// true, so both aliases are listed.
		bag.addPkcs11Module(token("bob-token", bob));
		Set<String> aliases = bag.getKeyEntries(true).stream().map(KeyEntry::getAlias).collect(Collectors.toSet());
		assertEquals(Set.of(alice.sha1(), bob.sha1()), aliases);
	}

	@Test
	void pinFailuresMapToTheirExceptionsAndDropTheCachedPassword() throws Exception {
		// Caching is on here, so the cache can be checked after a failed login.
		KeyCachingManager cache = new KeyCachingManager(true);
		LPKeyStores bag = new LPKeyStores(cache);
		bag.addKeyStore(new Pkcs11KeyStore(List.of(token("bob-card", bob)), pins));
		KeyEntry entry = bag.getKeyEntries(false).get(0);
		// Seeds the cache with the right PIN for this entry through the callback.
		cache.getKeyEntryPassword(entry, e -> PIN.toCharArray());

		// The queued wrong answer gives WrongPINException. The cache must then have dropped the
		// entry, because the next lookup returns what its callback supplies ("asked") rather than
		// PIN.
		answers.add("654321");
		assertThrows(WrongPINException.class, () -> entry.getPrivateKeyAndCertificates(null, null));
		assertEquals("asked", new String(cache.getKeyEntryPassword(entry, e -> "asked".toCharArray())));
		// A null answer means the user cancelled, which surfaces as CancelException.
		answers.add(null);
		assertThrows(CancelException.class, () -> entry.getPrivateKeyAndCertificates(null, null));

		// One correct answer serves two key requests, since the session stays logged in. The asked
		// count is 3: the wrong answer, the cancel and this one.
		answers.add(PIN);
		entry.getPrivateKeyAndCertificates(null, null);
		entry.getPrivateKeyAndCertificates(null, null);
		assertEquals(3, asked.size());
		// Closing the session forces a fresh prompt on the next request, so the count goes from 3
		// to 4.
		entry.closeSession();
		answers.add(PIN);
		entry.getPrivateKeyAndCertificates(null, null);
		assertEquals(4, asked.size());

		entry.closeSession();
		// Three consecutive wrong answers: the first two give WrongPINException and the third is
		// reported as PINLockedException.
		answers.addAll(List.of("654321", "654321", "654321"));
		assertThrows(WrongPINException.class, () -> entry.getPrivateKeyAndCertificates(null, null));
		assertThrows(WrongPINException.class, () -> entry.getPrivateKeyAndCertificates(null, null));
		assertThrows(PINLockedException.class, () -> entry.getPrivateKeyAndCertificates(null, null));
	}
}
