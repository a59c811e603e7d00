/*
 * Shows the Impact watchlist by extending SimpleQuotesFragment with its own layout, loading view,
 * toolbar tools and table adapter. showProgressBar swaps the quotes layout for a loading layout
 * whose dots are animated by m_loadingRunnable, and hideProgressBar swaps them back. The inner
 * QuotesAdapter adds an Impact column, a dismissible notification row whose dismissal is stored
 * through UserPersistentStorage, and placeholder rows whose state follows the page contents and
 * the subscription. The toolbar expansion state is saved in the instance bundle and read back when
 * the view is created, and a local broadcast scrolls the current page up.
 */
package sab.gt.impact.quotes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Annotation;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannedString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import control.Control;

import crypto.ContractClarificationOrigin;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import app.activity.base.BaseActivity;
import app.activity.base.BaseFragmentActivity;
import app.activity.base.TradeLaunchpadActivity;
import app.activity.base.ToolbarHost;
import app.activity.quotes.SimpleQuotesFragment;
import app.activity.quotes.QuotesSubscription;
import app.activity.quotes.WatchlistQuotesAdapter;
import sab.gt.app.R;
import shared.app.BaseClient;
import app.shared.persistent.UserPersistentStorage;
import app.shared.persistent.PersistentSettingsApi;
import app.shared.ui.PageSwiper;
import app.shared.ui.table.BaseFixedColumnTableRowAdapter;
import app.shared.ui.table.OneWayScrollPaceableRecyclerView;
import app.shared.util.AccessibilityUtils;
import app.shared.util.BaseUIUtil;
import app.shared.util.RequestCodes;

import app.compat.AndroidResources;
import app.contract.clarification.ContractClarificationUILogic;
import app.flags.MarketDataField;

import app.quotes.QuotePage;
import app.quotes.QuotesTableRow;
import app.tablemodel.ListItem;

import utils.MessageUtils;
import utils.TwsLocalBroadcastObserver;

public class ImpactQuotesFragment<T extends QuotesSubscription> extends SimpleQuotesFragment<T> {
    private static final int ANIMATION_DELAY = 300;
    private View m_loadingLayout;
    private TextView m_loadingSign;
    private View m_quotesLayout;
    /**
     * Defaults to expanded. onCreateViewGuarded overwrites it from a saved bundle, and it is
     * handed to the base class through toolbarExpanded().
     */
    private Boolean m_toolbarExpanded = true;
    /**
     * Cycles the loading sign through one, two and three dots and then back to empty, one step
     * every 300 ms. For example, ".." (length 2) becomes "...", and "..." (length 3) becomes "".
     * The runnable reposts itself only while the subscription still cannot subscribe and the
     * fragment has an activity, so the first failed check ends the cycle.
     */
    private final Runnable m_loadingRunnable = new Runnable() {
        @Override
        public void run() {
            if (!ImpactQuotesFragment.this.getSubscription().canSubscribeNow() && ImpactQuotesFragment.this.getActivity() != null) {
                CharSequence sign = ImpactQuotesFragment.this.m_loadingSign.getText();
                int length = sign.length();
                ImpactQuotesFragment.this.m_loadingSign.setText(length < 3 ? ((Object) sign) + "." : "");
                ImpactQuotesFragment.this.m_loadingSign.postDelayed(ImpactQuotesFragment.this.m_loadingRunnable, 300L);
            }
        }
    };

    /**
     * Rebuilds the toolbar tools from scratch: existing tool views are cleared, then only the
     * navigation root gets the edit-watchlist button. Each view returned by addToolbarToolView
     * gets the same click handler and accessibility description. The toolbar is refreshed even
     * when no button was added, so the cleared tools disappear.
     */
    public void addConfigureToToolbar() {
        ToolbarHost tools = accessor();
        if (tools != null) {
            tools.clearToolbarToolViews();
            if (isNavigationRoot()) {
                Iterable iterable = tools.addToolbarToolView(R.drawable.watchlist_edit, -1, "modify");
                Iterator it = iterable.iterator();
                while (it.hasNext()) {
                    View v = (View) it.next();
                    v.setOnClickListener(v1 -> openEditPage((BaseActivity) ImpactQuotesFragment.this.getActivity()));
                    v.setContentDescription(AndroidResources.getString(R.string.EDIT_WATCHLIST));
                }
            }
            tools.refreshToolbar();
        }
    }

