/*
 * Drives the screen shown after an order is submitted: a status header with an icon and
 * description, an order summary list, a row of follow-up order actions, an optional chart in a
 * details panel, and embedded calendar or post-trade web content. A
 * PostTradeExperienceSubscription built from the fragment arguments supplies the order, the
 * contract and underlying records, the summary and the chart subscription. Record and order
 * updates flow through updateFromRecord and updateMainOrderFromOrderData into
 * localUpdateMainOrderFromOrderData. That method sets m_subscribeState to SUBSCRIBED while order
 * data is missing and to SUCCEEDED once it is present, then refreshes the views.
 * orderRequestFailed sets FAILED, and each visibility helper reads that shared state to hide or
 * show its section. The details toggle flips the subscription's auto-update flag, which decides
 * whether the details panel and chart are started or torn down.
 */
package trading.activity.orders;

import app.config.AppServices;

import account.Account;
import account.AllocationDataHolder;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import control.AllowedFeatures;
import control.Control;
import control.MarketDataChanges;
import control.OrderTicket;
import control.Record;

import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;
import kotlin.Unit;

import orders.OrderDisplayModel;
import orders.OrderRulesResponse;
import orders.OrderSubscription;
import orders.OrdersListener;

import org.json.JSONException;

import app.activity.base.BaseActivity;
import sab.gt.activity.alrafen.AlraFenActivity;
import sab.gt.activity.calendar.CalendarFragment;
import sab.gt.chart.FullScreenChartActivity;
import sab.gt.activity.combo.webapp.WebAppComboActivity;
import app.activity.contractdetails2.OrderActions;
import sab.gt.activity.customereffortscore.BaseGarsaNorScoreBottomSheet;
import sab.gt.activity.orders.posttrade.OrderSummaryAdapter;
import sab.gt.activity.orders.posttrade.OrderSummarySection;
import sab.gt.activity.orders.posttrade.OrderSummaryData;
import sab.gt.activity.melneno.restapiwebapp.posttrade.PostTradeWebAppFragment;
import sab.gt.app.R;
import app.shared.activity.base.ActivityStateHandler;
import app.shared.activity.base.BaseSubscription;
import app.shared.activity.base.ChartSubscription;
import app.shared.activity.orders.ManualCancelHandler;
import app.shared.activity.orders.OrderActivityBase;
import app.shared.activity.orders.OrderEntryView2;
import app.shared.activity.orders.OrderUtils;
import shared.app.BaseTwsPlatform;
import app.shared.chart.ChartAdapter;
import app.shared.chart.ChartTarget;
import app.shared.chart.ChartView;
import app.shared.chart.XScroll;
import app.shared.fyi.TradePushAdvBottomSheet;
import app.shared.fyi.TradePushAdvShowPoint;
import app.trader.shared.options.OptionsUtils;
import app.trader.shared.options.OptionsWizardParams;
import sab.gt.shared.orders.OrderStatus;
import app.shared.persistent.AppConfig;
import app.shared.recurringinvestment.RecurringInvestment;
import app.shared.recurringinvestment.RecurringInvestmentManager;
import app.shared.ui.component.ChevronToggle;
import app.shared.util.BaseUIUtil;
import app.shared.util.ContractUiUtils;
import app.shared.web.WebAppParams;

import app.contract.state.ContractSelectedParcelable;
import app.alerts.AlertsUtility;
import app.compat.AndroidResources;
import app.contract2.SecType;
import text.CoreUtils;
import utils.FeaturesHelper;
import utils.MessageUtils;
import utils.StringHelper;
import utils.TextSpanUtils;

/**
 * Implements OrderEntryView2 so the shared order and cancel code can call back into it, including
 * ManualCancelHandler, which receives this fragment. Implements ChartPaintFragment so the chart
 * subscription can reach the current ChartAdapter through getChartPaintCallback.
 */
