package app.config;

import androidx.fragment.app.FragmentActivity;

import app.flags.IntFlags;
import control.Record;

/**
 * What the app does with a record it can not show (unsupported contract) and which market data a
 * record needs; PlatformBridge2 holds the implementation.
 */
public interface RecordNavigator {
    void showUnsupportedDialog(FragmentActivity activity, Record record);

    IntFlags requiredMarketData();

    /** The names callers use: a record the app can not trade opens the unsupported-contract sheet. */
    default void openRecord(FragmentActivity activity, Record record) {
        showUnsupportedDialog(activity, record);
    }

    default IntFlags getFlags() {
        return requiredMarketData();
    }
}
