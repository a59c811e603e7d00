package app.activity.contractdetails2;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import control.Record;

/**
 * What the contract details buttons panel (CdButtonsPanel) asks of its screen.
 */
public interface ButtonsPanelCallback {
    FragmentActivity getActivity();

    Record record();

    /** A panel button (R.id.btn_buy, R.id.btn_sell, R.id.full_chart) was clicked. */
    void onButtonClick(int id);

    /** Whether the trade buttons are shown at all. */
    boolean showButtons();

    View panelView();

    /** A combo's legs are loaded (a combo can be traded only then). */
    boolean isComboLoaded();

    /** The record has a chart. */
    boolean supportsChart();

    /** The chart is shown on the screen itself (then no full chart button). */
    boolean showsChart();
}
