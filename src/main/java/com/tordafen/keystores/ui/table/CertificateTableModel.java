/*
 * A Swing table model whose rows are key entries, with the column count taken from the renderer's
 * usage and validity visibility flags. While no list is set, it shows a single row holding a
 * "loading" or "no certificate" message, chosen by the loading flag. Every column of a row returns
 * the whole KeyEntry, and the renderer decides what each column displays.
 */
package com.tordafen.keystores.ui.table;

import com.tordafen.keystores.i18n.MessageFactory;
import com.tordafen.keystores.keystore.privatekey.KeyEntry;

import java.util.List;

import javax.swing.table.AbstractTableModel;

public class CertificateTableModel extends AbstractTableModel
{
    /** SERIAL VERSION UID. */
    private static final long serialVersionUID = 1L;

    private DefaultCertificateTableCellRenderer renderer;

    /**
     * Fixed subject, usage and validity titles; getColumnName maps the visible column positions
     * onto them.
     */
    private String[] columns = {MessageFactory.create("table.column.subject.text"),
        MessageFactory.create("table.column.usage.text"),
        MessageFactory.create("table.column.validity.text")};

    private boolean loading;

    /** Certificate entries of the table. */
    private transient List<KeyEntry> keyEntries;

    public CertificateTableModel(DefaultCertificateTableCellRenderer renderer)
    {
        this.renderer = renderer;
        this.loading = false;
        // Starting with null gives the one-row message state and fires a data-changed event.
        this.setKeyEntries(null);
    }

    /**
     * Only changes which message the null-list row shows and fires no event. Call it before
     * setKeyEntries(null), which fires the event.
     */
    public void isLoading(boolean loading)
    {
        this.loading = loading;
    }

    /**
     * Set the key entries list.
     * 
     * @param keyEntries
     */
    public void setKeyEntries(List<KeyEntry> keyEntries)
    {
        this.keyEntries = keyEntries;
        // Notify the table of data change
        this.fireTableDataChanged();
    }

    @Override
    public int getRowCount()
    {
        if (keyEntries == null)
        {
            // A null list gives one message row, while an empty list gives zero rows.
            return 1;
        }
        return keyEntries.size();
    }

    @Override
    public int getColumnCount()
    {
        // The subject column is always present. For example, usage hidden and validity visible
        // gives 2 columns.
        int index = 1;
        if (renderer.isKeyUsageColumnVisible())
        {
            index += 1;
        }
        if (renderer.isValidityColumnVisible())
        {
            index += 1;
        }
        return index;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex)
    {
        if (keyEntries == null)
        {
            if (loading)
            {
                return MessageFactory.create("loading.certificates.text");
            }
            return MessageFactory.create("no.certificate.text");
        }
        // The same entry is returned for every column of its row.
        return keyEntries.get(rowIndex);
    }

    @Override
    public Class<?> getColumnClass(int columnIndex)
    {
        return String.class;
    }

    @Override
    public String getColumnName(int columnIndex)
    {
        switch (columnIndex)
        {
            case 0:
                return columns[0];
            // Position 1 shows usage when usage is visible; otherwise validity shifts into it.
            case 1:
                if (renderer.isKeyUsageColumnVisible())
                {
                    return columns[1];
                }
                else if (renderer.isValidityColumnVisible())
                {
                    return columns[2];
                }
                else
                {
                    return "";
                }
            // Position 2 exists only when both optional columns are visible, so it is always
            // validity.
            case 2:
                if (renderer.isValidityColumnVisible())
                {
                    return columns[2];
                }
                else
                {
                    return "";
                }
            default:
                return "";
        }
    }
}
