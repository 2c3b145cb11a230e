package com.tordafen.keystores.ui.combo;

import com.tordafen.commons.cert.DNTools;
import com.tordafen.commons.cert.util.X509NameUtils;
import com.tordafen.commons.utils.ValidationUtils;
import com.tordafen.keystores.i18n.MessageFactory;
import com.tordafen.keystores.keystore.privatekey.KeyEntry;
import com.tordafen.keystores.ui.KeySourceUtils;
import com.tordafen.keystores.ui.TokenIcons;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.security.cert.X509Certificate;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

/**
 * The DefaultCertificateComboRenderer manage the representation of KeyEntry in
 * combo and provide support for three column visualization(Subject DN,Key usage,
 * Validity).
 */
public class DefaultCertificateComboRenderer extends JPanel implements ListCellRenderer<KeyEntryItem> {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 1L;

	/** The Constant DEFAULT_CERTIFICATES_SUBJECT_DN_FORMAT. */
	private static final String DEFAULT_CERTIFICATES_SUBJECT_DN_FORMAT = "CN,SOURCE";

	/** Tag used for set new line in html */
	private static final String HTML_NEW_LINE = "<br/>";

	/** The columns of the renderer. */
	private int columnCount;

	/** The components that compose the renderer. */
	private JComponent[] components;

	/** Indicates if validity column must be visible */
	private boolean isValidityColumnVisible = true;

	/** Indicates if key usage column must be visible */
	private boolean isKeyUsageColumnVisible = true;

	/** The Subject DN format of the certificate */
	private String certificatesSubjectDNFormat = DEFAULT_CERTIFICATES_SUBJECT_DN_FORMAT;

	/** The enabled incomplete certificate path */
	private boolean enabledIncompleteCertificatePath = false;

	/** The font. */
	private Font textFont;

	/** The text color. */
	private Color textForeground;

	/**
	 * Initialize the renderer.
	 */
	public void init() {
		// Call this after the visibility, font and colour setters and before the first render.
		// Columns are built once from those values, and components is null until then.
		initComponents();
	}

	/**
	 * Exposes the validity column.
	 * 
	 * @param isValidityColumnVisible the new validity column visible
	 */
	public void setValidityColumnVisible(boolean isValidityColumnVisible) {
		this.isValidityColumnVisible = isValidityColumnVisible;
	}

	/**
	 * Exposes the key usage column.
	 * 
	 * @param isKeyUsageColumnVisible the new key usage column visible
	 */
	public void setKeyUsageColumnVisible(boolean isKeyUsageColumnVisible) {
		this.isKeyUsageColumnVisible = isKeyUsageColumnVisible;
	}

	/**
	 * Sets the certificates subject DN format.
	 *
	 * @param certificatesSubjectDNFormat the new certificates subject DN format
	 */
	public void setCertificatesSubjectDNFormat(final String certificatesSubjectDNFormat) {
		this.certificatesSubjectDNFormat = certificatesSubjectDNFormat;
	}

	/**
	 * Sets the enabled incomplete certificate path.
	 *
	 * @param enabledIncompleteCertificatePath the new enabled incomplete
	 *                                         certificate path
	 */
	public void setEnabledIncompleteCertificatePath(final boolean enabledIncompleteCertificatePath) {
		this.enabledIncompleteCertificatePath = enabledIncompleteCertificatePath;
	}

	/**
	 * Sets the text font.
	 *
	 * @param textFont the new text font
	 */
	public void setTextFont(final Font textFont) {
		this.textFont = textFont;
	}

