package app.shared.util;

import android.content.Context;
import android.content.Intent;

import java.io.Serializable;
import java.util.List;

import app.trader.shared.options.OptionsUtils;
import control.Record;

/**
 * Intents of the contract search screen (as SelectContractIntents builds them) and the detail
 * lines of a record.
 */
public final class TradeUtils {

    private TradeUtils() {
    }

    public static Intent newSelectContractIntent(Context context) {
        return SelectContractIntents.newSelectContractIntent(context);
    }

    public static Intent selectContractIntent(Context context, boolean transparent, String[] acceptedSecTypes,
            String companySearch, OptionsUtils.ComboWebAppStartupMode comboWApp) {
        return SelectContractIntents.selectContractIntent(context, transparent, acceptedSecTypes, companySearch, comboWApp);
    }

    public static Intent inlineSearchIntent(Context context, String[] acceptedSecTypes, String[] secondaryAcceptedSecTypes,
            String companySearch, OptionsUtils.ComboWebAppStartupMode comboWApp) {
        return SelectContractIntents.inlineSearchIntent(context, acceptedSecTypes, secondaryAcceptedSecTypes, companySearch, comboWApp);
    }

    public static Intent localSearchIntent(Context context, String searchText, Serializable localSearchMode) {
        return SelectContractIntents.localSearchIntent(context, searchText, localSearchMode);
    }

    /** A search that starts with the given text in the given local search mode. */
    public static Intent createSearchIntent(Context context, String searchText, Serializable localSearchMode) {
        return SelectContractIntents.localSearchIntent(context, searchText, localSearchMode);
    }

    public static Intent orderEditIntent(Context context, char side, String companySearch, boolean inlineMode,
            OptionsUtils.ComboWebAppStartupMode comboWApp) {
        return SelectContractIntents.orderEditIntent(context, side, companySearch, inlineMode, comboWApp);
    }

    /** Whether the record carries detail lines (such as the reasons it cannot be traded). */
    public static boolean hasDetails(Record record) {
        if (record == null) {
            return false;
        }
        List lines = record.getDetailLines();
        return lines != null && !lines.isEmpty();
    }

    /** The lines as one HTML text, one line under the other. */
    public static CharSequence joinHtmlLines(List lines) {
        StringBuilder html = new StringBuilder();
        if (lines != null) {
            for (Object line : lines) {
                if (html.length() > 0) {
                    html.append("<br/>");
                }
                html.append(line);
            }
        }
        return BaseUIUtil.htmlToSpanned(html.toString());
    }
}
