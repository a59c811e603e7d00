/*
 * Shows the live results of a scanner as a scrolling quote table. A ScannerQuotesFragment helper,
 * created in onCreateGuarded, owns the adapter, the subscription and the selected scanner, and
 * most methods delegate to it. A ScrollPositionHelper keeps the list position across data
 * refreshes, resubscriptions and recreation by storing it in the saved-state bundle and in the
 * activity's own intent extras. The activity also launches scanner editing and passes a successful
 * result back to the helper.
 */
package sab.gt.activity.scanners;

import app.rules.ContentItem;
import app.rules.KeyValue;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import app.client.SubscriptionManager;

import app.scanner2.ScannerHelper;
import app.scanner2.ScannerListHost;
import app.scanner2.ScannerQuoteHost;
import app.scanner2.ScannerQuoteTableModel;

import java.util.ArrayList;
import java.util.List;

import app.activity.base.Describable;
import app.activity.base.ActivityHost;
import sab.gt.app.R;
import app.shared.activity.base.BaseSubscription;
import app.shared.activity.base.ExpandedRowSubscription;
import sab.gt.shared.activity.configmenu.PageConfigContext;
import app.shared.ui.table.ScrollControlListView;
import app.shared.ui.table.TableAdapter;
import app.shared.ui.table.TableCell;
import app.shared.util.RequestCodes;
import app.shared.util.ScrollPositionHelper;
import sab.gt.ui.table.TableListActivity;

import scanners.quotes.ScannerQuotesFragment;
import scanners.quotes.ScannerQuotesAdapter;
import scanners.quotes.ScannerQuotesSubscription;

import app.compat.AndroidResources;
import app.root.RootActivityHolder;
import app.contract2.ContractDescriptor;