	/**
	 * Sets the text foreground.
	 *
	 * @param textForeground the new foreground
	 */
	public void setTextForeground(final Color textForeground) {
		this.textForeground = textForeground;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * Renders the KeyEntryItem.
	 * 
	 */
	@Override
	public Component getListCellRendererComponent(final JList<? extends KeyEntryItem> list,
			final KeyEntryItem keyEntryItem, final int index, final boolean isSelected, final boolean cellHasFocus) {

		// Colours are reset on every call because the same panel draws every row. Later steps may
		// then override them per entry with grey or red.
		setBackground(list, index, isSelected);

		// A null item gets a bare JLabel, not this panel.
		if (keyEntryItem == null) {
			return new JLabel();
		}

		if (keyEntryItem.isKeyEntry()) {
			createKeyEntryComponent(keyEntryItem.getKeyEntry());
		} else {

			// Message rows put their text in the first column and blank the others. Otherwise the
			// content of the previously rendered entry would stay visible.
			int col = 0;
			((JLabel) components[col++]).setText(keyEntryItem.getMessage());

			if (isKeyUsageColumnVisible) {
				((JPanel) components[col++]).removeAll();
			}

			if (isValidityColumnVisible) {
				((JLabel) components[col]).setText("");
			}

		}
		return this;
	}

	/**
	 * Initialize the renderer columns.
	 */
	private void initComponents() {

		// One DN column plus one per visible optional column. For example, both visible gives 3.
		// setBackground loops over exactly this many.
		columnCount = 1;

		if (isKeyUsageColumnVisible) {
			columnCount += 1;
		}

		if (isValidityColumnVisible) {
			columnCount += 1;
		}

		components = new JComponent[columnCount];
		components[0] = new JLabel();

		if (textFont != null) {
			components[0].setFont(textFont);
		}

		if (textForeground != null) {
			components[0].setForeground(textForeground);
		}

		if (columnCount > 1) {
			// The DN column takes all extra width (weightx 1.0, horizontal fill). The other
			// columns keep their 75x25 preferred size.
			setLayout(new GridBagLayout());

			GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.LINE_START,
					GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);

			components[0].setPreferredSize(new Dimension(75, 25));
			components[0].setOpaque(false);
			add(components[0], gbc);

			int index = 1;
			if (isKeyUsageColumnVisible) {
				components[index] = new JPanel();
				// The key usage column is always index 1 when visible, so components[1] is the
				// same panel as components[index].
				components[index].setLayout(new BoxLayout(components[1], BoxLayout.X_AXIS));
				components[index].setOpaque(false);
				components[index].setPreferredSize(new Dimension(75, 25));
				gbc.gridx = index;
				gbc.weightx = 0;
				gbc.fill = GridBagConstraints.NONE;
				add(components[index], gbc);

				index++;
			}

			if (isValidityColumnVisible) {
				components[index] = new JLabel();

				if (textFont != null) {
					components[index].setFont(textFont);
				}

				if (textForeground != null) {
					components[index].setForeground(textForeground);
				}

				components[index].setOpaque(false);
				components[index].setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
				components[index].setPreferredSize(new Dimension(75, 25));
				gbc.gridx = index;
				gbc.weightx = 0;
				gbc.fill = GridBagConstraints.NONE;
				add(components[index], gbc);

			}

		} else {
			// With a single column, BorderLayout's centre lets the DN label fill the whole cell.
			setLayout(new BorderLayout());
			components[0].setOpaque(false);

			add(components[0]);



		}

		setOpaque(true);
	}


	/**
	 * Creates the key entry component.
	 *
	 * @param keyEntry the key entry
	 */
	private void createKeyEntryComponent(final KeyEntry keyEntry) {

		// source is empty unless the DN format contains "source". It is appended to the DN without
		// a separator.
		final String source = KeySourceUtils.getKeyEntrySourceName(keyEntry, certificatesSubjectDNFormat);
		final X509Certificate certificate = keyEntry.getCertificate();

		int columnIndex = 0;

		((JLabel) components[columnIndex])
				.setText(DNTools.getFormattedSubjectDN(certificate, certificatesSubjectDNFormat) + source);

		// Entries without a trust anchor are greyed unless incomplete paths are enabled. Because
		// this runs after setBackground, grey overrides the selection foreground.
		if (!keyEntry.haveTrustAnchor() && enabledIncompleteCertificatePath == false) {
			((JLabel) components[columnIndex]).setForeground(Color.GRAY);
		}

		columnIndex++;

		if (isKeyUsageColumnVisible) {
			customizeKeyUsageColumn(certificate, columnIndex);
			columnIndex++;
		}

		// The pattern comes from the message bundle. One formatter serves both the validity column
		// and the tooltip.
		final SimpleDateFormat dateFormat = new SimpleDateFormat(MessageFactory.create("validity.format"));

		if (isValidityColumnVisible) {
			customizeValidityColumn(certificate, dateFormat, columnIndex);
		}

		setToolTipText(createTooltipText(source, certificate, dateFormat));
	}