public class PostTradeExperienceFragment
    extends BasePostTradeExperienceFragment<PostTradeExperienceSubscription>
    implements OrderEntryView2,
    ChartSubscription.ChartPaintFragment
{
    /**
     * Tag under which the calendar child fragment is stored; addChildFragmentIfNeeded looks it up
     * so a recreated view does not add a second calendar fragment.
     */
    private static final String CALENDAR_WEBAPP_FRAGMENT_NAME = "CalendarWebappFragment";
    /**
     * Tag for the post-trade web app child fragment, used the same way as the calendar tag to
     * avoid duplicate adds.
     */
    private static final String POSTTRADE_WEBAPP_FRAGMENT_NAME = "PostTradeWebappFragment";

    private View m_tryAlsoContainer;
    private HorizontalScrollView m_buttonsScroll;
    private ImageView m_ocaStatusImage;
    private ViewGroup m_statusImageHolder;
    private ViewGroup m_chartHolder;
    private ViewGroup m_calendarWebAppLayout;
    private View m_postTradeWebAppContainer;
    private TextView m_orderStatusDesc;
    private XScroll m_xScroll;
    private OrderActionsViewModel m_orderActionsVM;
    private View m_orderActionsNewBadgeEnd;
    private TextView m_sizeAndFills;
    private TextView m_upcomingFor;
    private ChevronToggle m_toggleDetailsButtonViewHolder;
    private TextView m_orderDescription;
    /**
     * Created once with the fragment rather than per view. For OCA orders it receives the summary
     * items; for other orders it receives one "main_order" section built in
     * updateNonOcaTableFromStatusRecordOrderData.
     */
    private OrderSummaryAdapter m_orderSummaryAdapter = new OrderSummaryAdapter();
    private View m_alraFenBtn;
    private View m_optionBtn;
    private View m_moreDetailsPanel;
    private Button m_viewTradesButton;
    /**
     * Non-null only between startChart and destroyChartAdapter. getChartPaintCallback hands out
     * this field, so the chart subscription gets null while no chart is running.
     */
    private ChartAdapter m_chartAdapter;

    /**
     * Opens the full-screen chart only when the fragment arguments hold a contract parcelable
     * under the contract-details key, and passes it on under the same key; with no arguments or no
     * parcelable the click does nothing.
     */
    private final View.OnClickListener m_chartClickListener =
        view ->
        {
            final Bundle arguments = getArguments();

            final Parcelable contractSelectedParcelable = arguments != null ? arguments.getParcelable("sab.gt.contractdetails.data") : null;

            if (contractSelectedParcelable != null)
            {
                final Intent intent = new Intent(activity(), FullScreenChartActivity.class);

                intent.putExtra("sab.gt.contractdetails.data", contractSelectedParcelable);
                activity().startActivity(intent);
            }
        };

    /**
     * Casts the host to BaseActivity; the dialog and action code in this class relies on that host
     * type, and the result is null while the fragment is detached.
     */
    @Override public BaseActivity activity()
    {
        return (BaseActivity) getActivity();
    }

    /**
     * The child fragment manager restores existing children after recreation, so a fragment is
     * added only when none with this tag is present. For example, on a second onViewCreatedGuarded
     * after rotation, the restored calendar fragment is found and no transaction is committed.
     */
    private void addChildFragmentIfNeeded(String fragmentTag, int containerId, Class<? extends Fragment> fragmentClass, Bundle args)
    {
        final FragmentManager fragmentManager = getChildFragmentManager();
        final Fragment existingFragment = fragmentManager.findFragmentByTag(fragmentTag);

        if (existingFragment == null)
        {
            fragmentManager.beginTransaction()
                .add(containerId, fragmentClass, args, fragmentTag)
                .commit();
        }
    }

    /**
     * The extra args are ignored. requireArguments throws IllegalStateException when the fragment
     * was created without an arguments bundle.
     */
    @Override public PostTradeExperienceSubscription createSubscription(BaseSubscription.SubscriptionKey subscriptionKey, Object... args)
    {
        return new PostTradeExperienceSubscription(subscriptionKey, requireArguments());
    }

    private void applyCalendarVisibility()
    {
        // The calendar layout may be absent from the inflated view, in which case there is nothing
        // to show or hide.
        if(m_calendarWebAppLayout == null)
            return;

        PostTradeExperienceSubscription subscription = getSubscription();

        // All four conditions must hold: the order load succeeded, a subscription exists, the
        // post-trade web app is off, and the calendar is allowed for the subscription's security
        // type. While the state is still SUBSCRIBED, the calendar stays gone even for an allowed
        // type.
        boolean calendarVisible = (m_subscribeState == OrderStatusRequest.SUCCEEDED) && subscription != null &&
                                  !Control.getInstance().getCacheManager().isPostTradeWebappEnabled() &&
                                  app.shared.util.CdUtils.calendarAllowed(subscription.getSecType());

        BaseUIUtil.setVisibleOrGone(m_calendarWebAppLayout, calendarVisible);
    }

    private void applyFailStateIfNeeded()
    {
        // Does nothing unless the request failed. Each helper called below checks FAILED or
        // SUCCEEDED itself, so the description, size and fills, try-also row and web app hide, and
        // the details toggle, calendar and action buttons hide because the state is not SUCCEEDED.
        if (m_subscribeState == OrderStatusRequest.FAILED)
        {
            updateOrderStatusIcon(OrderIconStatus.FAILED);
            m_orderStatusDesc.setText(AndroidResources.getString(R.string.ERR_ORDER_SUBMIT));
            updateOrderDescriptionVisibility();
            updateSizeAndFillsVisibility();
            updateOrderDetailsButtonVisibility();
            updateTryAlsoVisibility();
            applyCalendarVisibility();
            updatePostTradeWebAppVisibility();
            updateButtonsScrollVisibility();
        }
    }

    /**
     * Runs from the YES button of dialog 12. Without an order or without order source data, it
     * only logs an error and nothing is cancelled.
     */
    private void cancelOrder()
    {
        final ManualCancelHandler handler = new ManualCancelHandler(this);
        final PostTradeExperienceSubscription subscription = getSubscription();
        final OrderDisplayModel order = subscription != null ? subscription.getOrder() : null;

        if (order != null && order.hasSource())
        {
            // Hands the order's allocation, as an Account, to ManualCancelHandler, which calls
            // back into this fragment through the OrderEntryView2 methods below.
            handler.handleCancel((Account) order.getAllocation());
        }
        else
        {
            MessageUtils.logError("PostTradeExperienceFragment.cancelOrder failed: no activity or order data is missing");
        }
    }

    private void createAndOpenAlert()
    {
        final PostTradeExperienceSubscription subscription = getSubscription();

        if (subscription == null)
        {
            return;
        }

        final OrderDisplayModel order = subscription.getOrder();
        final Bundle arguments = getArguments();

        // Every input to the alert intent must be present; otherwise the action silently does
        // nothing.
        if (order == null || !order.hasSource() || arguments == null)
        {
            return;
        }

        final Activity activity = activity();
        final ContractSelectedParcelable contractSelectedParcelable = (ContractSelectedParcelable) arguments.getParcelable("sab.gt.contractdetails.data");
        // The account is passed only when the allocation is an Account; any other allocation type
        // builds the intent with a null account.
        final Account order1 = order.getAllocation() instanceof Account ? (Account) order.getAllocation() : null;
        final Intent intent = OrderActions.buildAlertIntent(activity, contractSelectedParcelable, subscription.getSecType().getCode(), order1);
        activity.startActivity(intent);
    }

    /**
     * Removes the chart views first, then, if an adapter exists, calls onAttachTo(this) on the
     * chart subscription before destroying the adapter. The field is cleared at the end so
     * getChartPaintCallback returns null and a later startChart builds a fresh adapter.
     */
    private void destroyChartAdapter()
    {
        if (m_chartHolder != null)
        {
            m_chartHolder.removeAllViews();
        }

        if (m_chartAdapter != null)
        {
            PostTradeExperienceSubscription subscription = getSubscription();
            ChartSubscription stateHandler = subscription != null ? subscription.getChartSubscription() : null;

            if (stateHandler != null)
            {
                stateHandler.onAttachTo(this);
            }

            m_chartAdapter.destroy();
            m_chartAdapter = null;
        }
    }


    /**
     * Cancelling is allowed only while a subscription exists and reports the order as cancellable.
     */
    @Override public boolean cancelIsAllowed()
    {
        OrderActivityBase subscription = getSubscription();
        return (subscription != null && subscription.isCancellable());
    }

    /**
     * The subscription itself serves as the listener for cancel results; this is null when no
     * subscription exists.
     */
    @Override public OrdersListener cancelOrderProcessor()
    {
        return getSubscription();
    }

    /**
     * Closes the subscription as soon as a cancel begins; the call is skipped when no subscription
     * exists.
     */
    @Override public void cancelStarted()
    {
        OrderActivityBase subscription = getSubscription();

        if (subscription != null)
        {
            subscription.onClose();
        }
    }

    /**
     * Uses getOrCreateSubscription, so a subscription always exists here; the directed exchange
     * panel is disallowed for OCA summaries.
     */
    @Override public boolean directedExchangePanelAllowed()
    {
        return !getOrCreateSubscription().getSummary().isOca();
    }

    @Override public void displayCESIfNeeded()
    {
        // Uses the child fragment manager so any bottom sheet shown belongs to this fragment
        // rather than the activity.
        BaseGarsaNorScoreBottomSheet.showIfTriggerMatches("367669969", getChildFragmentManager());
    }

    /**
     * Exposes the base view lookup through the OrderEntryView2 interface;
     * updateRecurringInvestment also uses it to find the new-badge view.
     */
    @Override public View findViewById(int id)
    {
        return super.findViewById(id);
    }

    /**
     * Only adds the fragment; whether the layout is shown is decided separately by
     * applyCalendarVisibility.
     */
    private void initCalendarWebapp(View rootView)
    {
        m_calendarWebAppLayout = rootView.findViewById(R.id.calendar_webapp_layout);

        AllowedFeatures allowedFeatures = Control.getInstance().getCacheManager();

        // The calendar is skipped when the post-trade web app replaces it, when the calendar
        // feature is off, or when the layout lacks the container.
        if (allowedFeatures.isPostTradeWebappEnabled() || !allowedFeatures.isCalendarEnabled() || m_calendarWebAppLayout == null)
            return;

        OrderActivityBase subscription = getSubscription();

        if (subscription == null)
        {
            logger().err(".initCalendarWebapp can't init Calendar webapp. Subscription is null");
            return;
        }

        // The web app parameters carry the contract's conid-exchange text and are marked embedded,
        // then travel to CalendarFragment inside its arguments bundle.
        WebAppParams params = new WebAppParams();
        params.setConidExStr(subscription.getConidExchange().toString());
        params.setEmbedded(true);

        Bundle args = new Bundle();
        args.putParcelable("sab.gt.activity.webapp.url.data", params);

        addChildFragmentIfNeeded(CALENDAR_WEBAPP_FRAGMENT_NAME,
        R.id.calendar_webapp_frag_container,
        CalendarFragment.class,
        args);
    }

    /**
     * Mirrors initCalendarWebapp, but for the post-trade web app, and is enabled by the opposite
     * flag. Container visibility is set before the child fragment is added, so a FAILED state
     * keeps the container hidden.
     */
    private void initPostTradeWebapp(View rootView) {
        m_postTradeWebAppContainer = rootView.findViewById(R.id.post_trade_exp_webapp_frag_container);

        boolean isPostTradWebappEnabled = Control.getInstance().getCacheManager().isPostTradeWebappEnabled();

        if (!isPostTradWebappEnabled || m_postTradeWebAppContainer == null)
            return;

        OrderActivityBase subscription = getSubscription();

        if (subscription == null)
        {
            logger().err(".initCalendarWebapp can't init PostTrade webapp. Subscription is null");
            return;
        }

        updatePostTradeWebAppVisibility();

        addChildFragmentIfNeeded(POSTTRADE_WEBAPP_FRAGMENT_NAME,
        R.id.post_trade_exp_webapp_frag_container,
        PostTradeWebAppFragment.class,
        PostTradeWebAppFragment.createBundle(subscription.getConidExchange()));

    }

    /**
     * Returns null whenever the chart is not running, for example after stopChart.
     */
    @Override public ChartTarget getChartPaintCallback()
    {
        return m_chartAdapter;
    }

    @Override public String loggerName()
    {
        return "PostTradeExperienceFragment";
    }

    /**
     * Waits 50 ms on the details panel's queue so the holder has its new post-rotation size before
     * the chart is resized. This relies on onViewCreatedGuarded having set m_moreDetailsPanel.
     */
    @Override public void onConfigurationChanged(final Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        m_moreDetailsPanel.postDelayed(this::updateChartSize, 50);
    }

    /**
     * Builds the dialogs this screen requests by id: 12 confirms a cancel, 25 shows a trade alert
     * for an account, and 179 turns the post-trade screen off. Any other id, or a null result,
     * falls back to the base implementation.
     */
    @Override public Dialog onCreateDialog(final int dialogId, final Bundle args, final Activity activity)
    {
        Dialog dialog;
        switch(dialogId)
        {
            case 12 ->
            {
                // YES runs cancelOrder. NO removes dialog 12 from the activity so that it is built
                // fresh on the next request, not reused.
                dialog = BaseUIUtil.createDialogWithoutCount(activity, AndroidResources.getString(R.string.ARE_YOU_SURE_TO_CANCEL_ORDER),
                R.string.YES,
                R.string.NO,
                () -> cancelOrder(),
                () -> activity.removeDialog(12));
            }
            case 25 ->
            {
                // Case 25 needs an args bundle holding the account id or name under the
                // order-account key; the account is looked up from that value.
                final Account acct = AllocationDataHolder.findAccountByIdOrName(args.getString("sab.gt.act.order.account"));
                dialog = AlertsUtility.createTradeAlertDialog(activity, acct,
                    () -> { getSubscription().scheduleRefresh(); });
            }
            case 179 ->
            {
                dialog = BaseUIUtil.createDialogWithoutCount(activity,
                    AndroidResources.getString(R.string.DO_NOT_SHOW_POST_TRADE_WARNING_),
                    R.string.CONFIRM,
                    R.string.CANCEL,
                    () ->
                    {
                        // The screen is turned off both in the session stats and in the persisted
                        // AppConfig, then the host activity is finished, so the current screen
                        // closes as well.
                        Control.getInstance().ensureSessionStats().setPostTradeScreenEnabled(activity, false);
                        AppConfig.instance.setPostOrderStatusScreen(false);

                        activity.finish();
                    },
                    null);

                dialog.setTitle(R.string.DISABLE_POST_ORDER_SCREEN);
            }
            default -> dialog = null;
        }
        return (dialog != null) ? dialog : super.onCreateDialog(dialogId, args, activity);
    }


    @Override public View onCreateViewGuarded(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        // Inflates without attaching to the container; the fragment manager attaches the returned
        // view itself.
        return inflater.inflate(R.layout.post_trade_experience, container, false);
    }

    @Override public void onDestroyGuarded()
    {
        // The chart adapter is torn down before the base cleanup runs.
        destroyChartAdapter();

        super.onDestroyGuarded();
    }

    public void onOrderStatusRequestFailed(final String message)
    {
        // Shows the shared request-fail dialog; onViewCreatedGuarded reattaches its listener after
        // the view is recreated.
        OrderUtils.showRequestFailDialog(requireActivity(), message);
    }

    @Override public void onResumeGuarded()
    {
        // On each resume, the calendar and failure visibility are re-applied, and the trade push
        // advert is checked, which happens only once per subscription.
        super.onResumeGuarded();
        applyCalendarVisibility();
        applyFailStateIfNeeded();
        showTradePushAdvIfNeeded();
    }

    @Override
    public void onViewCreatedGuarded(final View view, final Bundle savedInstanceState) throws JSONException
    {
        super.onViewCreatedGuarded(view, savedInstanceState);
        // Creates the subscription before any view setup below reads it.
        getOrCreateSubscription();

        // Done behaves like the system back action; it is skipped when the fragment has no
        // activity.
        view.findViewById(R.id.btnDone).setOnClickListener(v ->
        {
            final ComponentActivity activity = activity();

            if (activity != null)
            {
                activity.onBackPressed();
            }
        });

        m_statusImageHolder = view.findViewById(R.id.status_image_holder);
        m_ocaStatusImage = view.findViewById(R.id.oca_status_image);

        m_xScroll = view.findViewById(R.id.ct_scroll);
        m_chartHolder = view.findViewById(R.id.chart_holder);

        // The toggle flips the subscription's auto-update flag. The chevron's expanded flag is set
        // to the inverse of auto-update, while updateOrderDetailsVisibility shows the panel and
        // starts the chart when auto-update is true.
        m_toggleDetailsButtonViewHolder = new ChevronToggle(
            view.findViewById(R.id.toggle_details_button_view_holder),
            () ->
            {
                PostTradeExperienceSubscription sub = getOrCreateSubscription();
                sub.setAutoUpdate(!sub.isAutoUpdate());
                m_toggleDetailsButtonViewHolder.setExpanded(!sub.isAutoUpdate(), true);

                updateOrderDetailsVisibility();

                return Unit.INSTANCE;
            });

        final RecyclerView orderSummaryRecyclerView = view.findViewById(R.id.order_summary_recycler_view);
        // With no item animator, replacing the whole list on every order update does not animate
        // rows.
        orderSummaryRecyclerView.setItemAnimator(null);
        orderSummaryRecyclerView.setAdapter(m_orderSummaryAdapter);

        m_orderStatusDesc = view.findViewById(R.id.order_status_description);
        m_orderDescription = view.findViewById(R.id.order_description);
        m_sizeAndFills = view.findViewById(R.id.order_fill_quantity);
        m_upcomingFor = view.findViewById(R.id.upcomingFor);

        m_optionBtn = view.findViewById(R.id.options_button);
        // Copies all fragment arguments into the combo web app intent and adds the transparent
        // flag.
        m_optionBtn.setOnClickListener(v ->
        {
            final Bundle data = new Bundle(getArguments());
            final Intent intent = new Intent(getContext(), WebAppComboActivity.class);
            intent.putExtras(data);
            intent.putExtra("sab.gt.activity.transparent", true);
            getActivity().startActivity(intent);
        });

        m_alraFenBtn = view.findViewById(R.id.btn_book_trader);
        // Same pattern as the options button, but it opens AlraFenActivity.
        m_alraFenBtn.setOnClickListener(v ->
        {
            final Bundle data = new Bundle(getArguments());
            final Intent intent = new Intent(getContext(), AlraFenActivity.class);
            intent.putExtras(data);
            intent.putExtra("sab.gt.activity.transparent", true);
            getActivity().startActivity(intent);
        });

        m_tryAlsoContainer = view.findViewById(R.id.try_also_container);
        final ViewStub stub = view.findViewById(R.id.orderActionsStub);

        Point size = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(size);

        // The action view model gets two fifths of the screen width, truncated; for example, a
        // display 1080 px wide gives 1080 / 2.5 = 432 px.
        final int partorderSummaryWidth = (int) (size.x / 2.5);

        m_orderActionsVM = new OrderActionsViewModel(stub, partorderSummaryWidth, this.logger());
        // Each action button is wired to a handler here; the view model decides later, in
        // updateActions, which ones appear.
        m_orderActionsVM.setActionClickListener(OrderActionsViewModel.OrderAction.MODIFY_ORDER, v ->
        {
            // Finishes the host before starting the modify-order screen; the same activity
            // reference still starts the new intent, because finishing does not detach it
            // immediately.
            getActivity().finish();
            getActivity().startActivity(createModifyOrderIntent());
        });
        // Cancel goes through confirmation dialog 12 rather than cancelling at once.
        m_orderActionsVM.setActionClickListener(OrderActionsViewModel.OrderAction.CANCEL_ORDER, v -> activity().showDialog(12));
        m_orderActionsVM.setActionClickListener(OrderActionsViewModel.OrderAction.EXIT_STRATEGY, v -> showExitStrategyTool());
        m_orderActionsVM.setActionClickListener(OrderActionsViewModel.OrderAction.CREATE_ALERT, v -> createAndOpenAlert());
        // Duplicate and opposite orders share one handler, which differs only by the opposite
        // flag.
        m_orderActionsVM.setActionClickListener(OrderActionsViewModel.OrderAction.DUPLICATE_ORDER, v -> placeOrderCopy(false));
        m_orderActionsVM.setActionClickListener(OrderActionsViewModel.OrderAction.OPPOSITE_ORDER, v -> placeOrderCopy(true));
        m_orderActionsVM.setActionClickListener(OrderActionsViewModel.OrderAction.RECURRING_INVESTMENT, v -> createOrModifyRecurringInvestment());
        m_orderActionsVM.setActionClickListener(OrderActionsViewModel.OrderAction.OPTION_WIZARD, v -> openTortaRex());
        m_orderActionsVM.setActionClickListener(OrderActionsViewModel.OrderAction.OPTION_CHAIN, v -> openOptionChain());

        m_moreDetailsPanel = view.findViewById(R.id.more_details_panel);
        // The panel starts gone, and the next two steps set its real state from auto-update
        // without animating the chevron.
        m_moreDetailsPanel.setVisibility(View.GONE);

        m_toggleDetailsButtonViewHolder.setExpanded(!getOrCreateSubscription().isAutoUpdate(), false);
        updateOrderDetailsVisibility();

        m_viewTradesButton = view.findViewById(R.id.view_trades_button);
        m_viewTradesButton.setOnClickListener(v -> { getActivity().startActivity(createViewTradesIntent()); });
        m_viewTradesButton.setText(StringHelper.capitalizeWords(AndroidResources.getString(R.string.VIEW_TRADES)));
        // Kept hidden until localUpdateMainOrderFromOrderData sees a filled status.
        m_viewTradesButton.setVisibility(View.GONE);

        m_orderActionsNewBadgeEnd = view.findViewById(R.id.order_actions_new_badge_end);
        m_buttonsScroll = view.findViewById(R.id.order_actions_scroll);

        if (m_orderActionsNewBadgeEnd != null && m_buttonsScroll != null) {
            // Fades the end element of the recurring-investment new badge according to the
            // horizontal scroll position, computed against the recurring investment container.
            m_buttonsScroll.setOnScrollChangeListener((v, scrollX, scrollY, oldScrollX, oldScrollY) ->
                m_orderActionsNewBadgeEnd.setAlpha(m_orderActionsVM.computeNewBadgeAlpha(scrollX, R.id.recurring_investment_container, v)));
        } else {
            logger().err("Can't setup scroll listener for order actions buttons. m_orderActionsNewBadgeEnd is: " + m_orderActionsNewBadgeEnd + " m_buttonsScroll  is: " + m_buttonsScroll);
        }

        // Opens confirmation dialog 179, which can turn off the post-trade screen.
        view.findViewById(R.id.do_not_show_again_button).setOnClickListener(v -> activity().showDialog(179));

        // Both embedded web areas are set up before the calendar visibility is first applied,
        // which hides the calendar until the order load succeeds.
        initCalendarWebapp(view);
        initPostTradeWebapp(view);
        applyCalendarVisibility();

        // The observer is tied to the view lifecycle. For OCA orders it shows the OCA image
        // instead of the status image holder and fills the list and description from the summary;
        // non-OCA rows come from updateNonOcaTableFromStatusRecordOrderData.
        getOrCreateSubscription().observeSummary(getViewLifecycleOwner(), summary ->
        {
            BaseUIUtil.setVisibleOrGone(m_statusImageHolder, !summary.isOca());
            BaseUIUtil.setVisibleOrGone(m_ocaStatusImage, summary.isOca());
            updateSizeAndFillsVisibility();

            if (summary.isOca()) {
                m_orderSummaryAdapter.submitList(summary.getItems());
                m_orderDescription.setText(TextSpanUtils.buildOrderDescription(summary.getDescription(), m_orderDescription.getContext()));
            }
        });

        // Re-binds the request-fail dialog to this activity so that a dialog restored after
        // recreation still reaches working handlers.
        OrderUtils.reattachFailDialogListener(requireActivity());

        getOrCreateSubscription().observeEmptyState(getViewLifecycleOwner(),
            emptyState ->
            {
                // Each emitted empty state scrolls the content down by 100 dp once, then is
                // dismissed so it is not handled again.
                if (emptyState != null)
                {
                    m_xScroll.smoothScrollBy(0, BaseUIUtil.dpToPx(100));
                    getOrCreateSubscription().dismissEmptyState();
                }
            }
        );
    }

    /**
     * May be called off the main thread, so the state change and view updates are posted to the UI
     * thread.
     */
    @Override public void orderRequestFailed(String reasonStr)
    {
        BaseTwsPlatform.runOnUiThread(() ->
        {
            m_subscribeState = OrderStatusRequest.FAILED;
            applyFailStateIfNeeded();
        });
    }

    /**
     * Ignores its arguments and refreshes the option actions from the subscription's current
     * record and underlying record.
     */
    public void updateFromLegRecord(Record record, MarketDataChanges changes)
    {
        PostTradeExperienceSubscription subscription = getSubscription();

        if (subscription != null)
        {
            m_orderActionsVM.updateOptionActions(subscription.getRecord(), subscription.getUnderlyingRecord());
        }
    }

    @Override public void updateFromRecord(Record record)
    {
        // Order matters: the base update runs first, the underlying record is loaded, the chart
        // gets the new record, and then the header and actions are refreshed.
        super.updateFromRecord(record);

        PostTradeExperienceSubscription subscription = getSubscription();

        if (subscription != null)
        {
            subscription.loadUnderlyingRecord(record);
        }

        if (m_chartAdapter != null)
        {
            m_chartAdapter.onRecordChanged(record);
        }

        localUpdateMainOrderFromOrderData();
    }

    /**
     * Same refresh as updateFromLegRecord; the incoming record is not used directly.
     */
    public void updateFromUnderlyingRecord(Record record, MarketDataChanges changes)
    {
        PostTradeExperienceSubscription subscription = getSubscription();

        if (subscription != null)
        {
            m_orderActionsVM.updateOptionActions(subscription.getRecord(), subscription.getUnderlyingRecord());
        }
    }

    @Override public void updateMainOrderFromOrderData()
    {
        // Posted to the UI thread. The isAdded check skips the update when the fragment has been
        // detached by the time the post runs.
        BaseTwsPlatform.runOnUiThread(() ->
        {
            if (isAdded())
            {
                localUpdateMainOrderFromOrderData();
                if(!getOrCreateSubscription().getSummary().isOca()) {
                    updateNonOcaTableFromStatusRecordOrderData();
                }
            }
        });
    }

    /**
     * Returns early when there is no record or the recurring-investment data is still loading or
     * empty. Otherwise it labels the action as modify or create and shows the new badge only when
     * recurring investment is offered, none is active and the post-trade ads flag is on. For
     * example, an active investment gives RI_MODIFY and no badge.
     */
    @Override public void updateRecurringInvestment(Record record)
    {
        if (record == null) return;
        if (RecurringInvestmentManager.getInstance().isLoadingOrEmpty()) return;

        RecurringInvestment nearestInvestment = RecurringInvestmentManager.getInstance().getEarliestActiveInvestment(record.contract()
            .conid());
        boolean hasActiveInvestment = nearestInvestment != null;
        TextView viewText = (TextView) m_orderActionsVM.getActionView(OrderActionsViewModel.OrderAction.RECURRING_INVESTMENT);
        viewText.setText(
            hasActiveInvestment ? R.string.RI_MODIFY : R.string.RI_CREATE_SHORT);

        boolean showRI = showRecurringInvestment(record);
        boolean showNewBadge = showRI && !hasActiveInvestment && AppConfig.instance.getRecurringInvestmentsPostTradeAds();

        BaseUIUtil.setVisibleOrGone(findViewById(R.id.recurring_investment_new_badge), showNewBadge);
        //Hide the view end element for the new badge according to if RI is displaying or not. The alpha of the badge will be set when scrolling
        BaseUIUtil.setVisibleOrGone(m_orderActionsNewBadgeEnd, showNewBadge);
    }

    private void localUpdateMainOrderFromOrderData()
    {
        PostTradeExperienceSubscription subscription = getSubscription();
        OrderDisplayModel order = subscription != null ? subscription.getOrder() : null;

        // A missing status view also counts as not loaded, which covers calls that arrive before
        // onViewCreatedGuarded; the screen stays SUBSCRIBED with a loading icon.
        if (order == null || !order.hasSource() || m_orderStatusDesc == null)
        {
            m_subscribeState = OrderStatusRequest.SUBSCRIBED;
            updateOrderStatusIcon(OrderIconStatus.LOADING);
        }
        else
        {
            m_subscribeState = OrderStatusRequest.SUCCEEDED;
            updateButtonsScrollVisibility();
            // The order id is re-read from the status message on every update; when it differs
            // from the stored id, the change is logged and the new id is kept for the exit
            // strategy tool.
            final Long oid = orderIdFromStatusMessage();

            if (!CoreUtils.objectsEqual(oid, m_orderId)) { logger().warning("localUpdateMainOrderFromOrderData: orderId changed " + m_orderId + " -> " + oid); m_orderId = oid; }

            final String status = CoreUtils.toText(order.getReference());

            // OCA orders get a fixed received message. Other orders show the order note when it is
            // not blank; otherwise they show the status text inside the ORDER_HAS_STATUS format.
            if (getOrCreateSubscription().getSummary().isOca()) {
                m_orderStatusDesc.setText(AndroidResources.getString(R.string.YOUR_OCA_ORDER_HAS_BEEN_RECEIVED));
            } else {
                final String note = CoreUtils.toText(order.getNote());

                if (CoreUtils.isNotBlank(note)) { m_orderStatusDesc.setText(note); } else { m_orderStatusDesc.setText(String.format(AndroidResources.getString(R.string.ORDER_HAS_STATUS), status)); }
            }

            if(!getOrCreateSubscription().getSummary().isOca()){
                // The sanitized raw symbol is preferred, and the plain symbol is used only when
                // the raw one is empty.
                final String rawSymbol = CoreUtils.sanitize(order.getRawSymbol());
                final String symbol = CoreUtils.isEmpty(rawSymbol) ? CoreUtils.sanitize(order.getSymbol()) : rawSymbol;

                m_orderDescription.setText(symbol);
            }

            m_sizeAndFills.setText(CoreUtils.toText(order.getHedge()));

            // Statuses are compared by their id text. PENDING_CANCEL shows the same icon as
            // CANCELLED, and any status other than filled or cancelled shows SUBMITTED.
            boolean filledStatus = CoreUtils.stringsEqual(OrderStatus.FILLED.getId(), status);
            boolean cancelledStatus = CoreUtils.stringsEqual(OrderStatus.CANCELLED.getId(), status) ||
                CoreUtils.stringsEqual(OrderStatus.PENDING_CANCEL.getId(), status);

            OrderIconStatus iconStatus = filledStatus ? OrderIconStatus.FILLED
                : (cancelledStatus ? OrderIconStatus.CANCELLED : OrderIconStatus.SUBMITTED);

            updateOrderStatusIcon(iconStatus);
            updateOrderDetailsButtonVisibility();

            // View trades appears only for filled orders and hides again if a later update reports
            // another status.
            m_viewTradesButton.setVisibility(!filledStatus ? View.GONE : View.VISIBLE);

            Record record = subscription.getRecord();

            m_upcomingFor.setText(String.format(
                AndroidResources.getString(R.string.UPCOMING_FOR), BaseUIUtil.bidiWrapDefault(CoreUtils.sanitize(record.symbol()))
            ));

            m_orderActionsVM.updateActions(order, record, subscription.getUnderlyingRecord());

            // Sets the badge fade for the current scroll position, because the scroll listener
            // only reacts to later scrolling.
            if (m_orderActionsNewBadgeEnd != null) {
                m_orderActionsNewBadgeEnd.setAlpha(m_orderActionsVM.computeNewBadgeAlpha(m_buttonsScroll.getScrollX(), R.id.recurring_investment_container, m_buttonsScroll));
            } else {
                logger().err("Can't setup initial transparency for new badge");
            }

            updateRecurringInvestment(record);
            updateTryAlsoVisibility();

           // Offers the first-trade alerts dialog on each successful update unless the prompt is
           // disabled; it applies only when the allocation is an Account.
           if(!FeaturesHelper.instance().isAlertsPromptDisabled() && order.getAllocation() instanceof Account) {
               AlertsUtility.showFirstTradeAlertsDialog(activity(), (Account) order.getAllocation());
           }

            applyCalendarVisibility();

            // In right-to-left layouts the start of the action row lies at its right edge. The tag
            // marks that the one-time listener was already installed, so repeated updates do not
            // add more. After the first layout, the listener removes itself and scrolls to the
            // right end 500 ms later.
            if (BaseUIUtil.isRtlLayout() && m_buttonsScroll.getTag() == null)
            {

                m_buttonsScroll.setTag(new Object());
                m_buttonsScroll.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
                {
                    private void scrollToEnd() {
                        m_buttonsScroll.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
                    }

                    @Override
                    public void onGlobalLayout()
                    {
                        m_buttonsScroll.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        m_buttonsScroll.postDelayed(() -> scrollToEnd(), 500);
                    }
                });
            }
        }
    }

    private void openOptionChain()
    {
        PostTradeExperienceSubscription subscription = getSubscription();

        if (subscription != null)
        {
            Record sourceRecord = subscription.getRecord();

            // For options or futures options the chain is opened on the underlying record; when
            // that record is null, nothing opens.
            if (SecType.isOptionsOrFop(SecType.fromCode(sourceRecord.secType())))
            {
                sourceRecord = subscription.getUnderlyingRecord();
            }

            if (sourceRecord != null)
            {
                Activity activity = getActivityIfSafe();

                if (activity != null)
                {
                    Intent intent = AppServices.optionsNavigator().optionChainIntent(activity, OptionsUtils.ComboStartupOptions.fromRecord(sourceRecord, true));
                    activity.startActivity(intent);
                }
                else
                {
                    logger().err(".openOptionChain can't open Options Chain tool. Activity is null.");
                }
            }
        }
    }

    private void openTortaRex()
    {
        PostTradeExperienceSubscription subscription = getSubscription();

        if (subscription != null)
        {
            Record order = subscription.getRecord();
            // Uses the underlying record for option or futures-option orders and the order's own
            // record otherwise.
            Record source = SecType.isOptionsOrFop(SecType.fromCode(order.secType())) ? subscription.getUnderlyingRecord() : order;

            if (source != null)
            {
                String conId = String.valueOf(source.contract().conid());
                // The wizard security type follows the order's own type: futures or futures
                // options get FUTURES_OPTIONS and anything else gets OPTIONS. For example, a
                // futures order uses the future itself with FUTURES_OPTIONS, and a stock order
                // uses the stock with OPTIONS.
                String secType = SecType.isFuturesOrFop(SecType.fromCode(order.secType())) ? SecType.FUTURES_OPTIONS.getCode() : SecType.OPTIONS.getCode();
                String symbol = source.symbol();
                Activity activity = getActivityIfSafe();

                if (activity != null)
                {
                    Intent intent = AppServices.optionsNavigator().tortaRexIntent(activity, new OptionsWizardParams(conId, secType, symbol));
                    activity.startActivity(intent);
                }
                else
                {
                    logger().err(".openTortaRex can't open Options Wizard. Activity is null.");
                }
            }
        }
    }

    private void placeOrderCopy(boolean opposite)
    {
        PostTradeExperienceSubscription subscription = getSubscription();
        OrderDisplayModel order = subscription != null ? subscription.getOrder() : null;

        // The order may be null when there is no subscription; the opposite flag selects a
        // reversed copy instead of a duplicate.
        OrderActions.placeOrderCopy(getActivity(), getArguments(), order, opposite,true);
    }

    private void showExitStrategyTool()
    {
        Activity activity = getActivity();

        if (activity != null)
        {
            // The contract comes from the host activity's intent, not from the fragment arguments;
            // the order id is the one last stored by localUpdateMainOrderFromOrderData.
            ContractSelectedParcelable contract = ContractSelectedParcelable.fromIntent(activity.getIntent());

            OrderActions.showExitStrategyTool(
                activity, this.createSubscriptionKey(), contract, m_orderId, this.getOrderSide());
        }
    }

    private void showTradePushAdvIfNeeded()
    {
       // getAndSet(true) makes the advert check run once per subscription, even across repeated
       // resumes.
       if (getOrCreateSubscription().getRequestedFlag().getAndSet(true)) return;

        TradePushAdvBottomSheet.showIfNeeded(TradePushAdvShowPoint.POST_TRADE);
    }

    /**
     * Shows and fills the chart holder, or hides it when there is no chart subscription. The
     * adapter view is added right away, but attaching and subscribing wait for the first layout
     * pass so the chart gets a measured size.
     */
    private void startChart()
    {
        MessageUtils.logDebug("PostTradeExperienceFragment.startChart()");

        FragmentActivity activity = getActivity();

        if (activity == null)
        {
            MessageUtils.logError("PostTradeExperienceFragment.startChart() aborted. Activity is null");

            return;
        }

        PostTradeExperienceSubscription subscription = getSubscription();
        PostTradeExperienceChartSubscription chartSubscription = subscription != null ? subscription.getChartSubscription() : null;

        if (chartSubscription == null)
        {
            m_chartHolder.setVisibility(View.GONE);

            return;
        }

        m_chartHolder.setVisibility(View.VISIBLE);

        m_chartAdapter = new ChartAdapter(activity,
            m_chartHolder,
            false,
            chartSubscription,
            ChartView.Mode.postTradeExperience,
            subscription.getRecord());

        m_chartAdapter.setChartClickListener(m_chartClickListener);

        View contractPageChart = m_chartAdapter.getRootView();

        m_chartHolder.addView(contractPageChart);

        // attach the chart Subscription to the chart adapter after onGlobalLayout is called
        m_chartHolder.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            // Re-reads the subscription, since it may differ by the time the post runs, and skips
            // the attach if the chart was stopped in the meantime.
            private void attachChart()
            {
                PostTradeExperienceSubscription subscription = getSubscription();
                PostTradeExperienceChartSubscription chartSubscription = subscription != null ? subscription.getChartSubscription() : null;

                if(m_chartAdapter != null && chartSubscription != null)
                {
                    chartSubscription.onAttachTo(PostTradeExperienceFragment.this);

                    // The size is set after attaching and before subscribing, so the first data is
                    // drawn at the laid-out size.
                    updateChartSize();

                    Record ticket = subscription.getRecord();

                    chartSubscription.subscribeWith(ticket.conidExchange(), ticket);
                }
            }

            @Override public void onGlobalLayout()
            {
                // Removes itself so the attach runs once per startChart; a null adapter means
                // stopChart already ran.
                m_chartHolder.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                if(m_chartAdapter == null)
                {
                    return;
                }

                m_chartHolder.requestLayout();
                // Requests layout, then posts the attach so it runs after that layout pass.
                m_chartHolder.post(() -> attachChart());
            }
        });
    }

    /**
     * Hides the holder, unsubscribes the chart from the contract's conid-exchange when a record
     * exists, and then destroys the adapter.
     */
    private void stopChart()
    {
        if (m_chartHolder != null)
        {
            m_chartHolder.setVisibility(View.GONE);
        }

        PostTradeExperienceSubscription subscription = getSubscription();
        Record ticket = subscription != null ? subscription.getRecord() : null;

        if (ticket != null)
        {
            ActivityStateHandler stateHandler = subscription.getChartSubscription();

            if (stateHandler != null)
            {
                stateHandler.unsubscribe(ticket.conidExchange());
            }
        }

        destroyChartAdapter();
    }

    private void updateButtonsScrollVisibility() {
        // The action buttons appear only after the order load succeeds; both the loading and
        // failed states hide them.
        BaseUIUtil.setVisibleOrGone(m_buttonsScroll, m_subscribeState == OrderStatusRequest.SUCCEEDED);
    }

    private void updateChartSize()
    {
        if (m_chartAdapter == null || m_chartHolder == null)
        {
            return;
        }

        // Reads the holder's current pixel size, which is zero before the first layout; this is
        // why the callers post or delay this call.
        int width = m_chartHolder.getWidth();
        int height = m_chartHolder.getHeight();

        MessageUtils.logInfo("PostTradeExperienceFragment.updateChartSize chartHolder: width=" + width + "; height=" + height);

        m_chartAdapter.setChartSize(width, height);
    }

    /**
     * Builds the non-OCA summary only when the order is an OrderDisplayAdapter whose subscription
     * has an order and order rules are available; otherwise the list is left unchanged.
     */
    private void updateNonOcaTableFromStatusRecordOrderData() {
        final OrderDisplayModel orderDisplayModel = getOrCreateSubscription().getOrder();
        if (orderDisplayModel instanceof OrderDisplayModel.OrderDisplayAdapter) {
            final OrderSubscription orderSubscription = ((OrderDisplayModel.OrderDisplayAdapter) orderDisplayModel).getSubscription();
            final OrderRulesResponse response = getOrCreateSubscription().getOrderRules();
            if (orderSubscription != null && orderSubscription.hasOrder() && response != null) {
                List<Pair<String, String>> valuePairs = new ArrayList<>();
                // Each OrderSummaryData entry contributes a label and value row only when its
                // value is not blank, so the rows keep the entry order and skip unknown fields.
                for (OrderSummaryData entry : OrderSummaryData.getEntries()) {
                    final String value = entry.getValueFromOrderStatusRecordAndOrderRulesResponse(orderSubscription, response);
                    if (CoreUtils.isNotBlank(value)) {
                        valuePairs.add(new Pair(entry.getLabel(), value));
                    }
                }
                m_orderSummaryAdapter.submitList(ListFactory.listOf(new OrderSummarySection("main_order", null, null, valuePairs)));
            }
        }
    }

    private void updateOrderDescriptionVisibility()
    {
        // The description hides only in the failed state; it stays visible while loading.
        BaseUIUtil.setVisibleOrGone(m_orderDescription, m_subscribeState != OrderStatusRequest.FAILED);
    }

    private void updateOrderDetailsButtonVisibility()
    {
        // The details toggle is shown only after a successful load.
        m_toggleDetailsButtonViewHolder.setVisible(m_subscribeState == OrderStatusRequest.SUCCEEDED);
    }

    /**
     * Auto-update on shows the panel and starts the chart, then posts a resize for after layout;
     * off hides the panel and stops the chart.
     */
    private void updateOrderDetailsVisibility()
    {
        PostTradeExperienceSubscription subscription = getOrCreateSubscription();
        boolean visible = subscription.isAutoUpdate();

        BaseUIUtil.setVisibleOrGone(m_moreDetailsPanel, visible);

        if (visible)
        {
            m_chartHolder.requestLayout();
            startChart();

            m_moreDetailsPanel.post(this::updateChartSize);
        }
        else
        {
            stopChart();
        }
    }

    private void updatePostTradeWebAppVisibility()
    {
        // The post-trade container shows when the web app is enabled and the request has not
        // failed, and only if the layout has the container.
        boolean isPostTradWebappEnabled = m_subscribeState != OrderStatusRequest.FAILED && Control.getInstance().getCacheManager().isPostTradeWebappEnabled();
        BaseUIUtil.setVisibleOrGone(m_postTradeWebAppContainer, isPostTradWebappEnabled && m_postTradeWebAppContainer != null);
    }
    private void updateSizeAndFillsVisibility()
    {
        // Size and fills hide for OCA orders as well as on failure.
        boolean oca = getOrCreateSubscription().getSummary().isOca();
        BaseUIUtil.setVisibleOrGone(m_sizeAndFills, m_subscribeState != OrderStatusRequest.FAILED && !oca);
    }

    private void updateTryAlsoVisibility()
    {
        // Each button is updated only when the request has not failed and the post-trade web app
        // is off; otherwise the container is hidden and the buttons are left as they were. The
        // container shows if at least one of the two buttons is visible.
        boolean visible = false;

        if (m_subscribeState != OrderStatusRequest.FAILED && !Control.getInstance().getCacheManager().isPostTradeWebappEnabled())
        {
            Record contract = getOrCreateSubscription().getRecord();
            boolean alraFenVisible = ContractUiUtils.supportsAlraFen(contract);

            m_alraFenBtn.setVisibility(alraFenVisible ? View.VISIBLE : View.GONE);
            visible = alraFenVisible;

            boolean optionsButtonVisible = ContractUiUtils.canTradeOptions(contract);

            m_optionBtn.setVisibility(optionsButtonVisible ? View.VISIBLE : View.GONE);
            visible = optionsButtonVisible || visible;
        }

        BaseUIUtil.setVisibleOrGone(m_tryAlsoContainer, visible);
    }

    /**
     * The availability of a post-trade action for an order (what PostTradeActions.actionState gives).
     */
    public static class ActionState
    {
        /**
         * Set once in the constructor and exposed both directly and through the accessor.
         */
        public final OrderActionsViewModel.OrderActionAvailability availability;

        public ActionState(OrderActionsViewModel.OrderActionAvailability availability)
        {
            this.availability = availability;
        }

        public OrderActionsViewModel.OrderActionAvailability availability()
        {
            return availability;
        }
    }

    /**
     * Immutable holder for one order action row: its title, an optional resource id that may be
     * null, and its availability.
     */
    public static class OrderActionItem
    {
        public final String title;
        public final Integer resId;
        public final OrderActionsViewModel.OrderActionAvailability availability;

        public OrderActionItem(String title, Integer resId, OrderActionsViewModel.OrderActionAvailability availability)
        {
            this.title = title;
            this.resId = resId;
            this.availability = availability;
        }

        public OrderActionsViewModel.OrderActionAvailability getAvailability()
        {
            return availability;
        }

        public Integer getResId()
        {
            return resId;
        }

        public String getTitle()
        {
            return title;
        }
    }
}
