/*
 * Defines the abstract base for rows of the unlimited trades list, built on ListItem, with one
 * nested abstract subclass per row kind. The Type enum lists five kinds whose names match those
 * five subclasses.
 */
package activity.trades.unlimited.restore;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import app.tablemodel.ListItem;

/**
 * Unlimited Trades row base class
 */
public abstract class UnlimitedTradesRow extends ListItem {

    public enum Type {
        TRADE, ACCOUNT_HEADER, DATE_HEADER, TRADE_GROUP, DISCLAIMER_FOOTNOTE;

        /**
         * Built once from values(), so getEntries returns the same list of all five constants, in
         * declaration order, on every call.
         */
        private static final EnumEntries<Type> $ENTRIES = EnumEntriesKt.enumEntries(values());

        public static EnumEntries<Type> getEntries() {
            return $ENTRIES;
        }
    }

    /**
     * Trade row
     */
    public static abstract class TradeRow extends UnlimitedTradesRow {
    }

    /**
     * Account header row
     */
    public static abstract class AccountHeaderRow extends UnlimitedTradesRow {
    }

    /**
     * Date header row
     */
    public static abstract class DateHeaderRow extends UnlimitedTradesRow {
    }

    public static abstract class TradeGroupRow extends UnlimitedTradesRow {
    }

    public static abstract class DisclaimerFootnoteRow extends UnlimitedTradesRow {
    }
}