	/**
	 * Sets the key usage icons.
	 * 
	 * @param certificate the certificate
	 * @param columnIndex the column index
	 */
	private void customizeKeyUsageColumn(final X509Certificate certificate, final int columnIndex) {

		final JPanel columnPanel = (JPanel) components[columnIndex];
		// The panel is reused for every row, so icons from the previous row must be removed.
		columnPanel.removeAll();

		// A null result means the certificate has no key usage extension, and the column stays
		// empty. Icons are added in the order sign, auth, enc.
		final boolean[] keyUsage = certificate.getKeyUsage();
		if (keyUsage != null) {

			// nonRepudiation
			if (keyUsage[1]) {
				columnPanel.add(createKeyUsageLabel(TokenIcons.signUsage));
			}

			// digitalSignature
			if (keyUsage[0]) {
				columnPanel.add(createKeyUsageLabel(TokenIcons.authUsage));
			}

			// keyEncipherment, dataEncipherment or encipherOnly
			if (keyUsage[2] || keyUsage[3] || keyUsage[7]) {
				columnPanel.add(createKeyUsageLabel(TokenIcons.encUsage));
			}

		}
	}

	/**
	 * Create the label for key usage.
	 *
	 * @param icon the icon
	 * @return the j label
	 */
	private JLabel createKeyUsageLabel(final Icon icon) {
		final JLabel label = new JLabel(icon);
		label.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
		return label;
	}

	/**
	 * Sets the validity column text.
	 * 
	 * @param certificate the certificate
	 * @param dateFormat the date format
	 * @param columnIndex the column index
	 */
	private void customizeValidityColumn(final X509Certificate certificate, final SimpleDateFormat dateFormat,
			final int columnIndex) {

		final Date notAfter = certificate.getNotAfter();
		final JLabel labelColumn = (JLabel) components[columnIndex];
		labelColumn.setText(dateFormat.format(notAfter) + " ");

		// Expired certificates show in red. Otherwise the DN label's current colour is copied,
		// whether selection, list or grey, so red from an earlier row does not linger.
		if (notAfter.before(new Date())) {
			labelColumn.setForeground(Color.RED);
		} else {
			labelColumn.setForeground(((JLabel) components[0]).getForeground());
		}

	}

	/**
	 * Creates the tooltip text.
	 *
	 * @param source the source
	 * @param certificate the certificate
	 * @param formatter the formatter
	 * @return the tooltip text
	 */
	private String createTooltipText(final String source, final X509Certificate certificate, final Format formatter) {
		final StringBuilder tooltip = new StringBuilder();
		tooltip.append("<html>");

		// The source line is added only when a source is shown in the DN column.
		if (ValidationUtils.isStringNotNullAndNotEmpty(source)) {
			tooltip.append(MessageFactory.create("source.tooltip.text", source));
			tooltip.append(HTML_NEW_LINE);
		}

		tooltip.append(MessageFactory.create("issuer.tooltip.text", X509NameUtils.formatIssuerDN(certificate)));
		tooltip.append(HTML_NEW_LINE);
		tooltip.append(MessageFactory.create("issued.to.tooltip.text", X509NameUtils.formatSubjectDN(certificate)));
		tooltip.append(HTML_NEW_LINE);
		tooltip
				.append(MessageFactory.create("notbefore.tooltip.text", formatter.format(certificate.getNotBefore())));
		tooltip.append(HTML_NEW_LINE);
		tooltip.append(MessageFactory.create("notafter.tooltip.text", formatter.format(certificate.getNotAfter())));
		tooltip.append(HTML_NEW_LINE);

		tooltip.append("</html>");

		return tooltip.toString();
	}

	/**
	 * Sets the component background.
	 *
	 * @param list the list
	 * @param index the index
	 * @param isSelected the is selected
	 */
	private void setBackground(final JList<?> list, final int index, final boolean isSelected) {
		setOpaque(true);
		// The combo's display area never takes the selection colours, even when selected.
		if (index != -1 && isSelected) {
			setBackground(list.getSelectionBackground());
			for (int i = 0; i < columnCount; i++) {
				components[i].setForeground(list.getSelectionForeground());
			}
		} else {
			setBackground(list.getBackground());
			for (int i = 0; i < columnCount; i++) {
				components[i].setForeground(list.getForeground());
			}

			// index -1 is the combo's own display area
			if (index == -1) {
				// Non-opaque lets the combo's own background show through.
				setOpaque(false);
			}
		}
	}
}
