/*
 * Builds a Swing window that lists digital identities from the OS store, PKCS#12 files, PKCS#11
 * modules and LP7 folders, and fetches the private key of the one the user picks. main turns the
 * arguments into one LPKeyStores bag and one LPTrustStores. Every store in its list is registered
 * with both, and then both are handed to show on the event thread. The combo box and the table
 * read the same two objects. Passwords and PINs are asked only when needed, through askPassword,
 * which both callbacks share.
 */
package com.tordafen.keystores.example;

import com.tordafen.commons.cert.PrivateKeyAndCertificates;
import com.tordafen.fileutils.io.InputSource;
import com.tordafen.keystore.LP7KeyStoreManager;
import com.tordafen.keystores.LPKeyStores;
import com.tordafen.keystores.LPTrustStores;
import com.tordafen.keystores.keystore.AbstractKeyStore;
import com.tordafen.keystores.keystore.CertificateAuthorityType;
import com.tordafen.keystores.keystore.JKSKeyStore;
import com.tordafen.keystores.keystore.LPKeyStore;
import com.tordafen.keystores.keystore.OSKeyStore;
import com.tordafen.keystores.keystore.Pkcs11KeyStore;
import com.tordafen.keystores.keystore.privatekey.IAskPasswordListener;
import com.tordafen.keystores.keystore.privatekey.KeyCachingManager;
import com.tordafen.keystores.keystore.privatekey.KeyEntry;
import com.tordafen.keystores.ui.combo.LPKeyStoresComboBox;
import com.tordafen.keystores.ui.table.LPKeyStoresTables;
import com.tordafen.pkcs11.module.LPModule;
import com.tordafen.pkcs11.session.login.PINProvider;

import java.awt.BorderLayout;
import java.io.File;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Shows the user's identities in the combo box and the table, and gets the private key of the
 * selected one. Arguments: p12=FILE:PASSWORD, token=MODULE_FILE, lp7=FOLDER, root=JKS:PASSWORD,
 * ca=JKS:PASSWORD (each may repeat); the OS store is always read.
 */
public final class KeyStoresExample {

	private KeyStoresExample() {
	}

	public static void main(String[] args) throws Exception {
		// Must run before the argument loop, because the lp7 branch looks the provider up by the
		// name "BC". Without it, Security.getProvider returns null there.
		Security.addProvider(new BouncyCastleProvider());
		// Both callbacks return null when the user cancels. The token label or the certificate
		// subject only shapes the prompt text.
		PINProvider pinProvider = label -> askPassword("PIN of the token " + label);
		IAskPasswordListener passwordListener = entry -> askPassword(
				"Password of " + entry.getCertificate().getSubjectX500Principal().getName());

		// This flag is the one LPKeyStoreTest switches with setKeyCaching. With it on, the tests
		// show that a key fetched once is handed out again without a second question.
		LPKeyStores keyStores = new LPKeyStores(new KeyCachingManager(true));
		LPTrustStores trustStores = new LPTrustStores();
		// Token modules are only collected while parsing and are joined into a single
		// Pkcs11KeyStore after the loop, so any number of token= arguments yields one store.
		List<LPModule> modules = new ArrayList<>();
		List<AbstractKeyStore> stores = new ArrayList<>();
		stores.add(new OSKeyStore());
		for (String arg : args) {
			// Splits at the first = only and, below, at the first colon only, so a password may
			// contain either character. For example, p12=a.p12:x:y gives the file a.p12 and the
			// password x:y. For token and lp7 the whole value is the path, and filePassword goes
			// unused.
			String[] kindValue = arg.split("=", 2);
			String[] filePassword = kindValue[1].split(":", 2);
			switch (kindValue[0]) {
			case "p12":
				// PKCS#12 files go straight into the bag and are not part of the stores list, so
				// they lend nothing to the trust stores.
				keyStores.addPkcs12KeyEntry(new File(filePassword[0]), filePassword[1].toCharArray(), null);
				break;
			case "token":
				modules.add(new LPModule(new File(kindValue[1])));
				break;
			case "lp7":
				stores.add(new LPKeyStore(new LP7KeyStoreManager(new File(kindValue[1])), Security.getProvider("BC"),
						pinProvider));
				break;
			// Any kind other than p12, token and lp7 lands here: root gives a ROOT trust store,
			// and every other word, ca included, gives an INTERMEDIATE one.
			default:
				trustStores.addKeyStore(new JKSKeyStore("root".equals(kindValue[0]) ? CertificateAuthorityType.ROOT
						: CertificateAuthorityType.INTERMEDIATE, new InputSource(new File(filePassword[0])),
						filePassword[1].toCharArray()));
			}
		}
		// Added even when no token= argument was given, in which case its module list is empty.
		stores.add(new Pkcs11KeyStore(modules, pinProvider));
		for (AbstractKeyStore store : stores) {
			// Each store lists identities in the bag and lends its CA certificates to the trust stores.
			keyStores.addKeyStore(store);
			trustStores.addKeyStore(store);
		}

		// Swing components must be built on the event dispatch thread; main returns right after
		// scheduling this.
		SwingUtilities.invokeLater(() -> show(keyStores, trustStores, passwordListener));
	}

	private static void show(LPKeyStores keyStores, LPTrustStores trustStores, IAskPasswordListener listener) {
		LPKeyStoresComboBox combo = new LPKeyStoresComboBox(keyStores, trustStores);
		LPKeyStoresTables table = new LPKeyStoresTables(keyStores, trustStores);
		JButton use = new JButton("Get the private key of the selected identity");
		use.addActionListener(event -> {
			try {
				// A selected table row wins; with no row selected, the combo's current entry is
				// used.
				KeyEntry entry = table.getSelectedRowCount() > 0 ? table.getSelectedKeyEntry()
						: combo.getSelectedKeyEntry();
				// No password is passed up front, so the listener asks for one when the entry
				// needs it. Any exception, such as a wrong or empty password, ends in the error
				// dialog below.
				PrivateKeyAndCertificates key = entry.getPrivateKeyAndCertificates(null, listener);
				JOptionPane.showMessageDialog(use, entry.getCertificate().getSubjectX500Principal().getName()
						+ "\nKey algorithm: " + key.getPrivateKey().getAlgorithm());
			} catch (Exception e) {
				JOptionPane.showMessageDialog(use, e.getClass().getSimpleName() + ": " + e.getMessage(),
						"Cannot get the private key", JOptionPane.ERROR_MESSAGE);
			}
		});
		JFrame frame = new JFrame("Digital identities");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.add(combo, BorderLayout.NORTH);
		frame.add(new JScrollPane(table), BorderLayout.CENTER);
		frame.add(use, BorderLayout.SOUTH);
		frame.setSize(700, 400);
		frame.setVisible(true);
		try {
			// Runs after setVisible, so the empty frame shows first. A loading failure only shows
			// a message and leaves the window open.
			combo.refreshKeyEntries();
			table.init();
		} catch (Exception e) {
			JOptionPane.showMessageDialog(frame, e.getMessage());
		}
	}

	/** A modal password dialog; null when the user cancels. */
	private static char[] askPassword(String prompt) {
		JPasswordField field = new JPasswordField(20);
		int answer = JOptionPane.showConfirmDialog(null, new Object[] {prompt, field}, prompt,
				JOptionPane.OK_CANCEL_OPTION);
		// Any answer other than OK, including closing the dialog, returns null, which the callers
		// treat as a cancel.
		return answer == JOptionPane.OK_OPTION ? field.getPassword() : null;
	}
}
