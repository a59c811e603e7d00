package app.shared.util;

import java.util.List;

import control.Record;

/**
 * The detail lines of a record.
 */
public final class TradeUtils {

    private TradeUtils() {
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
