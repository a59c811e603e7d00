package app.optionchain2;

import control.Record;

/**
 * One page (expiry) of the option chain table, as its model and the scroll listeners drive it.
 */
public interface OptionChainView {
    void onRefresh();

    void notifyDataSetChanged();

    void onVisibilityChanged(boolean visibility);

    void attachScrollListener();

    void detachScrollListener();

    void scheduleScrollRestore();

    void showIfNotReady();

    void onDetach();

    void resetPendingRows();

    void updateFromRecord(Record record);

    void applyWhenReady();
}
