package app.pdf;

import java.util.Iterator;
import java.util.List;

import text.CoreUtils;

/**
 * The Class PdfStrategyRow.
 */
public class PdfStrategyRow {
    /**
     * The Class PdfStrategyCell.
     */
    public static class PdfStrategyCell {
        /** The m_column. */
        public final PdfColumnId m_column;

        /** The m_colspan. */
        public final int m_colspan;

        /** The m_value. */
        public final String m_value;

        /**
         * Instantiates a new PDF strategy cell.
         * 
         * @param column the column
         * @param value the value
         */
        public PdfStrategyCell(final PdfColumnId column, final String value) {
            // A cell created without a colspan spans exactly one column.
            this(column, value, 1);
        }

        /**
         * Instantiates a new PDF strategy cell.
         * 
         * @param column the column
         * @param value the value
         * @param colspan the colspan
         */
        public PdfStrategyCell(final PdfColumnId column, final String value, final int colspan) {
            m_column = column;
            m_value = value;
            m_colspan = colspan;
        }

        /**
         * Gets the value.
         * 
         * @return the value
         */
        public String getValue() {
            return m_value;
        }

        /**
         * Gets the column.
         * 
         * @return the column
         */
        public PdfColumnId getColumn() {
            return m_column;
        }

        /**
         * To string.
         * 
         * @return the string
         */
        @Override
        public String toString() {
            return m_column + ":" + m_value + (m_colspan > 1 ? " " + "s:" + m_colspan : ""); //$NON-NLS-1$
        }
    }

   /**
    * A row whose id equals "-1" is the header row that defines the column order.
    */
   public static String headerId = "-1"; //$NON-NLS-1$

    /** The m_id. */
    public final String m_id;

    /** The m_data. */
    public final List m_data;

    /**
     * Instantiates a new PDF strategy row.
     * 
     * @param id
     *            id
     * @param data
     *            data
     */
    public PdfStrategyRow(final String id, final List data) {
        m_id = id;
        m_data = data;
    }

    /**
     * Checks if is header id.
     * 
     * @param id
     *            id
     * @return true, if is header id
     */
    public static boolean isHeaderId(final String id) {
        return CoreUtils.stringsEqual(headerId, id);
    }

    /**
     * Gets the cell value.
     * 
     * @param columnId
     *            the column id
     * @return the cell value
     */
    public String getCellValue(final PdfColumnId columnId) {
        for (Iterator it = m_data.iterator(); it.hasNext();) {
            final PdfStrategyCell c = (PdfStrategyCell) it.next();
            // Columns are compared by identity, which works because PdfColumnId.forKey hands out
            // the registered instances. The first match wins and null means not found.
            if (c.getColumn() == columnId) {
                return c.getValue();
            }
        }
        return null;
    }

    /**
     * Gets the id.
     * 
     * @return the id
     */
    public String getId() {
        return m_id;
    }

    /**
     * Gets the data.
     * 
     * @return the data
     */
    public List getData() {
        return m_data;
    }

    /**
     * Checks if is header.
     * 
     * @return true, if is header
     */
    public boolean isHeader() {
        return isHeaderId(m_id);
    }

    /**
     * To string.
     * 
     * @return the string
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        return sb.append("PdfStrategyRow id:").append(isHeader() ? "HEADER" : m_id).append(" data:").append(m_data) //$NON-NLS-1$ //$NON-NLS-2$
                .toString();
    }
}
