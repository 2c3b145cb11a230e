/*
 * Tests the combo and table renderers on three identities loaded once from PKCS#12 files. Alice
 * signs and chains to the trusted root, Old has only key encipherment and is expired, and Stray
 * chains to a root outside the bag. The helpers build a combo row or table cell for a CN and read
 * back its labels, icons, colours and tooltips. The tests cover the name and source text, usage
 * icons, validity date and colour, greying of untrusted entries, placeholder rows, and how columns
 * shift when the usage column is hidden.
 */
package com.tordafen.keystores.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.tordafen.keystores.LPKeyStores;
import com.tordafen.keystores.TestPki;
import com.tordafen.keystores.TestPki.Identity;
import com.tordafen.keystores.keystore.privatekey.KeyCachingManager;
import com.tordafen.keystores.keystore.privatekey.KeyEntry;
import com.tordafen.keystores.ui.combo.DefaultCertificateComboRenderer;
import com.tordafen.keystores.ui.combo.KeyEntryItem;
import com.tordafen.keystores.ui.combo.KeyEntryItemFactory;
import com.tordafen.keystores.ui.table.DefaultCertificateTableCellRenderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RenderersTest {
	@TempDir
	static File dir;
	/** By CN: Alice (signs, trusted), Old (enciphers, expired) and Stray (no key usage, unknown root). */
	static Map<String, KeyEntry> entries = new HashMap<>();
	/**
	 * Supplies the default foreground that normal rows are expected to use; rows are always
	 * rendered at index 0, unselected.
	 */
	static JList<KeyEntryItem> list = new JList<>();

	@BeforeAll
	static void load() throws Exception {
		Identity root = TestPki.root("Root");
		Identity[] identities = {TestPki.user("CN=Alice,O=Tordafen", root),
				TestPki.issue("CN=Old", root, false, KeyUsage.keyEncipherment, -1),
				TestPki.issue("CN=Stray", TestPki.root("Other Root"), false, -1, 365)};
		LPKeyStores bag = new LPKeyStores(new KeyCachingManager(false));
		// Only this root is a trust anchor, so Stray, issued by another root, has no complete
		// path.
		bag.addTrustAnchor(root.anchor());
		for (Identity identity : identities) {
			bag.addPkcs12KeyEntry(TestPki.pkcs12(new File(dir, entries.size() + ".p12"), identity, "pw"), "pw".toCharArray(), null);
		}
		for (KeyEntry entry : bag.getKeyEntries(false)) {
			// Keeps just the CN value as the key; for example "O=Tordafen,CN=Alice" matches with
			// group "Alice".
			entries.put(entry.getCertificate().getSubjectX500Principal().getName().replaceAll(".*CN=([^,]+).*", "$1"), entry);
		}
	}

	/**
	 * Validity is shown as the not-after day in dd/MM/yyyy followed by a space; the tooltip shows
	 * it without the space.
	 */
	static String date(String cn) {
		return day(entries.get(cn).getCertificate().getNotAfter()) + " ";
	}

	static String day(Date date) {
		return new SimpleDateFormat("dd/MM/yyyy").format(date);
	}

	static Container combo(DefaultCertificateComboRenderer renderer, String cn) {
		// A null CN renders the "No certificate" placeholder item.
		KeyEntryItem item = cn == null ? KeyEntryItemFactory.createNoCertificate() : KeyEntryItemFactory.createFromKeyEntry(entries.get(cn));
		return (Container) renderer.getListCellRendererComponent(list, item, 0, false, false);
	}

	static List<Icon> usages(Container row) {
		List<Icon> icons = new ArrayList<>();
		// Component 1 of a combo row holds one label per key usage, and each label carries that
		// usage's icon.
		for (Component label : ((Container) row.getComponent(1)).getComponents()) {
			icons.add(((JLabel) label).getIcon());
		}
		return icons;
	}

	@Test
	void comboRendererShowsNameSourceUsagesValidityAndTooltip() {
		DefaultCertificateComboRenderer renderer = new DefaultCertificateComboRenderer();
		renderer.init();
		Container row = combo(renderer, "Alice");

		// A combo row holds three components: name, usage icons, validity.
		JLabel name = (JLabel) row.getComponent(0);
		assertEquals("Alice - PKCS#12", name.getText());
		assertEquals(list.getForeground(), name.getForeground());
		assertEquals(List.of(TokenIcons.signUsage, TokenIcons.authUsage), usages(row));
		assertEquals(date("Alice"), ((JLabel) row.getComponent(2)).getText());
		assertEquals(list.getForeground(), row.getComponent(2).getForeground());
		assertEquals("<html>Source: PKCS#12<br/>Issuer: CN=Root<br/>Issued to: O=Tordafen,CN=Alice<br/>Valid from: "
				+ day(entries.get("Alice").getCertificate().getNotBefore()) + "<br/>Valid until: " + date("Alice").trim()
				+ "<br/></html>", ((DefaultCertificateComboRenderer) row).getToolTipText());
	}

	@Test
	void comboRendererGreysUntrustedShowsExpiredInRedAndClearsMessageRows() {
		DefaultCertificateComboRenderer renderer = new DefaultCertificateComboRenderer();
		renderer.init();
		Container row = combo(renderer, "Stray");
		// Stray's incomplete path greys both the name and the validity. Allowing incomplete paths
		// brings back the normal foreground.
		assertEquals(Color.GRAY, row.getComponent(0).getForeground());
		assertEquals(Color.GRAY, row.getComponent(2).getForeground());
		assertEquals(List.of(), usages(row));
		renderer.setEnabledIncompleteCertificatePath(true);
		assertEquals(list.getForeground(), combo(renderer, "Stray").getComponent(0).getForeground());

		row = combo(renderer, "Old");
		// Old's expired validity is red, and its only usage gives a single encipherment icon.
		assertEquals(Color.RED, row.getComponent(2).getForeground());
		assertEquals(List.of(TokenIcons.encUsage), usages(row));

		// The placeholder puts its message in the name label, with no icons and blank validity
		// text.
		row = combo(renderer, null);
		assertEquals("No certificate", ((JLabel) row.getComponent(0)).getText());
		assertEquals(List.of(), usages(row));
		assertEquals("", ((JLabel) row.getComponent(2)).getText());

		// Without the usage column, validity is the second column; without SOURCE, no source label.
		renderer = new DefaultCertificateComboRenderer();
		renderer.setKeyUsageColumnVisible(false);
		renderer.setCertificatesSubjectDNFormat("CN,O");
		renderer.init();
		row = combo(renderer, "Alice");
		assertEquals(2, row.getComponentCount());
		assertEquals("Alice - Tordafen", ((JLabel) row.getComponent(0)).getText());
		assertEquals(date("Alice"), ((JLabel) row.getComponent(1)).getText());
		assertFalse(((DefaultCertificateComboRenderer) row).getToolTipText().contains("Source:"));
	}

	static JLabel table(DefaultCertificateTableCellRenderer renderer, Object value, int column) {
		// A fresh JTable for every cell, always at row 0 and unselected.
		return (JLabel) renderer.getTableCellRendererComponent(new JTable(), value, false, false, 0, column);
	}

	@Test
	void tableRendererShowsNameSourceUsagesValidityAndTooltip() {
		DefaultCertificateTableCellRenderer renderer = new DefaultCertificateTableCellRenderer();
		KeyEntry alice = entries.get("Alice");

		// Column 0 shows name and source in black with no icon. Its tooltip lists source, name and
		// issuer.
		JLabel cell = table(renderer, alice, 0);
		assertEquals("Alice - PKCS#12", cell.getText());
		assertEquals(Color.BLACK, cell.getForeground());
		assertNull(cell.getIcon());
		assertEquals("<html>Source: PKCS#12<br/>Alice - <br/>Issuer: CN=Root</html>", cell.getToolTipText());
		// Column 1 is an icon with no text, 32 wide for Alice; Old's single-usage icon is 16 wide.
		cell = table(renderer, alice, 1);
		assertEquals("", cell.getText());
		assertEquals(32, cell.getIcon().getIconWidth());
		cell = table(renderer, alice, 2);
		assertEquals(date("Alice"), cell.getText());
		assertNull(cell.getIcon());
		assertEquals(Color.BLACK, cell.getForeground());
	}

	@Test
	void tableRendererGreysUntrustedShowsExpiredInRedAndPlaceholders() {
		DefaultCertificateTableCellRenderer renderer = new DefaultCertificateTableCellRenderer();
		assertEquals(Color.GRAY, table(renderer, entries.get("Stray"), 0).getForeground());
		assertEquals(Color.GRAY, table(renderer, entries.get("Stray"), 2).getForeground());
		// Stray has no key usage, so its usage cell has no icon.
		assertNull(table(renderer, entries.get("Stray"), 1).getIcon());
		assertEquals(16, table(renderer, entries.get("Old"), 1).getIcon().getIconWidth());
		assertEquals(Color.RED, table(renderer, entries.get("Old"), 2).getForeground());
		// A plain string is a message row: its text goes in column 0 and column 2 stays blank.
		assertEquals("No certificate", table(renderer, "No certificate", 0).getText());
		assertEquals("", table(renderer, "No certificate", 2).getText());
		// A message row after a usage cell keeps neither its icon nor its tooltip.
		table(renderer, entries.get("Old"), 1);
		JLabel message = table(renderer, "No certificate", 1);
		assertNull(message.getIcon());
		assertNull(message.getToolTipText());
		// Allowing incomplete paths turns Stray's name back to black.
		renderer.setEnabledIncompleteCertificatePath(true);
		assertEquals(Color.BLACK, table(renderer, entries.get("Stray"), 0).getForeground());

		// Without the usage column, validity moves to column 1.
		renderer.setKeyUsageColumnVisible(false);
		// Old's expiry date keeps its red colour in its new column, and the cell has no icon.
		JLabel cell = table(renderer, entries.get("Old"), 1);
		assertEquals(date("Old"), cell.getText());
		assertEquals(Color.RED, cell.getForeground());
		assertNull(cell.getIcon());
	}
}