    /**
     * Each quote page gets the Impact QuotesAdapter below instead of the default adapter.
     */
    @Override
    public app.activity.quotes.QuotesAdapter createQuotesAdapter(QuotePage page, boolean isSharedSubscription) {
        return new QuotesAdapter(page, isSharedSubscription);
    }

    @Override
    public String getTitle() {
        return AndroidResources.getString(R.string.WATCHLIST);
    }

    @Override
    public void hideProgressBar() {
        // The loading view and the quotes view are never
        // shown together.
        this.m_loadingLayout.setVisibility(View.GONE);
        this.m_quotesLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean isPrivacyModeToggleEnabled() {
        return true;
    }

    public int layoutId() {
        return R.layout.impact_quotes;
    }

    @Override
    public String layoutType() {
        return "IMPACT_WATCHLIST";
    }

    @Override
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        setActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onActivityResultInt(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are dropped and never reach the base class. An OK result
        // from the page editor that carries data goes to onSymbolsEdited. Any other OK result,
        // including an editor result without data, goes to the base handler.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == RequestCodes.PAGE_EDIT_REQUEST && data != null) {
                onSymbolsEdited(data);
            } else {
                super.onActivityResultInt(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        // requireViewById throws if the layout lacks any of these three views, so the show and
        // hide methods use the fields without null checks.
        View fragmentView = inflater.inflate(layoutId(), container, false);
        this.m_quotesLayout = fragmentView.requireViewById(R.id.quotes_layout);
        this.m_loadingLayout = fragmentView.requireViewById(R.id.loading_layout);
        this.m_loadingSign = (TextView) fragmentView.requireViewById(R.id.loading_sign);
        // Without a saved bundle, the field keeps its default of true; a bundle without the key
        // also yields true.
        if (bundle != null) {
            this.m_toolbarExpanded = Boolean.valueOf(bundle.getBoolean("toolbar_expanded", true));
        }
        return fragmentView;
    }

    @Override
    public void onSaveInstanceGuarded(Bundle bundle) {
        super.onSaveInstanceGuarded(bundle);
        // The state is saved only when the activity has a toolbar collapser. Otherwise the key is
        // left out, and the restore falls back to expanded.
        BaseActivity activity = getBaseActivity();
        if (activity != null && activity.getTwsToolbarCollapser() != null) {
            bundle.putBoolean("toolbar_expanded", activity.getTwsToolbarCollapser().isExpanded());
        }
    }

    /**
     * Applies the page editor's result. Pages listed under the modified-pages key are reloaded
     * through onPageContentChanged, and data availability is checked again; both steps are skipped
     * when the intent has no extras. The scroll-adjusted flag is then cleared so restoreState may
     * shift an empty page again, and the current page is restored. The cast expects the current
     * adapter to be the one made by createQuotesAdapter.
     */
    public void onSymbolsEdited(Intent intent) {
        Bundle modifiedData = intent.getExtras();
        if (modifiedData != null) {
            String[] modifiedPages = modifiedData.getStringArray("sab.gt.form.quotes.quotesPageContentModified");
            if (modifiedPages != null) {
                onPageContentChanged(modifiedPages);
            }
            checkDataAvailability();
        }
        ((QuotesAdapter) getCurrentAdapter()).setScrollAdjusted(false);
        restoreCurrentPage();
    }

    @Override
    public void onViewCreatedGuarded(View fragmentView, Bundle savedInstanceData) {
        super.onViewCreatedGuarded(fragmentView, savedInstanceData);
        addConfigureToToolbar();
        // The observer is bound to the view lifecycle, so it follows the view rather than the
        // fragment. On the scroll-up action it smoothly scrolls the current page's list. It stops
        // quietly if the swiper, the page holder or the recycler is missing. The lambda returns
        // Unit because the callback is a Kotlin Function2.
        getViewLifecycleOwner().getLifecycle().addObserver(new TwsLocalBroadcastObserver(
                Collections.singletonList("sab.gt.SCROLL_UP_ACTION"), (action, extras) -> {
            PageSwiper swiper = pageSwiper();
            if (swiper != null) {
                PageSwiper.PageViewHolder holder = swiper.getCurrentPageViewHolder();
                if (holder != null) {
                    RecyclerView currentPageRecycler = holder.getRecycler();
                    if (currentPageRecycler != null) {
                        currentPageRecycler.smoothScrollToPosition(-10);
                    }
                }
            }
            return Unit.INSTANCE;
        }));
    }

    @Override
    public RecyclerView.OnScrollListener quotePageScrollListener() {
        // On every scroll, a host that is a TradeLaunchpadActivity is asked to shrink or expand
        // its floating button for that list; other hosts ignore scrolls.
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                FragmentActivity activity = ImpactQuotesFragment.this.getActivity();
                if (activity instanceof TradeLaunchpadActivity) {
                    ((TradeLaunchpadActivity) activity).shrinkExpandFab(recyclerView);
                }
            }
        };
    }