public class ScannerActivity extends TableListActivity<ScannerQuotesSubscription, ActivityHost>
        implements Describable,
        ScannerListHost, ExpandedRowSubscription.ExpandedRowListener {
    /**
     * Plain helper object, not an attached fragment, created in onCreateGuarded and set up again
     * in onResumeGuarded with the current decor view.
     */
    private ScannerQuotesFragment m_logic;
    /**
     * Stores the viewport both in the saved bundle and in the launch intent; readers check it for
     * null before using it.
     */
    private ScrollPositionHelper m_viewPortRestoreLogic;

    @Override
    public TableAdapter adapter() {
        return m_logic.getAdapter();
    }

    @Override
    public void onExpandedRowDataUpdate(TableCell updatedCells) {
        // The helper's adapter is always created as a ScannerQuotesAdapter here, so the cast lets
        // a single updated cell be pushed straight into the table.
        ScannerQuotesAdapter scannerQuotesAdapter = (ScannerQuotesAdapter) m_logic.getAdapter();
        scannerQuotesAdapter.updateCell(updatedCells);
    }

    public static ScannerQuotesFragment getLogic(ScannerActivity activity) {
        return activity.m_logic;
    }

    public static ScrollPositionHelper getViewPortRestoreLogic(ScannerActivity activity) {
        return activity.m_viewPortRestoreLogic;
    }

    @Override
    public List<PageConfigContext> configItemsList() {
        List<PageConfigContext> list = new ArrayList<>();

        // Editing is offered only when the selected scanner is a ContentItem, because the edit
        // intent is built from that item.
        if (m_logic.getSelectedScanner() instanceof ContentItem) {
            Runnable action = () -> startActivityForResult(
                    ScannerHelper.createInstrumentIntent(
                            ScannerActivity.this,
                            (ContentItem) m_logic.getSelectedScanner()
                    ),
                    RequestCodes.EDIT_SCANNER
            );
            list.add(new PageConfigContext(AndroidResources.getString(R.string.EDIT_SCANNER),
                    PageConfigContext.PageConfigType.ACTION,
                    action,
                    null,
                    "EditScanner"));
        }

        return list;
    }

    @Override
    public ActivityHost createFragment() {
        return null;
    }

    @Override
    public ScannerQuoteHost createScannerQuoteSubscription(ScannerQuoteTableModel tableModel) {
        return new ScannerQuotesSubscription(tableModel , createSubscriptionKey());
    }

    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKey() {
        return SubscriptionManager.scannerKey;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_default_back_3dot;
    }

    @Override
    public RootActivityHolder description() {
        return new RootActivityHolder(ScannerActivity.class);
    }

    @Override
    public ListView getListView() {
        return getList();
    }

    @Override
    public BaseSubscription getSubscription() {
        // Returns null until onCreateGuarded has created the helper.
        return m_logic != null ? (ScannerQuotesSubscription) m_logic.getSubscription() : null;
    }

    @Override
    public int listId() {
        return R.id.quotes_list;
    }

    @Override
    public ScannerQuoteHost locateScannerQuoteSubscription() {
        return (ScannerQuoteHost) locateSubscription();
    }

    @Override
    public boolean needMarketDataAvailabilityUpdates() {
        return false;
    }

    @Override
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        // Only a successful edit result is passed to the helper; every result, including this one,
        // still reaches super afterwards.
        if (requestCode == RequestCodes.EDIT_SCANNER) {
            if (resultCode == RESULT_OK) {
                m_logic.onActivityResult(requestCode, data);
            }
        }
        super.onActivityResultGuarded(requestCode, resultCode, data);
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        setContentView(R.layout.scanner_new);
        m_logic = new ScannerQuotesFragment();
        // The layout must already be set, because the helper takes the decor view to find the list
        // and other widgets.
        m_logic.setup(this, getWindow().getDecorView());
        ScrollControlListView listView = (ScrollControlListView) getList();
        m_viewPortRestoreLogic = new ScrollPositionHelper(listView);
        // The first viewport restore uses the saved-state bundle; later restores read the copy
        // kept in the intent extras.
        m_viewPortRestoreLogic.restoreViewport(savedInstanceState);

        ScannerQuotesAdapter adapter = (ScannerQuotesAdapter) m_logic.getAdapter();
        // Runs after each data change: it forces a refresh of any expanded row, then reapplies the
        // stored scroll position so new data does not move the list.
        adapter.setDataChangedCallback(new Runnable() {
            @Override
            public void run() {
                ScannerQuoteHost rowKeyQuotesSubscription
                        = getLogic(ScannerActivity.this).getSubscription();
                ExpandedRowSubscription expandedRowSubscription = null;
                if (rowKeyQuotesSubscription != null) {
                    expandedRowSubscription = rowKeyQuotesSubscription.getRowSubscription();
                }

                if (expandedRowSubscription != null) {
                    // The row key of an expanded row is always a ContractDescriptor.
                    expandedRowSubscription.forceRowUpdate(expandedRowSubscription.getRowKey());
                }
                if (getViewPortRestoreLogic(ScannerActivity.this) != null) {
                    getViewPortRestoreLogic(ScannerActivity.this).restoreViewport(getIntent().getExtras());
                }
            }
        });
    }

    @Override
    public void onNavMenuClick(View view) {
        onBackPressed();
    }

    @Override
    public void onResumeGuarded() {
        // The helper is set up again before super resumes, so that it is bound to the current
        // views before the base class resumes.
        m_logic.setup(this, getWindow().getDecorView());
        super.onResumeGuarded();

        ScannerQuotesAdapter adapter = (ScannerQuotesAdapter) m_logic.getAdapter();
        // The pending size is reset on each resume, the same way resubscribed does.
        adapter.resetPendingSize();

        if (m_viewPortRestoreLogic != null) {
            // The position comes from the intent extras, which onSaveInstanceStateGuarded and
            // resubscribed keep current.
            m_viewPortRestoreLogic.restoreViewport(getIntent().getExtras());
        }
    }

    @Override
    public void onSaveInstanceStateGuarded(Bundle outState) {
        // The viewport is written to both stores before super runs, so the bundle covers
        // recreation and the intent covers later resumes and data refreshes.
        m_viewPortRestoreLogic.saveViewportToBundle(outState);
        m_viewPortRestoreLogic.saveViewportToIntent(getIntent());
        super.onSaveInstanceStateGuarded(outState);
    }

    public void requestFail(final String[] errors) {
        // Posted to the UI thread so the window and labels are changed there whatever thread
        // reports the failure.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The error background is shown and the error strings are handed to the helper for
                // display.
                getWindow().setBackgroundDrawableResource(R.drawable.error_bg);
                getLogic(ScannerActivity.this).hideEmptyLabel(errors);
            }
        });
    }

    public void resubscribed() {
        if(m_viewPortRestoreLogic!=null ) {
            // Saves the current position to the intent first, so the next data-changed callback
            // can restore it after resubscription.
            m_viewPortRestoreLogic.saveViewportToIntent(getIntent());
        }
        ScannerQuotesAdapter adapter = (ScannerQuotesAdapter) m_logic.getAdapter();
        adapter.resetPendingSize();
    }

    @Override
    public void showDataAvailabilityDialog(String showWarning, KeyValue list) {

    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public boolean supportsWideScreen() {
        return true;
    }
}
