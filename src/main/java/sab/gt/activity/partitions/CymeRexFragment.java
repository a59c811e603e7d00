/*
 * Concrete partitioned portfolio fragment that adds config items for the positions page,
 * pull-to-refresh tied to sort state, search text from a contract picker, and currency conversion
 * on position clicks. The pull-down adapter is created only after the parent has built the
 * recycler view and table adapter. The table adapter and view holders reach it through
 * pullDownAdapterOf, so they rely on it existing. A pending scroll-to-top flag turns the next
 * viewport notification into a forced one.
 */
package sab.gt.activity.partitions;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.client.Client;

import control.Control;

import java.util.List;

import org.json.JSONException;

import cymerex.ui.CymeRexTableModel;

import portfolio.Position;

import app.activity.base.BaseActivity;
import app.activity.fxconversion.ConvertOrCloseCurrencyBottomSheetFragment;
import app.activity.portfolio.PortfolioPages;
import app.activity.portfolio.SortPullToRefresh;
import sab.gt.app.R;
import sab.gt.shared.activity.configmenu.PageConfigContext;
import app.shared.ui.table.BaseLayoutManager;
import app.shared.ui.table.ColumnLayout;
import app.shared.ui.table.OneWayScrollPaceableRecyclerView;
import app.shared.util.RequestCodes;

import zalbevio.ZalbeVioType;

/**
 * Portfolio Fragment
 */
public class CymeRexFragment extends BaseCymeRexFragment {
    /**
     * Created in onViewCreatedGuarded and null before then; pullDownAdapterOf returns this field
     * as it stands.
     */
    private CymeRexFragment.PullDownAdapter m_pullDownAdapter;

    @Override public boolean configItemsPresent()              { return true; }
    @Override public String fxConvFAQTag()                     { return "atws_convert_currency"; }

    public static CymeRexFragment.PullDownAdapter pullDownAdapterOf(CymeRexFragment m) { return m.m_pullDownAdapter; }

    /**
     * With an activity, the items come from the positions page config, with callbacks routed to
     * this fragment's model, column layout and resubscribe; without one it falls back to the
     * parent list.
     */
    @Override public List<PageConfigContext> configItemsList() {
        BaseActivity bta = (BaseActivity) activity();
        if ( bta != null ) {
           return PortfolioPages.POSITIONS.configItemsList(bta, new PortfolioPages.ConfigCallbacks() {
                @Override public void setPortfolioType(ZalbeVioType type) {
                    adapter().getPortfolioController().setPortfolioType(type);
                }

                @Override public ColumnLayout getColumnLayout() {
                    return CymeRexFragment.this.getColumnLayout();
                }

                @Override public void resubscribeData() {
                    CymeRexFragment.this.resubscribeData();
                }
            });
        }
        return super.configItemsList();
    }


    @Override public int layoutResId() {
        return R.layout.partitioned_portfolio;
    }

    /**
     * Only a successful contract selection that carries data and the search text extra updates the
     * model's search text; the parent handles every result afterwards.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ( (resultCode == Activity.RESULT_OK) && (requestCode == RequestCodes.SELECT_CONTRACT) && (data!=null) ) {
            String extraContractData = data.getStringExtra("sab.gt.selectcontract.local_search_text");
            if ( extraContractData != null ) {
                adapter().getPortfolioController().setSearchText(extraContractData);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A position that needs conversion and is not in the base currency opens the convert-or-close
     * flow; all others get the parent's click behavior.
     */
    @Override public void onPositionClickAction(Position position) {
        if (position.needsCurrencyConversion() && !position.isBaseCurrency()) {
            ConvertOrCloseCurrencyBottomSheetFragment.convertCurrencyOrShowDialog(
                    getChildFragmentManager(),
                    requireActivity(),
                    "cls1pch",
                    position
            );
        } else {
            super.onPositionClickAction(position);
        }
    }


    /**
     * The reset targets the shared layout returned by BaseLayoutManager, the same object
     * getColumnLayout returns, so it changes this table's columns too.
     */
    @Override public View onCreateViewGuarded(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateViewGuarded(layoutInflater, container, savedInstanceState);


        if (!Client.instance().isFullyLoggedIn()) {
            BaseLayoutManager.getCymeRexLayout().resetToDefaults();
        }

        return v;
    }

    /**
     * Must follow super, because the pull-down constructor reads getRecyclerView and adapter(),
     * which the parent's onViewCreatedGuarded sets up.
     */
    @Override public void onViewCreatedGuarded(final View v, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(v, savedInstanceState);
        m_pullDownAdapter = new CymeRexFragment.PullDownAdapter(getRecyclerView(),getSwipeRefresh());
    }



    /**
     * Pull-to-refresh helper that seeds its sort state from the model's delegate and clears the
     * adapter's static caches after each reload.
     */
    public class PullDownAdapter extends SortPullToRefresh {

        public PullDownAdapter(OneWayScrollPaceableRecyclerView listView, SwipeRefreshLayout swipeLayout) {
            super(listView, swipeLayout);
            CymeRexAdapter adapter = adapter();
            // With no adapter the initial refresh state is false, and sortRefreshed keeps its
            // inherited value.
            boolean sortPortfolio = false;
            if (null != adapter) {
                sortPortfolio = adapter.getPortfolioController().getDelegate().isSortRefreshed();
                sortRefreshed = sortPortfolio;
            }
            setInitialRefreshState(sortPortfolio);
        }

        @Override public void reloadData() {
            super.reloadData();
            adapter().clearStaticCaches();
        }

        @Override
        public Activity getHostActivity() {
            return CymeRexFragment.this.getActivity();
        }
    }

    /**
     * A pending scroll-to-top request forces this one notification and is then cleared, so later
     * scrolls notify normally.
     */
    @Override public void onViewportPositionChanged(boolean force, int firstRow, int lastRow) {
        if (m_scrollToTopRequested) {
            m_scrollToTopRequested = false;
            force = true;
        }
        super.onViewportPositionChanged(force, firstRow, lastRow);
    }

    /**
     * Reached from the config callbacks; it refreshes the model's view before the two Control
     * calls run.
     */
    public void resubscribeData() {
        adapter().getPortfolioController().refreshView();
        Control.getInstance().updateListenersState(false);
        Control.getInstance().sendNullLegs();
    }

    /**
     * Supplies the subclass adapter, whose sort changes and view holders reach this fragment's
     * pull-down adapter.
     */
    @Override public BaseCymeRexFragment.BasePortfolioTableAdapter createCymeRexAdapter(
            CymeRexTableModel specs) {
        return new CymeRexTableAdapter(this, this, specs);
    }



}
