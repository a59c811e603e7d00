/*
 * Opens the quotes screen for contracts picked from a scanner. createStartIntent wraps each
 * scanner contract as a parcelable quote item and writes it, with the scanner's name, id and
 * read-only flag, into intent extras; it returns null when there is no context or no contract.
 * createFragment hands those extras to the fragment as its arguments. Leaving with back reports
 * RESULT_OK to the caller.
 */
package app.activity.quotes;

import app.contract.state.ContractSelectedParcelable;
import app.contract2.ContractDescriptor;
import rules.ScannerSelection;
import app.watchlist.QuotePersistentItem;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import sab.gt.app.R;

import text.CoreUtils;

public class QuotesFromScannerActivity extends QuotesSearchActivity {

    @Override
    public BaseRegularQuotesFragment createFragment() {
        final QuotesFromScannerFragment fr = new QuotesFromScannerFragment();
        // The intent extras, including the keys written by createStartIntent, become the
        // fragment's arguments.
        fr.setArguments(getIntent().getExtras());
        return fr;
    }

    public static Intent createStartIntent(Context ctx, ScannerSelection scannerSelection, boolean collapseTaskForDone) {
        final List<ContractDescriptor> rows = scannerSelection.getContracts();
        // A null context, a null contract list or an empty one yields a null intent, so callers
        // must check the result before starting it.
        if (ctx == null || rows == null || rows.size() <= 0) {
            return null;
        }
        final Intent in = new Intent(ctx, QuotesFromScannerActivity.class);
        final ContractSelectedParcelable[] items = new ContractSelectedParcelable[rows.size()];
        for(int i = 0; i < items.length; i++) {
            items[i] = new ContractSelectedParcelable(new QuotePersistentItem(rows.get(i)));
        }
        in.putExtra("sab.gt.quotes.contracts", items);
        // A blank scanner name is left out of the extras.
        if (CoreUtils.isNotBlank(scannerSelection.getName())) {
            in.putExtra("sab.gt.quotes.pageName", scannerSelection.getName());
        }
        in.putExtra("sab.gt.activity.QuotesFromScannerActivity.scannerId", scannerSelection.getScannerId());
        in.putExtra("sab.gt.activity.QuotesFromScannerActivity.scannerReadOnly", scannerSelection.isReadOnly());

        in.putExtra("sab.gt.activity.transparent", true);
        if (collapseTaskForDone) {
            // Added only when requested, so its absence means false.
            in.putExtra("sab.gt.intent.collapse.stack.on.done", true);
        }
        return in;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_privacy_back;
    }

    @Override
    public void onBackPressed() {
        // Set before super.onBackPressed() finishes the activity, so the caller sees RESULT_OK
        // even when the user leaves with back.
        setResult(Activity.RESULT_OK);
        super.onBackPressed();
    }
}
