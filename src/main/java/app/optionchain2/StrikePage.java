package app.optionchain2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import optionchain.LegContractDescription;
import optionchain.LegSnapshotData;
import optionchain.OptionChainLegData;
import sab.gt.shared.activity.combo.OptionChainRow;
import text.CoreUtils;
import utils.NumberUtils;
import utils.StringHelper;

/**
 * The strikes of one expiry of the option chain: one row per strike, filled by the strikes reply
 * and then by the leg-details replies of each side. The page's view shows the rows.
 */
public class StrikePage {
    /** Separator of the strike lists in a strikes reply. */
    public static final String STRIKE_SEPARATOR = "\u001e";

    public final String expiry;
    public final String underlying;
    public final List<OptionChainRow> rows = new ArrayList<>();
    public String comboKey;
    /** The at-the-money strike of the last strikes reply: the row the page first scrolls to. */
    public String sourceKey;
    /** Top row the user scrolled to, restored when the page is shown again; -1 before any scroll. */
    public int selectedIndex = -1;
    public OptionChainView view;

    public StrikePage(String expiry, String underlying) {
        this.expiry = expiry;
        this.underlying = underlying;
    }

    public String getExpiry() {
        return expiry;
    }

    public String getUnderlying() {
        return underlying;
    }

    public List<OptionChainRow> getRows() {
        return rows;
    }

    public OptionChainView getView() {
        return view;
    }

    public void setView(OptionChainView view) {
        this.view = view;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public String getSourceKey() {
        return sourceKey;
    }

    /**
     * Rebuilds the rows from a strikes reply: one row per strike found on either side, in
     * ascending strike order, and redraws the view.
     */
    public void load(String comboKey, String callStrikes, String putStrikes, String atmStrike) {
        this.comboKey = comboKey;
        this.sourceKey = atmStrike;
        rows.clear();
        Set<String> seen = new HashSet<>();
        addStrikes(callStrikes, seen);
        addStrikes(putStrikes, seen);
        Collections.sort(rows, new Comparator<OptionChainRow>() {
            @Override
            public int compare(OptionChainRow a, OptionChainRow b) {
                return Double.compare(strikeValue(a), strikeValue(b));
            }
        });
        refreshView();
    }

    private void addStrikes(String strikes, Set<String> seen) {
        if (CoreUtils.isEmpty(strikes)) {
            return;
        }
        List list = StringHelper.splitToVector(strikes, STRIKE_SEPARATOR);
        for (Object o : list) {
            String strike = (String) o;
            if (CoreUtils.isNotEmpty(strike) && seen.add(strike)) {
                rows.add(new OptionChainRow(strike));
            }
        }
    }

    private static double strikeValue(OptionChainRow row) {
        Double value = NumberUtils.parseAmount(row.getStrike());
        return value != null ? value : Double.MAX_VALUE;
    }

    /** The row of the strike, or null when the page has none. */
    public OptionChainRow findRow(String strike) {
        for (OptionChainRow row : rows) {
            if (CoreUtils.stringsEqual(row.getStrike(), strike)) {
                return row;
            }
        }
        return null;
    }

    /**
     * Applies a leg-details reply for one side (LegContractDescription items) to the rows of the
     * same strikes; each side received moves the row one step towards RECEIVED.
     */
    public void updateRows(boolean isCall, List contracts) {
        if (contracts != null) {
            for (Object o : contracts) {
                LegContractDescription description = (LegContractDescription) o;
                OptionChainRow row = findRow(description.getStrike());
                if (row != null) {
                    applyAllFields(row, description, isCall);
                    row.toggleReceived();
                }
            }
        }
        if (view != null) {
            view.notifyDataSetChanged();
        }
    }

    /** Copies the leg's contract and its snapshot prices into the row's call or put side. */
    public static void applyAllFields(OptionChainRow row, LegContractDescription description, boolean isCall) {
        OptionChainLegData leg = row.sideFor(isCall);
        leg.setLegConidex(description.getLegConidex());
        leg.setDescription(description.companyName);
        leg.setMultiplier(description.getLegMultiplier());
        LegSnapshotData snapshot = description.getSnapshot();
        if (snapshot != null) {
            leg.setBidPrice(snapshot.getBid());
            leg.setAskPrice(snapshot.getAsk());
            leg.setLastPrice(snapshot.last);
        }
    }

    public void refreshView() {
        if (view != null) {
            view.onRefresh();
        }
    }

    /** Rows whose data was requested but not received go back to not requested. */
    public void resetRequests() {
        for (OptionChainRow row : rows) {
            row.resetRequested();
        }
    }
}
