/*
 * Reacts to rows added to a quotes table and to adapter changes on behalf of a BaseQuotesFragment,
 * which setFragment can swap at any time. For a row with a contract id it posts a
 * data-availability check in live sessions. For restricted contracts it may ask the fragment to
 * show a data-availability dialog.
 */
package app.activity.quotes;

import app.watchlist.QuotePersistentItem;
import androidx.fragment.app.Fragment;

import app.client.Client;

import control.ContractKey;

import app.quotes.QuotesListener;
import app.quotes.QuotesTableRow;

import app.rules.KeyValue;

import app.shared.persistent.SharedPersistentStorage;

import text.CoreUtils;

public class QuotesDataListener implements QuotesListener {

    public BaseQuotesFragment fragment;


    public QuotesDataListener(BaseQuotesFragment fragment) {
        this.fragment = fragment;
    }

    @SuppressWarnings("NewApi")
    @Override
    public void onRowAdded(final QuotesTableRow row) {
        final String conId = row.getRecord().getConId();
        // Rows whose record has no conId are ignored entirely, and their listener is left in
        // place.
        if (conId != null) {
            if (Client.getInstance().isLiveSession()) {
                Fragment host = fragment;
                if (host != null) {
                    host.getActivity().runOnUiThread(refreshRunnable);
                }
            }
            if (ContractKey.isRestricted(conId)) {
                final String exchange = row.getSource().getSecType();
                final String symbol = QuotePersistentItem.localSymbolOf(row.getSource());

                // A restricted row missing either the security type or the local symbol returns
                // here, so its listener is kept and no dialog is shown.
                if (!CoreUtils.isNotEmpty(exchange) || !CoreUtils.isNotEmpty(symbol)) {
                    return;
                }
                row.clearListener();

                if (!Client.getInstance().isLoggedIn()) return;
                // The dialog appears only for a logged-in client when no availability is stored
                // for this pair, and the pair is passed as KeyValue(symbol, exchange).
                if (SharedPersistentStorage.getInstance().getAvailability(exchange, symbol) == null) {
                    final BaseQuotesFragment host = fragment;
                    if (host != null) {
                        host.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                host.showDataAvailabilityDialog(row.getContractDescription(), new KeyValue(symbol, exchange));
                            }
                        });
                    }
                }
            } else {
                row.clearListener();
            }
        }
    }

    @Override
    public void onChanged() {
        // Read into a local so the null check and the call use the same fragment even if
        // setFragment runs in between.
        BaseQuotesFragment host = fragment;
        if (host != null) host.onQuotesAdapterChanged();
    }

    public void setFragment(BaseQuotesFragment fragment) {
        this.fragment = fragment;
    }

    public Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (fragment != null) fragment.checkDataAvailability();
        }
    };

}