    @Override
    public String screenNameForFeedback() {
        return "Watchlist";
    }

    @Override
    public void showProgressBar() {
        // The loading layout replaces the quotes layout, and the first dot step runs after 300 ms.
        this.m_loadingLayout.setVisibility(View.VISIBLE);
        this.m_quotesLayout.setVisibility(View.GONE);
        this.m_loadingSign.postDelayed(this.m_loadingRunnable, 300L);
    }

    @Override
    public BaseFragmentActivity.ToolbarBehavior toolbarBehavior() {
        return BaseFragmentActivity.ToolbarBehavior.SHRINK;
    }

    @Override
    public Boolean toolbarExpanded() {
        return this.m_toolbarExpanded;
    }

    /**
     * Table adapter for one watchlist page, built on WatchlistQuotesAdapter with Impact row,
     * placeholder and header layouts. Besides quote rows, it may hold an ImpactTableModel
     * notification row at index 0. That row gets view type 17 and a NotificationViewHolder, while
     * placeholder rows get a FakeRowViewHolder. scrollAdjusted records whether restoreState has
     * already shifted an empty page in landscape.
     */
    public class QuotesAdapter extends WatchlistQuotesAdapter {
        public boolean scrollAdjusted = false;

        public QuotesAdapter(QuotePage quotePage, boolean isSharedSubscription) {
            super(ImpactQuotesFragment.this, quotePage, isSharedSubscription, ImpactQuotesFragment.this.m_tableRowListener, ImpactQuotesFragment.this.getSubscription(), R.layout.impact_quote_row, R.layout.impact_quote_row_fake, R.layout.impact_table_header_row, "IMPACT_WATCHLIST");
        }

        /**
         * True when at least one of the page's quotes passes the base adapter's ROW_FILTER.
         * isShowingPlaceholder returns this value.
         */
        private boolean hasContracts() {
            return !BaseUIUtil.filterTableList(this.pageSource.getQuotes(), app.activity.quotes.QuotesAdapter.ROW_FILTER).isEmpty();
        }

        @Override
        public void addSummaryRow() {
            // The notification row goes ahead of the rows the base class built, and only while the
            // shown flag is unset. With no settings storage, no row is added.
            super.addSummaryRow();
            PersistentSettingsApi persistentSettings = UserPersistentStorage.getInstance();
            if (persistentSettings != null && !persistentSettings.isShownImpactWatchlistNotification()) {
                getRows().add(0, new ImpactTableModel());
            }
        }

        @Override
        public BaseFixedColumnTableRowAdapter.PlaceholderHolder createPlaceholderHolder(View v) {
            return new FakeRowViewHolder(v);
        }

        /**
         * Mirrors addSummaryRow: with storage present, the header row shows exactly when the
         * notification row is absent. With no storage, the header shows and no notification row
         * exists.
         */
        @Override
        public boolean hasHeaderRow() {
            PersistentSettingsApi persistentSettings = UserPersistentStorage.getInstance();
            return persistentSettings == null || persistentSettings.isShownImpactWatchlistNotification();
        }

