/*
 * Builds a pie chart row for a partition by parsing the partition's tag data into RowValues
 * entries keyed by symbol, one of which may be marked as the total. The constructor and
 * setPartition both run loadRows, which fills entries through getOrCreateRow. Repeated loads
 * therefore merge into existing entries unless the data carries a reset marker. attachTo registers
 * the instance as the pie of a given CymeRexRow.
 */
package app.partitioned;

import com.connection.fix.FixUtils;

import text.CoreUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import portfolio.Partition;

import sab.gt.shared.activity.partitions.CymeRexRowType;
import app.shared.chart.ChartTextStyle;

import utils.StringHelper;

public class PiePartitionRow extends CymeRexRow.BaseRow {

    public ChartTextStyle chartType;
    public Partition partition;
    public BaseInfo groupData;
    public List rows;
    public RowValues totalRow;

    public PiePartitionRow(String _id, Partition p) {
        super(_id);
        setChartType(ChartTextStyle.DEFAULT);
        this.groupData = new CymeRexRow.BaseRow.SimpleInfo(_id, 1);
        partition = p;
        loadRows();
    }

    @Override
    public CymeRexRowType getType() {
        return CymeRexRowType.PIE;
    }

    @Override
    public void attachTo(CymeRexRow cymeRexRow) {
        cymeRexRow.pie = this;
    }

    @Override
    public BaseInfo getInfo() {
        return groupData;
    }

    public List getRows() {
        return rows;
    }

    public void setRows(List rows) {
        this.rows = rows;
    }

    public final RowValues getOrCreateRow(String id) {
        if (rows == null) {
            rows = new ArrayList<>();
        }
        // Linear search by symbol, so a repeated id in the tag data updates the same entry rather
        // than adding a second.
        for (RowValues row : (List<RowValues>) rows) {
            if (row.getSymbol().equals(id)) {
                return row;
            }
        }
        RowValues row = new RowValues();
        row.setSymbol(id);
        rows.add(row);
        return row;
    }

    /**
     * Parses the partition's tag data into rows and the total row.
     */
    public final void loadRows() {
        // Each group becomes one key-to-value map: records within it split on RECORD_SEPARATOR,
        // and each record splits on "=" into its key and value.
        List<String> groups = StringHelper.splitToList(partition.getTagData(), FixUtils.GROUP_SEPARATOR);
        for (String tag : groups) {
            Map tags = new HashMap();
            List<String> recordPairs = StringHelper.splitToList(tag, FixUtils.RECORD_SEPARATOR);
            for (String record : recordPairs) {
                List<String> keyValue = StringHelper.splitToList(record, "=");
                tags.put(keyValue.get(0), keyValue.get(1));
            }
            // A group carrying the s key discards all entries and the total gathered so far, so
            // only this group and later ones survive the load.
            if (tags.containsKey("s")) {
                rows = null;
                totalRow = null;
            }
            String rowId = (String) tags.get("id");
            // Groups without an id change nothing further. c sets the text and pt the name; cl,
            // pas and pae give color, font size and weight through Integer.parseInt, which throws
            // NumberFormatException on non-numeric values. Any t value marks the entry as the
            // total.
            if (CoreUtils.isNotBlank(rowId)) {
                RowValues row = getOrCreateRow(rowId);
                String name = (String) tags.get("c");
                if (name != null) {
                    row.setText(name);
                }
                name = (String) tags.get("pt");
                if (name != null) {
                    row.setName(name);
                }
                name = (String) tags.get("cl");
                if (name != null) {
                    row.setColor(Integer.parseInt(name));
                }
                name = (String) tags.get("pas");
                if (name != null) {
                    row.setFontSize(Integer.parseInt(name));
                }
                name = (String) tags.get("pae");
                if (name != null) {
                    row.setWeight(Integer.parseInt(name));
                }
                name = (String) tags.get("t");
                if (name != null) {
                    totalRow = row;
                }
            }

        }
    }

    public ChartTextStyle getChartType() {
        return chartType;
    }

    public void setChartType(ChartTextStyle chartType) {
        this.chartType = chartType;
    }

    public String getTotalId() {
        // Returns the total entry's text, not its symbol, or null when no group was marked with t.
        return totalRow == null ? null : totalRow.getText();
    }

    public void setTotalLabel(String total) {
        if (totalRow == null) {
            // A total row made here is not added to rows, so it is reachable only through
            // totalRow.
            totalRow = new RowValues();
        }
        totalRow.setText(total);
    }

    public void setPartition(Partition p) {
        partition = p;
        loadRows();
    }
}
