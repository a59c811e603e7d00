/*
 * Base fragment for portfolio tables: it sets up a fixed-column RecyclerView, tracks which rows
 * are in the viewport through a scroll listener, and hosts one web widget fragment inside a table
 * row. The widget is kept on the subscription so it outlives this fragment: attachWidget creates
 * or reuses it, saveWidget stores it, resetWidget drops it, and pausing takes it out of its row.
 * An account listener is registered in onViewCreatedGuarded and removed in onDestroyGuarded; it
 * resets the widget and unsubscribes when the screen is not active. Row clicks either expand the
 * row in place or open contract details, and activity results are passed to child fragments and
 * the widget.
 */
package app.activity.portfolio;

import account.AccountListener;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.client.SubscriptionManager;
import app.compat.AndroidResources;
import control.AllowedFeatures;
import portfolio.Position;
import app.rules.KeyValue;
import app.activity.base.ActivityHost;
import sab.gt.app.R;
import app.shared.activity.base.BaseSubscription;
import app.shared.activity.base.ExpandedRowSubscription;
import sab.gt.shared.activity.configmenu.ConfigMenuProvider;
import app.shared.ui.table.ColumnLayout;
import app.shared.ui.table.DividerItemDecoration2;
import app.shared.ui.table.FixedColumnTableLayoutManager;
import app.shared.ui.table.OneWayScrollPaceableRecyclerView;
import app.shared.ui.table.RowScroller;
import app.shared.ui.table.TableCell;
import app.shared.util.ContractUiUtils;
import app.shared.util.RequestCodes;
import sab.gt.ui.table.TableListFragment;
import app.tablemodel.ListItem;
import text.CoreUtils;
import utils.MessageUtils;
import utils.TwsLocalBroadcastObserver;

import java.util.Collections;
import java.util.List;

import kotlin.Unit;

import org.json.JSONException;

