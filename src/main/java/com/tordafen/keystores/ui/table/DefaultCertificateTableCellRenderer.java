/*
 * Renders cells of the certificate table. Message strings appear only in column 0. KeyEntry values
 * get an HTML tooltip with source, subject and issuer, plus column-specific content: the formatted
 * subject with source in column 0, a key-usage icon strip or expiry date in column 1, and the
 * expiry date in column 2. The same visibility flags are read by CertificateTableModel, so column
 * 1 holds usage when usage is visible and validity otherwise. Expired dates turn red, and entries
 * without a trust anchor turn gray unless incomplete paths are enabled.
 */
package com.tordafen.keystores.ui.table;

import com.tordafen.commons.cert.DNTools;
import com.tordafen.commons.utils.ValidationUtils;
import com.tordafen.keystores.i18n.MessageFactory;
import com.tordafen.keystores.keystore.privatekey.KeyEntry;
import com.tordafen.keystores.ui.KeySourceUtils;
import com.tordafen.keystores.ui.TokenIcons;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.security.cert.X509Certificate;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class DefaultCertificateTableCellRenderer extends DefaultTableCellRenderer
{
    /** SERIAL VERSION UID. */
    private static final long serialVersionUID = 1L;

    /**
     * Default format string passed to DNTools and KeySourceUtils for the subject text and the
     * source name.
     */
    private static final String DEFAULT_CERTIFICATES_SUBJECT_DN_FORMAT = "CN,SOURCE";

    private boolean isValidityColumnVisible = true;

    private boolean isKeyUsageColumnVisible = true;

    private String certificatesSubjectDNFormat;

    /**
     * When false, entries with no trust anchor are drawn in gray.
     */
    private boolean enabledIncompleteCertificatePath;

    /**
     * Constructor with the default subject DN format.
     */
    public DefaultCertificateTableCellRenderer()
    {
        this.certificatesSubjectDNFormat = DEFAULT_CERTIFICATES_SUBJECT_DN_FORMAT;
        this.enabledIncompleteCertificatePath = false;
    }

    /**
     * Set validity column visible.
     * 
     * @param isValidityColumnVisible
     */
    public void setValidityColumnVisible(boolean isValidityColumnVisible)
    {
        this.isValidityColumnVisible = isValidityColumnVisible;
    }

    /**
     * Set key usage column visible.
     * 
     * @param isKeyUsageColumnVisible
     */
    public void setKeyUsageColumnVisible(boolean isKeyUsageColumnVisible)
    {
        this.isKeyUsageColumnVisible = isKeyUsageColumnVisible;
    }

    /**
     * Set the format of Subject DN for Certificates.
     * 
     * @param certificatesSubjectDNFormat
     */
    public void setCertificatesSubjectDNFormat(String certificatesSubjectDNFormat)
    {
        this.certificatesSubjectDNFormat = certificatesSubjectDNFormat;
    }

    /**
     * @param enabledIncompleteCertificatePath the enabledIncompleteCertificatePath
     *            to set
     */
    public void setEnabledIncompleteCertificatePath(boolean enabledIncompleteCertificatePath)
    {
        this.enabledIncompleteCertificatePath = enabledIncompleteCertificatePath;
    }

    /**
     * @return the isValidityColumnVisible
     */
    public boolean isValidityColumnVisible()
    {
        return isValidityColumnVisible;
    }

    /**
     * @return the isKeyUsageColumnVisible
     */
    public boolean isKeyUsageColumnVisible()
    {
        return isKeyUsageColumnVisible;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column)
    {
        // The superclass sets the text, colours and border for the selection and focus state; the
        // code below then overrides parts of that.
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        // A null value keeps whatever state the superclass set.
        if (value != null)
        {
            // "No certificate"
            if (value instanceof String)
            {
                // A message row has no usage icon or tooltip of its own.
                this.setIcon(null);
                this.setToolTipText(null);
                // In all case
                if (column == 0)
                {
                    // The message appears only in the first column, so a message row reads as one
                    // line.
                    this.setText(value.toString());
                }
                else
                {
                    this.setText("");
                }
                return this;
            }
            else if (value instanceof KeyEntry)
            {
                return this.createKeyEntryComponent((KeyEntry) value, column);
            }
            else
            {
                if (column == 0)
                {
                    // The superclass has already set the text from the value in every column; this
                    // only repeats it for column 0.
                    this.setText(value.toString());
                }
                return this;
            }
        }
        else
        {
            // No value
            return this;
        }
    }

    /**
     * Create the cell from a keyentry.
     * 
     * @param keyEntry
     * @param column
     * @return
     */
    private Component createKeyEntryComponent(KeyEntry keyEntry, int column)
    {
        // The foreground is reset on each key-entry cell, so red or gray set for an earlier cell
        // does not carry over to this one.
        this.setForeground(Color.BLACK);
        // Computed once and used both in the tooltip and in the column 0 text.
        final String source = KeySourceUtils.getKeyEntrySourceName(keyEntry, certificatesSubjectDNFormat);
        // Create tooltip text
        this.setToolTipText(this.createTooltipText(keyEntry.getCertificate(), source));

        if (column == 0)
        {
            // name
            this.customizeColumnZero(keyEntry, source);
        }
        else if (column == 1)
        {
            // Column usage or validity
            this.customizeColumnOne(keyEntry);
        }
        else if (column == 2)
        {
            // Column 2 is always the validity
            // So if isValidityColumnVisible is not set to true, we don't
            // display the column
            if (this.isValidityColumnVisible)
            {
                // Validity
                this.customizeColumnTwo(keyEntry);
            }
        }
        // Any other column index only gets the foreground and tooltip set above.
        return this;
    }

    /**
     * Create the tooltip text.
     * 
     * @param certificate
     * @param source
     * @return
     */
    private String createTooltipText(X509Certificate certificate, String source)
    {
        StringBuilder tooltip = new StringBuilder();
        tooltip.append("<html>");
        // The source line is added only when the source is non-null and non-empty.
        if (ValidationUtils.isStringNotNullAndNotEmpty(source))
        {
            tooltip.append(MessageFactory.create("source.tooltip.text", source));
            tooltip.append("<br/>");
        }
        tooltip.append(DNTools.getFormattedSubjectDN(certificate, certificatesSubjectDNFormat));
        tooltip.append("<br/>");
        tooltip.append(MessageFactory.create("issuer.tooltip.text",
                                             certificate.getIssuerX500Principal().getName()));
        tooltip.append("</html>");
        return tooltip.toString();
    }

    /**
     * Customize column 0.
     * 
     * @param keyEntry
     */
    private void customizeColumnZero(KeyEntry keyEntry, String source)
    {
        // The source is appended straight after the formatted subject, with no separator added
        // here.
        this.setText(DNTools.getFormattedSubjectDN(keyEntry.getCertificate(), certificatesSubjectDNFormat)
            + source);
        // Clears a usage icon left over from a column 1 cell.
        this.setIcon(null);
        if (!keyEntry.haveTrustAnchor() && !this.enabledIncompleteCertificatePath)
        {
            this.setForeground(Color.GRAY);
        }
    }

    /**
     * Customize column 1.
     * 
     * @param keyEntry
     */
    private void customizeColumnOne(KeyEntry keyEntry)
    {
        X509Certificate certificate = keyEntry.getCertificate();
        // Mirrors the model's layout: column 1 is usage when usage is visible, otherwise validity.
        if (isKeyUsageColumnVisible)
        {
            // Usage
            this.setText("");
            // createKeyUsageIcon returns null when there is no key-usage extension or no
            // recognised bit, which leaves the cell empty.
            this.setIcon(DefaultCertificateTableCellRenderer.createKeyUsageIcon(certificate));
        }
        else if (isValidityColumnVisible)
        {
            this.setIcon(null);

            // Validity
            final Date notAfter = certificate.getNotAfter();
            if (notAfter != null)
            {
                // The date pattern comes from the message bundle, and a new formatter is built for
                // each cell.
                final Format formatter = new SimpleDateFormat(MessageFactory.create("validity.format"));
                this.setText(formatter.format(notAfter) + " ");

                // Red for an expired date takes priority over gray. For example, a date before now
                // is red even when the entry has no trust anchor.
                if (notAfter.before(new Date()))
                {
                    this.setForeground(Color.RED);
                }
                else if (!keyEntry.haveTrustAnchor() && !this.enabledIncompleteCertificatePath)
                {
                    this.setForeground(Color.GRAY);
                }
            }
        }
    }

    /**
     * Customize column 2.
     * 
     * @param keyEntry
     */
    private void customizeColumnTwo(KeyEntry keyEntry)
    {
        this.setIcon(null);
        X509Certificate certificate = keyEntry.getCertificate();
        // Validity
        final Date notAfter = certificate.getNotAfter();
        if (notAfter != null)
        {
            // Same date format and colour rules as the validity branch of customizeColumnOne.
            final Format formatter = new SimpleDateFormat(MessageFactory.create("validity.format"));
            this.setText(formatter.format(notAfter) + " ");

            if (notAfter.before(new Date()))
            {
                this.setForeground(Color.RED);
            }
            else if (!keyEntry.haveTrustAnchor() && !this.enabledIncompleteCertificatePath)
            {
                this.setForeground(Color.GRAY);
            }
        }
    }

    /**
     * Create icon for usage.
     * 
     * @param certificate
     * @return
     */
    public static Icon createKeyUsageIcon(X509Certificate certificate)
    {
        Icon icon = null;
        // getKeyUsage returns null when the certificate has no key-usage extension. Bits 0, 1 and
        // 2 are the X.509 digitalSignature, nonRepudiation and keyEncipherment flags.
        final boolean[] keyUsages = certificate.getKeyUsage();
        if (keyUsages == null)
        {
            return null;
        }

        final List<Icon> icons = new ArrayList<>();
        if (keyUsages[0])
        {
            icons.add(TokenIcons.authUsage);
        }
        if (keyUsages[1])
        {
            icons.add(TokenIcons.signUsage);
        }
        if (keyUsages[2])
        {
            icons.add(TokenIcons.encUsage);
        }

        if (!icons.isEmpty())
        {
            // Each icon gets a 16-pixel slot. For example, bits 0 and 2 give a 32x16 image with
            // the auth icon at x=0 and the encryption icon at x=16.
            final int width = icons.size() * 16;
            final int height = 16;
            final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB_PRE);
            int xStart = 0;
            final Graphics graphics = image.getGraphics();
            for (Icon iconToDraw : icons)
            {
                // An icon that is not an ImageIcon still takes up its slot but is not drawn.
                if (iconToDraw instanceof ImageIcon)
                {
                    final ImageIcon imageIcon = (ImageIcon) iconToDraw;
                    graphics.drawImage(imageIcon.getImage(), xStart, 0, null);
                }
                xStart += 16;
            }
            // Releases the graphics context once all icons are drawn.
            graphics.dispose();
            icon = new ImageIcon(image);
        }
        // Null when none of the three bits is set.
        return icon;
    }
}
