/*
 * Supplies the activity, the list view and the intent, and creates or finds the quote subscription
 * for a table model.
 */
package app.scanner2;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

public interface ScannerListHost {

    ScannerQuoteHost createScannerQuoteSubscription(ScannerQuoteTableModel tableModel);

    ScannerQuoteHost locateScannerQuoteSubscription();

    Activity getActivity();

    ListView getListView();

    Intent getIntent();
}
