/*
 * Tests adding a password-protected PKCS#12 file to LPKeyStores. The file holds Alice's key and
 * certificate together with the issuing CA. The first test shows that Alice gets a certificate
 * path only once the root comes from a separate JKS trust store, and that her key is then handed
 * out. The second test checks how wrong, empty, cancelled and missing input each map to an
 * exception, and that failed adds leave the bag empty.
 */
package com.tordafen.keystores.keystore;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tordafen.cert.validator.LPCertPath;
import com.tordafen.commons.cert.PrivateKeyAndCertificates;
import com.tordafen.exceptions.general.CancelException;
import com.tordafen.exceptions.identity.DigitalIdentityLoadingException;
import com.tordafen.exceptions.identity.EmptyPINException;
import com.tordafen.exceptions.identity.WrongPINException;
import com.tordafen.fileutils.io.InputSource;
import com.tordafen.keystores.LPKeyStores;
import com.tordafen.keystores.LPTrustStores;
import com.tordafen.keystores.TestPki;
import com.tordafen.keystores.TestPki.Identity;
import com.tordafen.keystores.keystore.privatekey.KeyCachingManager;
import com.tordafen.keystores.keystore.privatekey.KeyEntry;
import com.tordafen.keystores.keystore.privatekey.KeyEntrySource;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Pkcs12KeyStoreTest {
	@TempDir
	static File dir;
	static Identity root;
	static Identity ca;
	static Identity alice;
	static File aliceP12;

	@BeforeAll
	static void issue() throws Exception {
		root = TestPki.root("Root");
		ca = TestPki.ca("Issuing CA", root);
		alice = TestPki.user("CN=Alice,O=Tordafen", ca);
		// Both tests open this file with the password "secret".
		aliceP12 = TestPki.pkcs12(new File(dir, "alice.p12"), alice, "secret");
	}

	/** The issuing CA is only in alice's file and the root only in a trust store. */
	@Test
	void listsThePkcs12IdentityWithItsPathAndHandsOutItsKey() throws Exception {
		LPKeyStores bag = new LPKeyStores(new KeyCachingManager(false));
		// The listener is null because the password is passed directly.
		bag.addPkcs12KeyEntry(aliceP12, "secret".toCharArray(), null);
		// The file's own root is not trusted by itself.
		assertTrue(bag.getKeyEntries(false).get(0).getCertificatePaths().isEmpty());
		LPTrustStores trust = new LPTrustStores();
		// A trust-only JKS, protected by "pw", holding no identities and just the root
		// certificate.
		File roots = TestPki.jks(new File(dir, "roots.jks"), "pw", new Identity[0], root.certificate);
		trust.addKeyStore(new JKSKeyStore(CertificateAuthorityType.ROOT, new InputSource(roots), "pw".toCharArray()));

		List<KeyEntry> entries = TestPki.load(bag, trust, false);

		assertEquals(1, entries.size());
		KeyEntry entry = entries.get(0);
		assertEquals(alice.sha1(), entry.getAlias());
		assertEquals(KeyEntrySource.PKCS12, entry.getSource());
		assertTrue(entry.haveTrustAnchor());
		LPCertPath path = entry.getCertificatePaths().iterator().next();
		assertEquals(root.certificate, path.getTrustAnchor().getTrustedCert());
		assertEquals(List.of(alice.certificate, ca.certificate), path.getCertPath().getCertificates());
		// No listener or password is passed here; the key comes out of the file opened at add
		// time.
		PrivateKeyAndCertificates key = entry.getPrivateKeyAndCertificates(null, null);
		assertArrayEquals(alice.keys.getPrivate().getEncoded(), key.getPrivateKey().getEncoded());
		assertEquals(alice.certificate, key.getCertificate());
	}

	@Test
	void refusesWrongEmptyCancelledAndMissingInput() {
		LPKeyStores bag = new LPKeyStores(new KeyCachingManager(false));
		// A wrong password gives WrongPINException, while an empty array gives EmptyPINException
		// instead.
		assertThrows(WrongPINException.class, () -> bag.addPkcs12KeyEntry(aliceP12, "wrong".toCharArray(), null));
		assertThrows(EmptyPINException.class, () -> bag.addPkcs12KeyEntry(aliceP12, new char[0], null));
		// Returns null both for the file choice and for the password, which the bag treats as the
		// user cancelling.
		IPkcs12Listener cancelling = new IPkcs12Listener() {
			@Override
			public File selectPkcs12File() {
				return null;
			}

			@Override
			public char[] getPkcs12Password(File file) {
				return null;
			}
		};
		// With no password given, the cancelling listener gives CancelException. For the missing
		// file as well, cancellation is reported rather than a loading error.
		assertThrows(CancelException.class, () -> bag.addPkcs12KeyEntry(aliceP12, null, cancelling));
		assertThrows(CancelException.class, () -> bag.addPkcs12KeyEntry(new File(dir, "none.p12"), null, cancelling));
		// A missing file with a password given fails as DigitalIdentityLoadingException.
		assertThrows(DigitalIdentityLoadingException.class,
				() -> bag.addPkcs12KeyEntry(new File(dir, "none.p12"), "secret".toCharArray(), null));
		// None of the failed adds left an entry behind.
		assertTrue(bag.getKeyEntries(false).isEmpty());
	}
}
