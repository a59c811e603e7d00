package app.pdf;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import fix.message.ActionContext;
import fix.message.MessageUtil;
import fix.message.TagValue;
import fix.tag.FieldTags;
import text.StringSplitter;
import utils.MessageUtils;

/**
 * The Class PdfRowsReply.
 */
public abstract class PdfRowsReply extends PdfMessage {
    /** The Constant rowColumnIds. */
    public static final int[] rowColumnIds = new int[] {
        FieldTags.ROW_ID.getId() };

    /**
     * Split cells.
     * 
     * @param data
     *            data used for splitting
     * 
     * @return the list
     */
    public static List splitCells(final String data) {
        // The splitter is created with its third flag set to true. Each resulting token becomes
        // one cell.
        StringSplitter rowDataTokenizer = new StringSplitter(data, "|", true); //$NON-NLS-1$
        final List cells = new ArrayList();
        while (rowDataTokenizer.hasMoreTokens()) {
            String token2 = rowDataTokenizer.nextToken();
            cells.add(token2);
        }
        return cells;
    }

    /**
     * Parses the cells.
     * 
     * @param id
     *            id of row to be parsed
     * @param data
     *            data contained in row
     * @param header
     *            row header
     * @return list of cells parsed
     */
    public static List parseCells(final String id, final String data, final PdfStrategyRow header) {
        final List cells = PdfRowsReply.splitCells(data);
        final List cellsData = new ArrayList();
        final boolean headerRow = PdfStrategyRow.isHeaderId(id);
        PdfColumnId columnId = null;
        for (int k = 0, colspan = 0; k < cells.size(); k++) {
            String token = (String) cells.get(k);
            // The header cell at the running column position gives this cell's column. Colspans
            // advance the position, so a header shorter than the row throws IndexOutOfBounds.
            columnId = (header == null ? null : ((PdfStrategyRow.PdfStrategyCell) header.getData().get(colspan++)).getColumn());
            int val = 1;
            // A "#colspan:N" suffix is stripped from the value. For example, "5#colspan:3" gives
            // value "5" and skips 2 extra header columns.
            if (token.contains("#colspan:")) { //$NON-NLS-1$
                String sval = token.substring(token.indexOf("#colspan:") + 9);//$NON-NLS-1$
                token = token.substring(0, token.indexOf("#colspan:"));//$NON-NLS-1$
                try {
                    // A colspan that does not parse falls back to 1 and is logged.
                    val = Integer.valueOf(sval);
                } catch (final NumberFormatException e) {
                    val = 1;
                    MessageUtils.logError("Failed to parse colspan! colspan :" + sval); //$NON-NLS-1$
                }
            }
            if (val > 1) {
                colspan += (val - 1);
            }
            // Header rows turn each token into a column id with a null value. Data rows keep the
            // token as the value under the column from the header.
            final PdfStrategyRow.PdfStrategyCell cell = headerRow ? new PdfStrategyRow.PdfStrategyCell(
                    PdfColumnId.forKey(token), null) : new PdfStrategyRow.PdfStrategyCell(columnId, token, val);

            cellsData.add(cell);
        }
        return cellsData;
    }

    /** The m_data. */
    public final List m_data;

    /**
     * COnstructs rows structure from binary data.
     * 
     * @param context
     *            the context
     * @param typedId
     *            the typed id
     */
    public PdfRowsReply(final ActionContext context, final PdfStrategyRow typedId) {
        super(context.getStore());
        m_data = new ArrayList();
        // With no known header, a construct pass first locates the header row and then parses the
        // data rows against it.
        collectRows(MessageUtil.splitGroups(rowColumnIds, context.getFields(), false), m_data, typedId, typedId == null);
        // Duplicates are removed after collecting, so each id appears once.
        removeDuplicateRows();
    }

    /**
     * Finds a row which is a header row.
     * 
     * @return the header
     */
    public PdfStrategyRow findHeader() {
        for (Iterator it = m_data.iterator(); it.hasNext();) {
            final PdfStrategyRow r = (PdfStrategyRow) it.next();
            if (r.isHeader()) {
                return r;
            }
        }
        return null;
    }

    /**
     * Collect rows from list of fields parsed from FIX message.
     * 
     * @param fields
     *            fields parsed
     * @param target
     *            target container collecting data
     * @param header
     *            header row
     * @param construct
     *            whether only the header row is collected
     */
    public final void collectRows(final Vector fields, final List target, final PdfStrategyRow header,
            final boolean construct) {
        outer: for (int i = 0; i < fields.size(); i++) {
            final Vector f = (Vector) fields.get(i);
            String onId = null;
            String onData = null;
            for (int k = 0; k < f.size(); k++) {
                final TagValue v = (TagValue) f.get(k);
                final FieldTags.Tag token = FieldTags.forId(v.getTag());
                if (token == FieldTags.ROW_ID) {
                    onId = v.getValue();
                } else if (token == FieldTags.ROW_DATA) {
                    onData = v.getValue();
                }
            }
            // In a construct pass only the header row is added. In a normal pass the header row is
            // skipped.
            if (!construct && !PdfStrategyRow.isHeaderId(onId) || construct && PdfStrategyRow.isHeaderId(onId)) {
                target.add(new PdfStrategyRow(onId, PdfRowsReply.parseCells(onId, onData, header)));
            }
            // The first header row found ends the construct pass.
            if (PdfStrategyRow.isHeaderId(onId) && construct) {
                break outer;
            }
        }
        if (construct) {
            // Exactly one header row is required. Otherwise no data rows are parsed at all.
            if (target.size() != 1) {
                MessageUtils.logError("Incorect rows count on PDF header row location. Aborting!");
                return;
            }
            // This recursion reuses the same target list, so the header stays at index 0 followed
            // by the data rows.
            collectRows(fields, target, (PdfStrategyRow) target.get(0), false);
        }
    }

    /**
     * Removes the duplicate rows.
     */
    public final void removeDuplicateRows() {
        Set set = new HashSet();
        // Iteration runs backwards, so the last occurrence of each id is kept and removals do not
        // shift unvisited indexes.
        for (int i = m_data.size() - 1; i >= 0; i--) {
            final PdfStrategyRow r = (PdfStrategyRow) m_data.get(i);
            if (!set.add(r.getId())) {
                m_data.remove(i);
            }
        }
    }

    /**
     * Gets the rows.
     * 
     * @return the rows
     */
    public List getRows() {
        return m_data;
    }
}
