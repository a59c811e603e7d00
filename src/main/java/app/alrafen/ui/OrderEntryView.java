/*
 * Record listener for an order entry screen that also exposes its activity, inflater, title and
 * views, reports user edits, and transmits by action id.
 */
package app.alrafen.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import records.RecordListener;

public interface OrderEntryView extends RecordListener {
    Activity getActivity();
    LayoutInflater getLayoutInflater();
    TextView getTitleView();
    <T extends View> T findViewById(int resId);
    void changedByUser(boolean changed);
    void doTransmit(int actionId);
    int statusBarColor();
}