        @Override
        public void onRowSelected(QuotesTableRow row) {
            // After the base selection handling, the subscription refreshes its security types if
            // it is ready.
            super.onRowSelected(row);
            ((QuotesSubscription) ImpactQuotesFragment.this.getOrCreateSubscription()).refreshSecTypesIfReady();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // view type of the watchlist notification row
            if (17 == viewType) {
                return new NotificationViewHolder(inflateLayout(R.layout.impact_quote_notification_row_fake, viewGroup));
            }
            return super.onCreateViewHolder(viewGroup, viewType);
        }

        @Override
        public List collectColumnIds() {
            // Relies on the base list being mutable; the Impact field is appended after the base
            // columns.
            List collectColumnIds = super.collectColumnIds();
            collectColumnIds.add(MarketDataField.IMPACT_FIELD);
            return collectColumnIds;
        }

        public void setScrollAdjusted(boolean adjust) {
            this.scrollAdjusted = adjust;
        }

        /**
         * An ImpactTableModel row yields 17, which onCreateViewHolder maps to the notification
         * layout. Other rows call super.getPlaceholderViewType directly, because this class's
         * getPlaceholderViewType delegates back here and would otherwise recurse.
         */
        public int viewTypeFor(QuotesTableRow row) {
            if (row instanceof ImpactTableModel) {
                return 17;
            }
            return super.getPlaceholderViewType(row);
        }

        /**
         * The cast means every item passed in must be a QuotesTableRow.
         */
        @Override
        public int getPlaceholderViewType(ListItem e) {
            return this.viewTypeFor((QuotesTableRow) e);
        }

        public void select(ListItem item) {
            onRowSelected((QuotesTableRow) item);
        }

        /**
         * Placeholder row that stands in for quotes. It switches its add, empty, loading, brand,
         * gfis and fab-placeholder views between the two states chosen by BaseViewHolder.onBind.
         */
        public class FakeRowViewHolder extends BaseViewHolder {
            public final View addRow;
            public final ContractClarificationUILogic contractRow;
            public final TextView loadingText;
            public final View emptyRow;
            public final TextView brandLabel;
            public final View gfisView;
            public final View fabPlaceholder;

            public FakeRowViewHolder(View v) {
                super(v);
                // The fake row layout must contain each of these views, because the state methods
                // and the empty-row listener use them without null checks.
                this.loadingText = (TextView) v.findViewById(R.id.FAKE_ROW_LOADING);
                this.addRow = v.findViewById(R.id.FAKE_ROW_ADD);
                this.emptyRow = v.findViewById(R.id.FAKE_ROW_EMPTY);
                this.brandLabel = (TextView)v.findViewById(R.id.brandLabel);
                this.gfisView = v.findViewById(R.id.gfis);
                this.fabPlaceholder = v.findViewById(R.id.fab_placeholder);
                // The add and edit buttons are optional; when present, each gets its click handler
                // and the button accessibility delegate.
                View button = v.findViewById(R.id.add_contract_button);
                View.OnClickListener onAddContractClick = v1 -> FakeRowViewHolder.this.onAddContractClick(v1);
                if (button != null) {
                    button.setOnClickListener(onAddContractClick);
                    AccessibilityUtils.postButtonDelegate(button);
                }
                View editButton = v.findViewById(R.id.edit_watchlist_button);
                View.OnClickListener onEditWatchlistClick = v1 -> FakeRowViewHolder.this.onEditWatchlistClick(v1);
                if (editButton != null) {
                    editButton.setOnClickListener(onEditWatchlistClick);
                    AccessibilityUtils.postButtonDelegate(editButton);
                }
                // Tapping the empty row has the same effect as the add button.
                this.emptyRow.setOnClickListener(onAddContractClick);
                this.contractRow = new ContractClarificationUILogic(v, -1);
            }

            private void onAddContractClick(View view) {
                QuotesAdapter.selectPage(QuotesAdapter.this, this.position);
            }

            public final void onEditWatchlistClick(View view) {
                ImpactQuotesFragment.this.openEditPage((BaseActivity)ImpactQuotesFragment.this.getActivity());
            }

