/*
 * Screen listing strategies in an expandable list, backed by a subscription that carries the data
 * and the saved expanded row across the activity's lifecycle. onCreateGuarded gets the
 * subscription, wires the header buttons and the list, and builds the options-menu helper.
 * onResumeGuarded creates the list adapter once, restores the saved expanded row and writes it
 * back, and the row is saved again with the instance state. A reset first goes through a
 * confirmation on the subscription, and resetConfirmed then clears the stored strategy and
 * collapses back to the contract screen.
 */
package sab.gt.activity.pdf;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import app.client.Client;
import app.compat.AndroidResources;
import control.Control;

import app.dialogs.InfoDialog;

import pdf.chart.PdfContractMenuHelper;
import pdf.chart.PdfManager;
import pdf.chart.PdfStrategiesSubscription;
import pdf.chart.StrategiesListAdapter;
import pdf.chart.StrategyTableRow;

import app.activity.base.BaseActivity;
import app.activity.base.CollapseController;
import sab.gt.app.R;
import app.shared.activity.base.ExpandedRowDataListener;
import app.shared.ui.table.ImageItem;
import app.shared.util.BaseUIUtil;

import utils.MessageUtils;

public class PdfStrategiesActivity extends BaseActivity<PdfStrategiesSubscription> implements ExpandedRowDataListener {
    private StrategiesListAdapter m_adapter;
    private PdfStrategiesSubscription m_subscription;
    private PdfContractMenuHelper m_configLogic;

	@Override
	public PdfStrategiesSubscription getSubscription()
	{
        // Reuses a subscription already located for this activity when there is one, so a
        // recreated activity keeps its data; otherwise a new one is created, and later calls
        // return the cached field.
        if (m_subscription == null) {
	        PdfStrategiesSubscription existingSubscription = locateSubscription();
	        if (existingSubscription != null) {
	            m_subscription = existingSubscription;
	        } else {
	            m_subscription = new PdfStrategiesSubscription(this);
	        }
        }
	    return m_subscription;
	}

    @Override public void onExpandedRowDataUpdate(ImageItem item) {
        // m_adapter is only created in onResumeGuarded, so this callback needs the activity to
        // have resumed at least once.
        m_adapter.addExpander(item);
    }

    private final AdapterView.OnItemClickListener m_listItemClick = new AdapterView.OnItemClickListener() {
        @Override public void onItemClick(AdapterView parent, View view, int pos, long id) {
            StrategyTableRow item = (StrategyTableRow) getAdapter(PdfStrategiesActivity.this).getItemAt(pos);
            // Tapping the row that is already highlighted calls notifyExpansionChanged, the same
            // call collapseAllRows makes, and redraws the list; any other row gets expanded.
            if (item.isHighlighted()) {
                getAdapter(PdfStrategiesActivity.this).notifyExpansionChanged();
                PdfStrategiesActivity.this.findViewById(R.id.pdf_strategies_list).postInvalidate();
            } else {
                getAdapter(PdfStrategiesActivity.this).expandItemAt(pos);
            }
        }
    };

    public static StrategiesListAdapter getAdapter(PdfStrategiesActivity activity) {
        return activity.m_adapter;
    }

    public static void resetActivity(PdfStrategiesActivity activity) {
        activity.reset();
    }

    private void reset() {
        MessageUtils.logDebug("PdfStrategiesActivity.reset");
        // Only asks the subscription to show a confirmation; the clearing itself is in
        // resetConfirmed.
        m_subscription.showConfirmReset();
    }

    @Override public boolean allowShowNavMenu() {
        return false;
    }

    @Override public boolean allowedToShow() {
        // The screen is only shown while the subscription is active; getSubscription creates the
        // subscription if needed.
        return super.allowedToShow() && getSubscription().isActive();
    }

    public void collapseAllRows() {
        m_adapter.notifyExpansionChanged();
    }

    public void hideLoading() {
        findViewById(R.id.loading).setVisibility(View.INVISIBLE);
    }

    @Override public Dialog onCreateDialog(int id) {
        // Id 81 is the dialog requested by onPdfDetailsClick, showing an availability message.
        if (id == 81) {
            InfoDialog dialog = new InfoDialog(this, 81, true, false);
            dialog.setMessageText(AndroidResources.getString(R.string.PDF_AVAILABLE_FOR_IB_CLIENTS));
            return dialog;
        } else {
            return super.onCreateDialog(id);
        }
    }

    @Override public void onCreateGuarded(Bundle savedState) {
        setFullscreen();
        setDarkTheme();
        // Called before the views are set up so that m_subscription is non-null for onPause, reset
        // and onResumeGuarded, which read the field directly.
        getSubscription();

        setContentView(BaseUIUtil.wrapViews(this, R.layout.pdf_strategies, Control.isDemoMode()));
        ((Button) findViewById(R.id.header_to_left_of_label)).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                PdfStrategiesActivity.this.finish();
            }
        });
        ((Button) findViewById(R.id.header_to_right_of_label)).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                resetActivity(PdfStrategiesActivity.this);
            }
        });
        ListView strategies_list = (ListView) findViewById(R.id.pdf_strategies_list);
        strategies_list.setOnItemClickListener(m_listItemClick);
        strategies_list.setDivider(null);
        // The loading view is shown whenever the list has no items.
        strategies_list.setEmptyView(findViewById(R.id.loading));
        // The menu callbacks below delegate to this helper, so they rely on onCreateGuarded having
        // run.
        m_configLogic = new PdfContractMenuHelper(this, R.id.options);
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        return m_configLogic.inflateMenu(menu);
    }

    public void onError() {
        hideLoading();
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // Items the helper does not handle fall through to the base activity.
        return m_configLogic.handleMenuItem(item) ? true : super.onOptionsItemSelected(item);
    }

    @Override public void onPause() {
        super.onPause();
        m_subscription.showError();
    }

    public void onPdfDetailsClick(View v) {
        // The dialog is shown only to a client who is not logged in on a non-mobile build;
        // otherwise the click does nothing.
        if (!Client.getInstance().isLoggedIn() && !Control.isMobileBuild()) {
            showDialog(81);
        }
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        return m_configLogic.prepareMenu(menu);
    }


    @Override public void onResumeGuarded() {
        if (m_adapter == null) {
            m_adapter = new StrategiesListAdapter(this, m_subscription);
        }
        super.onResumeGuarded();
        // The saved row is read before the refresh, and saveExpandedRow then writes back whatever
        // the adapter now reports as expanded.
        StrategyTableRow savedHighlight = m_subscription.getStrategy();
        m_adapter.refreshStrategies(savedHighlight);
        saveExpandedRow();
        if (m_subscription.isLoading()) {
            hideLoading();
        }
    }

    @Override public void onSaveInstanceStateGuarded(Bundle outState) {
        super.onSaveInstanceStateGuarded(outState);
        saveExpandedRow();
    }

    public void onStrategiesLoaded() {
        m_adapter.refreshStrategies(null);
    }

    public void resetConfirmed() {
        MessageUtils.logDebug("PdfStrategiesActivity.resetConfirmed");
        PdfManager.getInstance().clearStrategy();
        CollapseController.getInstance().collapseTo(this, PdfContractActivity.class);
    }

    public void saveExpandedRow() {
        // An empty list stores null instead of asking the adapter for its expanded item.
        StrategyTableRow highlight = m_adapter.getItems().isEmpty() ? null : (StrategyTableRow) m_adapter.getExpandedItem();
        m_subscription.setStrategy(highlight);
    }
}
