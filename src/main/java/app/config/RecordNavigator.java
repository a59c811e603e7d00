package app.config;

import androidx.fragment.app.FragmentActivity;

import app.flags.IntFlags;
import control.Record;

/**
 * Opens a record and exposes the flags that govern record views.
 */
public interface RecordNavigator {
    void openRecord(FragmentActivity from,
                    Record record);

    IntFlags getFlags();
}