            @Override
            public void applyDataState(boolean hasConids) {
                this.addRow.setVisibility(View.GONE);
                this.emptyRow.setVisibility(hasConids ? View.GONE : View.VISIBLE);
                this.loadingText.setVisibility(hasConids ? View.VISIBLE : View.GONE);
                this.brandLabel.setVisibility(hasConids ? View.GONE : View.VISIBLE);
                this.gfisView.setVisibility(hasConids ? View.GONE : View.VISIBLE);
                this.fabPlaceholder.setVisibility(View.GONE);
                this.contractRow.hide();
            }

            @Override
            public void applyLoadingState() {
                this.addRow.setVisibility(View.VISIBLE);
                this.emptyRow.setVisibility(View.GONE);
                this.loadingText.setVisibility(View.GONE);
                this.brandLabel.setVisibility(Control.isMobileBuild() ? View.GONE : View.VISIBLE);
                this.gfisView.setVisibility(View.VISIBLE);
                this.fabPlaceholder.setVisibility(View.VISIBLE);
                List conids = ((QuotesSubscription) ImpactQuotesFragment.this.getOrCreateSubscription()).getKeys();
                if (!conids.isEmpty()) {
                    this.contractRow.showClarifications(conids, ContractClarificationOrigin.CONTRACT_LIST);
                }
            }
        }

        /**
         * Shared base for the fake and notification rows. Each subclass supplies a loading state
         * and a data state, and onBind picks one on every bind.
         */
        public abstract class BaseViewHolder extends BaseFixedColumnTableRowAdapter.PlaceholderHolder {
            public BaseViewHolder(View v) {
                super(v);
            }

            public abstract void applyDataState(boolean hasConids);

            public abstract void applyLoadingState();

            @Override
            public void onBind() {
                // The loading state applies when the page has at least one quote passing
                // ROW_FILTER. Otherwise the data state applies, with hasConids true once the
                // subscription no longer needs subscribing.
                if (isShowingPlaceholder(QuotesAdapter.this)) {
                    applyLoadingState();
                } else {
                    applyDataState(!((QuotesSubscription) ImpactQuotesFragment.this.getOrCreateSubscription()).isSubscribeNeeded());
                }
            }
        }

        /**
         * Binds the notification row. Its title and description depend on whether the page is
         * hidden, and the dismiss button records in persistent settings that the notification was
         * shown.
         */
        public class NotificationViewHolder extends BaseViewHolder {
            public final View notificationContainer;

            public NotificationViewHolder(View v) {
                super(v);
                this.notificationContainer = v.findViewById(R.id.notification_container);
                v.findViewById(R.id.dismiss).setOnClickListener(v1 -> NotificationViewHolder.this.onDismissClick(v1));
                TextView title = (TextView) v.findViewById(R.id.title);
                // getPageModel and getPageSource both return the adapter's pageSource, so the
                // title and the description follow the same hidden flag.
                title.setText(getPageModel(QuotesAdapter.this).isHidden() ? R.string.IMPACT_WATCHLIST_NOTIFICATION_TITLE_VALUES : R.string.IMPACT_WATCHLIST_NOTIFICATION_TITLE_TOP_STOCKS);
                bindDescription(v);
            }

            /**
             * The string resource must come back as a SpannedString carrying at least one
             * Annotation span; otherwise the cast or annotations[0] fails. Only the first
             * annotation's range becomes a link, coloured with the theme's colorPrimary and not
             * underlined. A click on it opens a fixed URL through BaseClient.
             */
            public final void bindDescription(View v) {
                SpannedString template = (SpannedString) getOuterFragment().getText(getPageSource(QuotesAdapter.this).isHidden() ?
                        R.string.IMPACT_WATCHLIST_NOTIFICATION_DESC_VALUES :
                        R.string.IMPACT_WATCHLIST_NOTIFICATION_DESC_TOP_STOCKS);
                Annotation[] annotations = template.getSpans(0, template.length(), Annotation.class);
                int start = template.getSpanStart(annotations[0]);
                int end = template.getSpanEnd(annotations[0]);
                // A SpannableString copy is needed because a SpannedString cannot take new spans.
                SpannableString link = new SpannableString(template);
                ClickableSpan clickableLink = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        BaseClient.getInstance().openUrl("https://portfolio-service.example");
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setUnderlineText(false);
                    }
                };
                link.setSpan(clickableLink, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                int color = BaseUIUtil.getThemeColor(v.getContext(), R.attr.colorPrimary);
                link.setSpan(new ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                TextView description = v.findViewById(R.id.population_description);
                description.setText(link);
                // LinkMovementMethod lets the ClickableSpan receive taps inside the TextView.
                description.setMovementMethod(LinkMovementMethod.getInstance());
            }

            /**
             * Nothing changes when settings storage is missing. Otherwise the method sets the flag
             * read by addSummaryRow and hasHeaderRow, then refreshes the adapter.
             */
            private void onDismissClick(View v) {
                PersistentSettingsApi persistentSettings = UserPersistentStorage.getInstance();
                if (persistentSettings != null) {
                    persistentSettings.setShownImpactWatchlistNotification(true);
                    QuotesAdapter.this.refreshView();
                }
            }

            /**
             * The notification body is visible only in the loading state, that is, when the page
             * has filtered quotes.
             */
            @Override
            public void applyDataState(boolean hasConids) {
                this.notificationContainer.setVisibility(View.GONE);
            }

            @Override
            public void applyLoadingState() {
                this.notificationContainer.setVisibility(View.VISIBLE);
            }
        }