public abstract class BasePortfolioFragment<BPFS extends BasePortfolioSubscription>
        extends TableListFragment<BPFS>
        implements PortfolioTableContext, ExpandedRowSubscription.ExpandedRowListener, RowScroller, ConfigMenuProvider {

    /**
     * Created in the constructor, then added to Control in onViewCreatedGuarded and removed in
     * onDestroyGuarded, so the same instance is used for both.
     */
    private final AccountListener m_accountListener;
    /**
     * Set by resetWidget and cleared by saveWidget; while true, attachWidget builds a new widget
     * fragment instead of reusing the one kept on the subscription.
     */
    private boolean m_resetWidget;
    /**
     * The widget fragment last added to a row; it receives forwarded activity results and is
     * removed when the fragment pauses.
     */
    private PortfolioWebFragment m_solvalixWidget;
    /**
     * Non-null only while a widget is attached, so onPauseGuarded has something to remove.
     */
    private PauseListener m_pauseListener = null;
    /**
     * View id of the row container the widget was last added to, or -1 when none; attachWidget
     * compares it with a holder's id to avoid re-adding the widget to the same row.
     */
    private int m_widgetLastViewItemId = -1;
    /**
     * Starts paused, because its paused field defaults to true, until onViewCreatedGuarded resumes
     * it.
     */
    private final PortfolioScrollListener m_onScrollListener = new PortfolioScrollListener();
    /**
     * Set when the scroll-up broadcast is received; subclasses can read it.
     */
    protected boolean m_scrollToTopRequested;
    /**
     * Assigned only by initRecyclerView; getRecyclerView, scrollTo and resetHorizontalScroll rely
     * on it, so initRecyclerView must run first.
     */
    private OneWayScrollPaceableRecyclerView m_recyclerView;

    @Override
    public View findViewById(int id) {
        return super.findViewById(id);
    }

    @NonNull
    @Override
    public OneWayScrollPaceableRecyclerView getRecyclerView() {
        return m_recyclerView;
    }


    /**
     * Same as initRecyclerView(0), with no extra spacing.
     */
    @NonNull
    public OneWayScrollPaceableRecyclerView initRecyclerView() {
        return initRecyclerView(0);
    }

    /**
     * Takes the list view from the parent, installs a FixedColumnTableLayoutManager limited by the
     * max_scroll dimension plus additionalSpacing, and caches the view. Throws
     * IllegalStateException when the layout has no recycler view.
     */
    @NonNull
    public OneWayScrollPaceableRecyclerView initRecyclerView(int additionalSpacing) {
        m_recyclerView = (OneWayScrollPaceableRecyclerView) super.getRecyclerView();
        if (m_recyclerView == null) {
            throw new IllegalStateException("Recycler view was not found");
        }

        FixedColumnTableLayoutManager lm = new FixedColumnTableLayoutManager(getContext(),
                AndroidResources.getDimensionPixels(R.dimen.max_scroll),
                additionalSpacing);

        m_recyclerView.setLayoutManager(lm);
        m_recyclerView.setHasFixedSize(true);
        // A null item animator turns off row change animations, so updated cells are redrawn in
        // place.
        m_recyclerView.setItemAnimator(null);

        if (addDividerItemDecoration()) {
            RecyclerView.ItemDecoration decoration = new DividerItemDecoration2(getContext());
            m_recyclerView.addItemDecoration(decoration);
        }

        return m_recyclerView;

    }

    /**
     * Subclasses return false to leave out the row divider decoration.
     */
    public boolean addDividerItemDecoration() {
        return true;
    }

    @Override
    public abstract int getViewportRowsCount();

    @Override
    public abstract void viewportSynch(boolean force);

    public abstract void onViewportPositionChanged(int rows);

    public abstract int layoutResId();
    
    @NonNull
    public abstract ColumnLayout getColumnLayout();

    @NonNull
    public SwipeRefreshLayout getSwipeRefresh() {
        return (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
    }

    /**
     * Implemented by WidgetViewHolder and stored in m_pauseListener, so onPauseGuarded can remove
     * the widget without holding the view holder's type.
     */
    public interface PauseListener {
        void removeWidget();
    }

    /**
     * Reports the first visible row to onViewportPositionChanged while scrolling. During a fling
     * it only records that an update is pending, and reports once the list goes idle, so the
     * viewport is not updated on every frame of the fling.
     */
    public class PortfolioScrollListener implements AbsListView.OnScrollListener {
        public boolean paused = true;
        public int scrollState;
        public boolean pendingUpdate;

        public void setPaused(boolean paused) {
            this.paused = paused;
        }

        public final void notifyViewportChanged(int position) {
            onViewportPositionChanged(position);
        }

        @Override
        public void onScroll(AbsListView absListView, int firstVisibleRow, int numVisible, int totalItemCount) {
            // Paused on pause and on saving state; resumed after view creation and when window
            // focus returns.
            if (paused) {
                return;
            }

            // We do nothing while flinging
            if (scrollState == SCROLL_STATE_FLING) {
                pendingUpdate = true;
            } else {
                pendingUpdate = false;
                notifyViewportChanged(firstVisibleRow);
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView absListView, int newState) {
            scrollState = newState;

            // Update the visible rows after the list view finishes scrolling.
            if (pendingUpdate && newState == SCROLL_STATE_IDLE) {
                pendingUpdate = false;
                // Reads the list's current first position, because the position seen during the
                // fling is out of date.
                notifyViewportChanged(absListView.getFirstVisiblePosition());
            }
        }
    }

    /**
     * Row view holder that hosts the widget fragment; each holder's item view gets a freshly
     * generated id so the fragment manager can add the fragment into that container.
     */
    public class WidgetViewHolder extends RecyclerView.ViewHolder implements PauseListener {

        public WidgetViewHolder(@NonNull final View itemView) {
            super(itemView);
            // A distinct id per holder is what m_widgetLastViewItemId is compared against to tell
            // whether the widget already sits in this row.
            itemView.setId(View.generateViewId());
        }

        @Override
        public void removeWidget() {
            m_pauseListener = null;
            if (m_solvalixWidget != null) {
                getActivity().getSupportFragmentManager().beginTransaction().remove(m_solvalixWidget).commitAllowingStateLoss();
                m_widgetLastViewItemId = -1;
            }
        }

        /**
         * Reuses the fragment kept on the subscription unless a reset was requested or none
         * exists, then moves it into this row and saves it back on the subscription. Example:
         * visible, last id -1, holder id 42 attaches the widget; a second call for holder 42 does
         * nothing unless m_resetWidget is true.
         */
        public void attachWidget() {
            PortfolioWebFragment f = ((BasePortfolioSubscription) getSubscription()).getPortfolioWebFragment();

            if (m_resetWidget || (isVisible() && m_widgetLastViewItemId != itemView.getId())) {
                if (m_resetWidget || f == null) {
                    try {
                        f = PortfolioWebFragment.class.newInstance();
                    } catch (Exception e) {
                        MessageUtils.logError("WebAppViewHolder.attachFragment can't instantiate fragment for class: " + PortfolioWebFragment.class);
                        // If creation fails, the error is logged and the widget stays unattached.
                        return;
                    }
                }

                FragmentActivity fragmentActivity = getActivity();
                // Without an activity nothing is added, and m_resetWidget keeps its value for the
                // next attempt.
                if (fragmentActivity != null) {
                    int id = itemView.getId();
                    FragmentManager fm = fragmentActivity.getSupportFragmentManager();
                    // Removing first detaches the fragment from the row it was in before, because
                    // a fragment can't be added twice; committing now keeps the removal ahead of
                    // the add.
                    fm.beginTransaction().remove(f).commitNowAllowingStateLoss();
                    fm.beginTransaction().add(id, f).commitNowAllowingStateLoss();
                    m_solvalixWidget = f;
                    saveWidget(f);
                    m_widgetLastViewItemId = id;
                    m_pauseListener = this;
                }
            }
        }
    }

    /**
     * Every account change drops the widget, so the next attach builds a new one.
     */
    public BasePortfolioFragment() {
        m_accountListener = changedAccount -> {
            resetWidget();

            // unsubscribe tolerates a missing subscription, while resetWidget above assumes one
            // exists. The screen's (activity's) state: a fragment's own mask has no active check.
            if (!activityStateMask().isActive()) {
                unsubscribe();
            }
        };
    }

    @Override
    public Activity activity() {
        return getActivity();
    }

    /**
     * With the static key, which is the default, the key is resolved from
     * SubscriptionManager.portfolioKey instead of being built from the subscription name;
     * subclasses that return false from useStaticSubscriptionKey get the parent's key.
     */
    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKeyImpl(String subscriptionName, BaseSubscription.SubscriptionKey arg, int contractType) {
        if (useStaticSubscriptionKey()) {
            return SubscriptionManager.portfolioKey.resolve(arg);
        } else {
            return super.createSubscriptionKeyImpl(subscriptionName, arg, contractType);
        }
    }

    public boolean useStaticSubscriptionKey() {
        return true;
    }

    @Override
    public PortfolioSubscriptionHost getBasePortfolioSubscription() {
        return (PortfolioSubscriptionHost)getSubscription();
    }

    /**
     * Reuses an existing root view if there is one, otherwise inflates layoutResId without
     * attaching it to the container.
     */
    @Override
    public View onCreateViewGuarded(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        View view = rootView();
        return view == null ? layoutInflater.inflate(layoutResId(), container, false) : view;
    }

    @Override
    public void onDestroyGuarded() {
        control.Control.getInstance().removeAccountListener(m_accountListener);
        super.onDestroyGuarded();
    }

    /**
     * Passes the result to each child fragment that is an ActivityHost, then to the widget only if
     * it was not among them, so the widget gets it once. After that, a LAYOUT_EDIT result for this
     * screen's column layout marks the columns dirty and refreshes the expanded row.
     */
    @Override
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent intent) {
        int count = 0; // hack to avoid calling onActivityResultGuarded twice
        List<Fragment> list = getChildFragmentManager().getFragments();
        for (Fragment f : list) {
            if (f instanceof ActivityHost) {
                ((ActivityHost) f).onActivityResultGuarded(requestCode, resultCode, intent);
                if (f == m_solvalixWidget) {
                    count++;
                }
            }
        }

        if (count == 0 && m_solvalixWidget != null) {
            m_solvalixWidget.onActivityResultGuarded(requestCode, resultCode, intent);
        }

        if (intent != null && requestCode == RequestCodes.LAYOUT_EDIT) {
            String layoutId = intent.getStringExtra("sab.gt.layout_id");

            if (CoreUtils.stringsEqual(layoutId, this.getColumnLayout().getId()) ) {
                // layout of this screen was changed - mark columns dirty and refresh the row
                BasePortfolioSubscription subscription = (BasePortfolioSubscription) getSubscription();
                // With no subscription or no table state, the layout change is ignored.
                ExpandedRowSubscription rowState = subscription == null ? null : subscription.getTableState();
                if (rowState != null) {
                    rowState.markColumnsDirty();
                    rowState.refreshRow();
                }
            }
        }
    }

    @Override
    public void onPauseGuarded() {
        // Viewport updates stop before the widget is removed and before the parent's pause runs.
        onScrollListener().setPaused(true);
        if (m_pauseListener != null) {
            m_pauseListener.removeWidget();
        }
        super.onPauseGuarded();
    }

    @Override
    public void onPositionClickAction(Position position) {
        openContractDetails(position);
    }

    /**
     * Missing and dummy positions are logged and ignored. In other builds a row with an expander
     * that is not highlighted is expanded; any other row opens contract details.
     */
    @Override
    public void onPositionItemClick(int position, ListItem listItem, Position p) {

        if (p == null) {
            logger().err(".onPositionItemClick absent position");
            return;
        }

        if (p.isDummy()) {
            logger().err("onPositionItemClick. Dummy position:" + p.getDescription());
            return;
        }

        // Internal builds always open details, even for rows with an expander.
        if (AllowedFeatures.isInternalBuild()) {
            onPositionClickAction(p);
        } else if (listItem.hasExpander() && !listItem.isHighlighted()) {
            // The row is expanded in place (TableController.expandAt expands the row at the position).
            adapter().expandAt(position);
        } else {
            onPositionClickAction(p);
        }
    }

    @Override
    public void onSaveInstanceGuarded(@Nullable Bundle outState) {
        super.onSaveInstanceGuarded(outState);

        // After state is saved no viewport updates are sent until window focus returns or a new
        // view is created.
        m_onScrollListener.setPaused(true);
    }

    @Override
    public void onViewCreatedGuarded(final View view, @Nullable Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);

        control.Control.getInstance().addAccountListener(m_accountListener);

        // Resume portfolio list updates.
        m_onScrollListener.setPaused(false);

        // The broadcast observer is added to the view's lifecycle, not the fragment's, so it is
        // tied to the current view.
        Lifecycle l = getViewLifecycleOwner().getLifecycle();
        l.addObserver(new TwsLocalBroadcastObserver(Collections.singletonList("sab.gt.SCROLL_UP_ACTION"), (context, intent) -> {
            RecyclerView rv = getRecyclerView();
            m_scrollToTopRequested = true;
            if (rv != null) {
                // scroll to the top of the list
                rv.smoothScrollToPosition(-10);
            }
            return Unit.INSTANCE;
        }));
    }

    @NonNull
    public PortfolioScrollListener onScrollListener() {
        return m_onScrollListener;
    }

    /**
     * Only regaining focus resumes the listener; losing focus leaves it as it is.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            onScrollListener().setPaused(false);
        }
    }

    /**
     * Gives the subscription a callback that opens the contract details screen for this position
     * through ContractUiUtils; assumes a subscription exists.
     */
    public void openContractDetails(Position position) {
        BasePortfolioSubscription subscription = (BasePortfolioSubscription)getSubscription();
        subscription.openContractDetails(position, () -> ContractUiUtils.openContractDetails(getActivity(), position));
    }

    @Override
    public int listId() {
        return R.id.portfolio_list;
    }

    @Override
    public boolean needMarketDataAvailabilityUpdates() {
        return true;
    }

    /**
     * Scrolls left by the current horizontal offset, which brings the table back to its first
     * column; needs initRecyclerView to have run.
     */
    public void resetHorizontalScroll() {
        m_recyclerView.scrollBy(-m_recyclerView.computeHorizontalScrollOffset(), 0);
    }

    /**
     * Removes the kept widget from the activity's fragment manager, lets it reset itself, sets the
     * reset flag and clears it from the subscription, so the next attachWidget creates a new
     * fragment. Assumes a subscription and an activity exist.
     */
    public void resetWidget() {
        BasePortfolioSubscription subscription = (BasePortfolioSubscription)getSubscription();
        PortfolioWebFragment widget = subscription.getPortfolioWebFragment();
        if (widget != null) {
            getActivity().getSupportFragmentManager().beginTransaction().remove(widget).commitAllowingStateLoss();
            widget.onReset();
        }
        m_resetWidget = true;
        subscription.setPortfolioWebFragment(null);
    }

    /**
     * Storing the widget on the subscription lets it outlive this fragment; clearing the flag lets
     * later attaches reuse it.
     */
    public void saveWidget(PortfolioWebFragment widget) {
        BasePortfolioSubscription subscription = (BasePortfolioSubscription)getSubscription();
        subscription.setPortfolioWebFragment(widget);
        m_resetWidget = false;
    }

    @Override
    public void scrollTo(int firstRow) {
        m_recyclerView.scrollToRow(firstRow);
    }

    @Override
    public void showDataAvailabilityDialog(String accountId, KeyValue tags) {
    }

    /**
     * Marks the subscription as no longer subscribed, and does nothing when there is none.
     */
    public void unsubscribe() {
        BaseSubscription subscription = (BasePortfolioSubscription) getSubscription();
        if (subscription != null) {
            subscription.setSubscribed(false);
        }
    }

    /**
     * Passes a cell update from the expanded row straight to the adapter.
     */
    @Override
    public void onExpandedRowDataUpdate(TableCell cell) {
        adapter().updateCell(cell);
    }
}
