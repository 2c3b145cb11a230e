/*
 * Issues small RSA certificate hierarchies in memory with Bouncy Castle and writes them into
 * PKCS#12 and JKS files for the key store tests. root, ca and user call issue with fixed flags.
 * issue signs with the issuer's key, or with the new key for a root, and builds each Identity's
 * chain by putting the new certificate in front of the issuer's chain. pkcs12 and jks both end in
 * save. load runs a bag through KeyStoresThread and blocks until its listener reports the entries.
 */
package com.tordafen.keystores;

import com.tordafen.keystores.keystore.KeyEntriesParsingException;
import com.tordafen.keystores.keystore.privatekey.KeyEntry;
import com.tordafen.keystores.ui.KeyStoresListener;
import com.tordafen.keystores.ui.KeyStoresThread;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Security;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Test helper: issues certificates with BC and writes the key store files the stores read.
 */
public final class TestPki {
	/**
	 * One day in milliseconds: 86,400,000.
	 */
	private static final long DAY = 24L * 3600 * 1000;
	/**
	 * Serials start at the clock, and each certificate takes the next number, so certificates
	 * issued in one run never share a serial.
	 */
	private static final AtomicLong SERIAL = new AtomicLong(System.currentTimeMillis());

	static {
		// Registers Bouncy Castle once when the class loads; pkcs12 asks for the provider by the
		// name "BC".
		Security.addProvider(new BouncyCastleProvider());
	}

	/** A certificate with its key pair, and the chain up to (and with) its root. */
	public static final class Identity {
		public final KeyPair keys;
		public final X509Certificate certificate;
		public final X509Certificate[] chain;

		Identity(KeyPair keys, X509Certificate certificate, X509Certificate[] chain) {
			this.keys = keys;
			this.certificate = certificate;
			this.chain = chain;
		}

		public TrustAnchor anchor() {
			// The null means no name constraints, so the anchor is the certificate alone.
			return new TrustAnchor(certificate, null);
		}

		/** The hex SHA-1 of the certificate, the alias most stores give their entries. */
		public String sha1() throws Exception {
			// Lowercase hex of the 20-byte digest of the DER encoding, 40 characters in all.
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded()));
		}
	}

	private TestPki() {
	}

	public static Identity root(String cn) throws Exception {
		// A keyUsage of -1 leaves the key usage extension out; roots and CAs get basic constraints
		// with CA set, valid for 3650 days.
		return issue("CN=" + cn, null, true, -1, 3650);
	}

	public static Identity ca(String cn, Identity issuer) throws Exception {
		return issue("CN=" + cn, issuer, true, -1, 3650);
	}

	public static Identity user(String dn, Identity issuer) throws Exception {
		// Bitwise OR of the two usage bits, so a user certificate carries both in one critical
		// extension; valid for 365 days.
		return issue(dn, issuer, false, KeyUsage.digitalSignature | KeyUsage.nonRepudiation, 365);
	}

	/**
	 * Issues a certificate valid from yesterday for the given days (negative: expired), signed by
	 * the issuer or self-signed.
	 */
	public static Identity issue(String dn, Identity issuer, boolean ca, int keyUsage, int days) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair keys = generator.generateKeyPair();
		X500Name subject = new X500Name(dn);
		// The issuer name is taken from the issuer certificate's subject, so the two match when a
		// path is built. With no issuer, the subject names itself.
		X500Name issuerName = issuer == null ? subject : new X500Name(issuer.certificate.getSubjectX500Principal().getName());
		long now = System.currentTimeMillis();
		// Positive days end the validity at now plus days; zero or negative days end it one day
		// ago, so the certificate is already expired. For example, 365 ends a year ahead, and 0
		// ended 24 hours ago.
		Date notAfter = new Date(days > 0 ? now + days * DAY : now - DAY);
		// notBefore is two days back, which is earlier than even the expired notAfter, so the
		// validity interval is never empty.
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuerName,
				BigInteger.valueOf(SERIAL.incrementAndGet()), new Date(now - 2 * DAY), notAfter, subject, keys.getPublic());
		// Every certificate gets critical basic constraints, marking it either as a CA or as an
		// end entity.
		builder.addExtension(Extension.basicConstraints, true, ca ? new BasicConstraints(true) : new BasicConstraints(false));
		if (keyUsage >= 0) {
			builder.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
		}
		// A root signs itself with its own new key; any other certificate is signed by the
		// issuer's private key.
		KeyPair signer = issuer == null ? keys : issuer.keys;
		X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(
				builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer.getPrivate())));
		X509Certificate[] chain;
		if (issuer == null) {
			chain = new X509Certificate[] {certificate};
		} else {
			// The chain is leaf first, then the issuer's chain. For example, a user under CA under
			// Root gets [user, CA, Root].
			chain = new X509Certificate[issuer.chain.length + 1];
			chain[0] = certificate;
			System.arraycopy(issuer.chain, 0, chain, 1, issuer.chain.length);
		}
		return new Identity(keys, certificate, chain);
	}

	/** Loads the bag through KeyStoresThread, as the controls do, and waits for the entries. */
	public static List<KeyEntry> load(LPKeyStores bag, LPTrustStores trust, boolean reload) throws Exception {
		CompletableFuture<List<KeyEntry>> loaded = new CompletableFuture<>();
		// Only endGetKeyEntries completes the future; the parsing exceptions it receives are
		// ignored.
		new KeyStoresThread(bag, trust, new KeyStoresListener() {
			@Override
			public void startGetKeyEntries() {
			}

			@Override
			public void endGetKeyEntries(List<KeyEntry> keyEntries, List<KeyEntriesParsingException> exceptions) {
				loaded.complete(keyEntries);
			}
		}).load(reload);
		// A listener that is never called makes this throw TimeoutException after 30 seconds,
		// failing the test.
		return loaded.get(30, TimeUnit.SECONDS);
	}

	/** A legacy PKCS#12 file, written by BC, holding the identity's key and chain. */
	public static File pkcs12(File file, Identity identity, String password) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12", "BC");
		// Loading with a null stream creates an empty store, which is required before any entry
		// can be set.
		store.load(null, null);
		// The key is stored under the alias "key", protected by the same password as the file.
		store.setKeyEntry("key", identity.keys.getPrivate(), password.toCharArray(), identity.chain);
		return save(store, file, password);
	}

	/** A JKS file: each identity a key entry under its CN with the password, each CA a certificate entry. */
	public static File jks(File file, String password, Identity[] keys, X509Certificate... cas) throws Exception {
		KeyStore store = KeyStore.getInstance("JKS");
		store.load(null, null);
		for (Identity identity : keys) {
			// The regex keeps the text after "CN=" up to the next comma: "CN=Alice,O=X" gives
			// "Alice". JKS keeps aliases in lower case, so readers see "alice".
			String alias = identity.certificate.getSubjectX500Principal().getName().replaceAll(".*CN=([^,]+).*", "$1");
			store.setKeyEntry(alias, identity.keys.getPrivate(), password.toCharArray(), identity.chain);
		}
		for (X509Certificate ca : cas) {
			// CA entries use the full subject name as their alias.
			store.setCertificateEntry(ca.getSubjectX500Principal().getName(), ca);
		}
		return save(store, file, password);
	}

	private static File save(KeyStore store, File file, String password) throws Exception {
		try (OutputStream out = new FileOutputStream(file)) {
			store.store(out, password.toCharArray());
		}
		return file;
	}
}