        final ImpactQuotesFragment getOuterFragment() {
            return ImpactQuotesFragment.this;
        }

        public static boolean isScrollAdjustedFor(ImpactQuotesFragment.QuotesAdapter adapter) {
            return adapter.scrollAdjusted;
        }

        public static void setScrollAdjustedFor(ImpactQuotesFragment.QuotesAdapter adapter, boolean scrollAdjusted) {
            adapter.scrollAdjusted = scrollAdjusted;
        }

        /**
         * Returns hasContracts, so a placeholder row binds its loading state whenever the page has
         * a filtered quote.
         */
        public static boolean isShowingPlaceholder(ImpactQuotesFragment.QuotesAdapter adapter) {
            return adapter.hasContracts();
        }

        public static void selectPage(ImpactQuotesFragment.QuotesAdapter adapter, int pageIndex) {
            adapter.addContract(pageIndex);
        }

        /** The fake row's add: the watchlist takes contracts picked in the contract search (the Add instrument action). */
        public void addContract(int position) {
            getOuterFragment().onAddQuote();
        }

        public static QuotePage getPageModel(ImpactQuotesFragment.QuotesAdapter adapter) {
            return adapter.pageSource;
        }

        public static QuotePage getPageSource(ImpactQuotesFragment.QuotesAdapter adapter) {
            return adapter.pageSource;
        }

        @Override
        public void restoreState(RecyclerView recyclerView) {
            super.restoreState(recyclerView);
            BaseUIUtil.runOnUiOrPlatform(new Runnable() {
                @Override
                public void run() {

                    if (ImpactQuotesFragment.this.isResumed()) {
                        if (getPage().getQuotes().isEmpty() && recyclerView.getChildCount() > 1) {
                            View addContractView = recyclerView.getChildAt(1);
                            if (addContractView != null) {
                                if (!isScrollAdjustedFor(QuotesAdapter.this) && !BaseUIUtil.isPortrait(ImpactQuotesFragment.this.getContext())) {
                                    setScrollAdjustedFor(QuotesAdapter.this, true);

                                    PageSwiper.PageViewHolder currentPageViewHolder = ImpactQuotesFragment.this.pageSwiper().getCurrentPageViewHolder();
                                    if (currentPageViewHolder != null) {
                                        OneWayScrollPaceableRecyclerView recycler =currentPageViewHolder.getRecycler();
                                        recycler.smoothScrollBy(0, recycler.getHeight() / 2);
                                    }
                                }
                            } else {
                                MessageUtils.logError("no ADD contract row found to adjust for page "+getPage());
                            }
                        }
                    } else {
                        MessageUtils.logWarning("QuotesAdapter restore ignored since fragment already detached from activity");
                    }
                }
            });
        }
    }

    /**
     * Static accessors for the loading runnable and the loading sign view.
     */
    public static Runnable getLoadingRunnable(ImpactQuotesFragment fragment) {
        return fragment.m_loadingRunnable;
    }

    public static TextView getLoadingSign(ImpactQuotesFragment fragment) {
        return fragment.m_loadingSign;
    }
}
