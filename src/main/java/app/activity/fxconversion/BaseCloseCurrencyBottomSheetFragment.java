/*
 * Shows a bottom sheet that closes one or more currency balances. Static openers put the
 * comma-joined symbols, the order origin and optional manual order and cancel times into an
 * argument Bundle, pick a concrete subclass and show it; accounts with manual cancel time get a
 * cancel-time dialog instead. The fragment parses those arguments into fields and builds an
 * FxConversionSubscription keyed by the symbol string. setScreenState records each
 * ScreenDisplayMode on that subscription and switches between the warning, loading and submit
 * containers. The public callbacks post their view work to m_handler, and lifecycle events are
 * forwarded to a FragmentDelegate.
 */
package app.activity.fxconversion;

import account.Account;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import control.AllowedFeatures;
import control.Control;
import control.LinksCacheManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import orders.OrderTypeToken;

import app.activity.base.ActivityHost;
import app.activity.base.BaseActivity;
import app.activity.base.FragmentDelegate;
import trading.activity.orders.CashBalanceManualCancelTimeDialog;
import sab.gt.app.R;
import sab.gt.impact.converter.ImpactCloseCurrencyBottomSheetFragment;
import app.shared.activity.base.BaseSubscription;
import app.shared.activity.base.RoRwSwitchLogic;
import shared.app.BaseClient;
import app.shared.ui.TwsBottomSheetDialogFragment;
import app.shared.util.BaseUIUtil;
import app.shared.util.LinksUtils;

import api.LinkItem;
import api.LinkType;
import api.LinksListener;

import utils.MessageUtils;
import utils.PrivacyModeSnackbar;

import text.CoreUtils;
import app.compat.AndroidResources;
import flags.FlagImageLoader;

public abstract class BaseCloseCurrencyBottomSheetFragment extends TwsBottomSheetDialogFragment implements ActivityHost {
    public static final String CLOSE_CURRENCY_BOTTOM_SHEET_TAG = "closeCurrencyBottomSheet";
    /**
     * Used both to split the symbols argument in parseSymbols and to join symbols in
     * CloseCurrencyRequest, so the two sides must agree.
     */
    public static final String SYMBOLS_SEPARATOR = ",";
    private static final String MANUAL_CANCEL_TIME_TAG = "manualCancelTime";
    /**
     * Bound to the looper of the thread that constructs the fragment; the preview, warning and
     * order callbacks post through it before touching views.
     */
    private Handler m_handler = new Handler();

    /**
     * Created in onCreate; the lifecycle overrides and getActivityIfSafe all dereference it.
     */
    private FragmentDelegate m_logic;
    private BaseSubscription.SubscriptionKey m_subscriptionKey;
    /**
     * Built lazily by getSubscription, or replaced through setSubscription when the parent already
     * holds a delegate with the same key.
     */
    private FxConversionSubscription m_subscription;

    /**
     * Null until reinit runs, and set back to null in onDestroy, which makes initIfNeeded parse
     * again.
     */
    protected List<String> m_currenciesToClose;
    /**
     * Zero when the Bundle lacks the key, because getLong defaults to 0; CloseCurrencyRequest
     * leaves out times that are not positive.
     */
    private long m_manualOrderTime;
    private long m_manualOrderCancelTime;
    private String m_orderOrigin;

    private View m_content;

    protected View m_warningContainer;
    private View m_loadingContainer;
    private View m_submitContainer;

    private TextView m_orderType;
    private TextView m_routing;
    private ViewGroup m_currencyRows;
    private TextView m_estimatedCommission;
    private TextView m_estimatedCommission2;
    private TextView m_estimatedTotal;
    private TextView m_estimatedTotal2;


    private View m_commissionRatesButton;
    private List<LinkItem> m_linkData;

    /**
     * setScreenState shows the loading container for NULL, LOAD_BASE_CURRENCY, LOAD_PREVIEW and
     * PLACE_ORDER, the warning for SHOW_WARNING and the submit container for SHOW_PREVIEW.
     */
    public enum ScreenDisplayMode {
        NULL,
        LOAD_BASE_CURRENCY,
        SHOW_WARNING,
        LOAD_PREVIEW,
        SHOW_PREVIEW,
        PLACE_ORDER;

        /**
         * Treats a Java null and the NULL constant as the same unset state.
         */
        public static boolean isNull(ScreenDisplayMode value) {
            return value == null || value == NULL;
        }
    }

    /**
     * Shows nothing unless the activity is a FragmentActivity. If the current account uses manual
     * cancel time, the cancel-time dialog is shown instead of the sheet; otherwise the sheet opens
     * with null times, so no time keys are stored.
     */
    public static void openCloseCurrencyBottomSheet(final Activity activity, final String symbol, final String orderOrigin) {
        if (activity instanceof FragmentActivity) {
            FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
            if (Account.isManualCancelTime(Control.getInstance().getCurrentAccount())) {
                showManualOrderTimeDialogIfNeeded(fm, symbol, orderOrigin);
            } else {
                openCloseCurrencyBottomSheet(activity, fm, symbol, orderOrigin, null, null);
            }
        }
    }

    @Override
    public FxConversionSubscription getSubscription() {
        // initIfNeeded runs first so the fields are filled even if this is called before
        // onCreateViewGuarded. The same instance is returned until onDestroy clears it or
        // setSubscription replaces it.
        if (m_subscription == null) {
            initIfNeeded();
            m_subscription = new FxConversionSubscription(
                    subscriptionKey(),
                    m_currenciesToClose,
                    m_orderOrigin,
                    m_manualOrderTime, m_manualOrderCancelTime);
        }
        return m_subscription;
    }

    /**
     * The symbol may hold several symbols separated by commas. The Bundle keys written here must
     * match those read by reinit and subscriptionKey. Null times are skipped, so reinit later
     * reads 0 for them.
     */
    public static void openCloseCurrencyBottomSheet(final Activity activity,
                                                    FragmentManager fm,
                                                    final String symbol,
                                                    final String origin,
                                                    final Long orderTime,
                                                    final Long orderCancelTime) {
        if (activity instanceof FragmentActivity) {
            RoRwSwitchLogic.startIfAuthorized(activity, context -> {
                Bundle bundle = new Bundle();
                bundle.putString("sab.gt.activity.close.currency.symbols", symbol);
                bundle.putString("sab.gt.act.contractdetails.orderOrigin", origin);
                if (orderTime != null) {
                    bundle.putLong("sab.gt.close.currency.order.time.extra", orderTime);
                }
                if (orderCancelTime != null) {
                    bundle.putLong("sab.gt.close.currency.order.cancel.time.extra", orderCancelTime);
                }

                BaseCloseCurrencyBottomSheetFragment sheet;
                // Both choices extend this class and supply the layouts and the warning text.
                if(AllowedFeatures.isInternalBuild()) {
                    sheet = new ImpactCloseCurrencyBottomSheetFragment();
                } else {
                    sheet = new CloseCurrencyBottomSheetFragment();
                }
                sheet.setArguments(bundle);

                // Prefers the manager of the context passed to the authorization callback, falling
                // back to the caller's fm when that context is not a FragmentActivity.
                sheet.show(context instanceof FragmentActivity ? ((FragmentActivity) context).getSupportFragmentManager() : fm,
                        CLOSE_CURRENCY_BOTTOM_SHEET_TAG);
            });
        }
    }

    private void initIfNeeded() {
        // Parses again when either field is null, as happens after onDestroy.
        if (m_currenciesToClose == null || m_orderOrigin == null) {
            reinit();
        }
    }

    private void initLoadingContainer() {
        m_loadingContainer = m_content.findViewById(R.id.loading_container);
    }

    /**
     * Must run after m_content is inflated, since every lookup goes through it.
     */
    private void initSubmitContainer() {
        m_submitContainer = m_content.findViewById(R.id.submit_container);

        m_currencyRows = m_submitContainer.findViewById(R.id.currency_rows);

        m_orderType = m_submitContainer.findViewById(R.id.order_type_value);
        m_routing = m_submitContainer.findViewById(R.id.routing_value);
        m_estimatedCommission = m_submitContainer.findViewById(R.id.estimated_commission_value);
        m_estimatedCommission2 = m_submitContainer.findViewById(R.id.estimated_commission_value_2);
        m_estimatedTotal = m_submitContainer.findViewById(R.id.estimated_total_value);
        m_estimatedTotal2 = m_submitContainer.findViewById(R.id.estimated_total_value_2);

        m_submitContainer.findViewById(R.id.submit_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sell request is sent before the switch to PLACE_ORDER, so the loading view
                // stays up until onOrderSubmittedResponse dismisses the sheet.
                getSubscription().sendSellOrderRequest();
                setScreenState(ScreenDisplayMode.PLACE_ORDER);
            }
        });
        m_commissionRatesButton = m_submitContainer.findViewById(R.id.commission_rates_btn);
        requestCommissionRatesLinkIfNeeded();
    }

    /**
     * For example "USD,EUR" gives [USD, EUR] and a blank string gives an empty list; entries are
     * not trimmed, and the returned list has a fixed size.
     */
    private static List<String> parseSymbols(String string) {
        if (CoreUtils.isNotBlank(string)) {
            return Arrays.asList(string.split(SYMBOLS_SEPARATOR));
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Reads all four arguments again. getArguments must be non-null, and long keys that are
     * missing come back as 0.
     */
    private void reinit() {
        Bundle args = getArguments();
        m_currenciesToClose = parseSymbols(args.getString("sab.gt.activity.close.currency.symbols"));
        m_manualOrderTime = args.getLong("sab.gt.close.currency.order.time.extra");
        m_manualOrderCancelTime = args.getLong("sab.gt.close.currency.order.cancel.time.extra");
        m_orderOrigin = args.getString("sab.gt.act.contractdetails.orderOrigin");
    }

    /**
     * The commission-rates button starts with no listener. The loaded callback switches to the UI
     * thread before touching views and does nothing if the fragment has no activity. Only the
     * first link item's resolved URL is used: a non-null URL makes the button visible, and a null
     * one makes it INVISIBLE so its layout space is kept.
     */
    private void requestCommissionRatesLinkIfNeeded() {
        final LinkType linkType = LinkType.fxCommissionRatesUrl;
        LinksCacheManager.getInstance().requestLinks(linkType, new LinksListener() {
            @Override
            public void onFailure(String errorMsg) {
                MessageUtils.logError("Failed to get " + linkType);
            }

            @Override
            public void onLinksLoaded(Map linkDataMap) {
                m_linkData = (List<LinkItem>) linkDataMap.get(linkType.getCode());
                if (m_linkData != null) {
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override public void run() {
                                m_commissionRatesButton.setOnClickListener(new View.OnClickListener() {
                                    @Override public void onClick(View v) {
                                        BaseClient.getInstance().loginWithUser(m_linkData.get(0).getResolvedUrl());
                                    }
                                });
                                if (m_linkData.get(0).getResolvedUrl() != null) {
                                    m_commissionRatesButton.setVisibility(View.VISIBLE);
                                } else {
                                    m_commissionRatesButton.setVisibility(View.INVISIBLE);
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * The mode is stored on the subscription first so updateFromPreviewResponse can read it back
     * later. Exactly one of the three containers is left visible, so the views from
     * onCreateViewGuarded must already exist.
     */
    private void setScreenState(ScreenDisplayMode screenMode) {
        getSubscription().setScreenMode(screenMode);
        switch (screenMode) {
            case NULL:
            case LOAD_BASE_CURRENCY:
            case LOAD_PREVIEW:
            case PLACE_ORDER:
                m_warningContainer.setVisibility(View.GONE);
                m_submitContainer.setVisibility(View.GONE);
                m_loadingContainer.setVisibility(View.VISIBLE);
                break;
            case SHOW_WARNING:
                m_loadingContainer.setVisibility(View.GONE);
                m_submitContainer.setVisibility(View.GONE);
                // The subclass fills in the message before the container is made visible.
                updateWarningMessage();
                m_warningContainer.setVisibility(View.VISIBLE);
                break;
            case SHOW_PREVIEW:
                m_warningContainer.setVisibility(View.GONE);
                m_loadingContainer.setVisibility(View.GONE);
                m_submitContainer.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Shows the dialog every time it is called, passing the current account, the symbol string and
     * the origin.
     */
    public static void showManualOrderTimeDialogIfNeeded(FragmentManager fm, final String symbol, final String origin) {
        CashBalanceManualCancelTimeDialog cancelTimeDialog = new CashBalanceManualCancelTimeDialog();
        cancelTimeDialog.setCashBalanceCloseInitialArguments(Control.getInstance().getCurrentAccount(), symbol, origin);
        cancelTimeDialog.show(fm, MANUAL_CANCEL_TIME_TAG);
    }

    /**
     * For example [USD, EUR] gives "USD, EUR", and an empty list gives an empty string.
     */
    public static String symbolsToDisplay(List<String> symbols) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < symbols.size(); i++) {
            sb.append(symbols.get(i));
            if (i < symbols.size() - 1) {
                sb.append(", ");
            }
        }
        return sb.toString();
    }

    @Override
    public void attachAsDelegateToParent(BaseSubscription parentSubscription) {
        // reinit refreshes the fields from the arguments before the key is compared. The cached
        // key itself is not reset by reinit.
        reinit();
        BaseSubscription.SubscriptionKey key = subscriptionKey();
        BaseSubscription found = null;
        // Scans every delegate without stopping early, so the last one with an equal key is used.
        // A match is reused so that a recreated fragment binds to the existing subscription; with
        // no match, a new subscription is registered on the parent.
        for (BaseSubscription x: parentSubscription.getDelegates()) {
            if (x.getSubscriptionKey().equals(key)) {
                found = x;
            }
        }
        if (found == null) {
            FxConversionSubscription subscription = getSubscription();
            if (subscription != null) {
                parentSubscription.addDelegate(subscription);
            }
        } else {
            setSubscription((FxConversionSubscription) found);
        }
    }

    public abstract int currencyRowLayout();

    @Override
    public View findViewById(int id) {
        // Before the layout is inflated there is no content view, so the call logs a stack trace
        // and returns null.
        if (m_content != null) {
            return m_content.findViewById(id);
        } else {
            MessageUtils.logErrorWithCause("Can not find view by id, m_content==null on " + this, new Exception("TRACE"));
            return null;
        }
    }

    /**
     * Combines the base class name, ":" and the raw symbol string, so "USD,EUR" and "EUR,USD" give
     * different keys and the two subclasses share keys.
     */
    public BaseSubscription.SubscriptionKey generateSubscriptionKey(final String symbol) {
        return new BaseSubscription.SubscriptionKey(BaseCloseCurrencyBottomSheetFragment.class.getName() + ":" + symbol);
    }

    @Override
    public Activity getActivityIfSafe() {
        return m_logic.getFragmentActivity();
    }

    @Override
    public Fragment getFragment() {
        return this;
    }

    /**
     * Hides rootView when always-warn is enabled in the cache manager, and shows it otherwise.
     */
    public void hideDoNotShowAgainViewIfNeeded(View rootView) {
        boolean isAlwaysWarn = Control.getInstance().getCacheManager().isAlwaysWarnEnabled();
        BaseUIUtil.setVisibleOrGone(rootView, !isAlwaysWarn);
    }

    public void initWarningContainer() {
        m_warningContainer = m_content.findViewById(R.id.warning_container);
        View faqButton = m_warningContainer.findViewById(R.id.learn_more_btn);
        LinksUtils.bindFaqLink(faqButton, "all_close_nominal_fx", R.string.CLOSE_CURRENCIES_FAQ_HEADER);
    }

    public abstract int layoutResource();

    /**
     * Unlike getSubscription, this never creates a subscription and may return null.
     */
    public BaseSubscription locateSubscription() {
        return m_subscription;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling the sheet sends the buy request through the same subscription that submit
        // uses.
        getSubscription().sendBuyOrderRequest();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_logic = new FragmentDelegate(this);
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must be inflated first because every init method and header lookup searches
        // m_content.
        m_content = inflater.inflate(layoutResource(), container, false);

        initIfNeeded();

        // initParams pushes the current fields into the subscription, which may be a reused parent
        // delegate that holds older values.
        getSubscription().initParams(m_currenciesToClose, m_orderOrigin, m_manualOrderTime, m_manualOrderCancelTime);

        TextView headerTextView = m_content.findViewById(R.id.header);
        TextView headerTextView2 = m_content.findViewById(R.id.header_2);
        String text;
        // With exactly one currency the header uses that symbol; any other count, including zero,
        // gets the plural text, which is set on both header views.
        if (m_currenciesToClose.size() == 1) {
            text = AndroidResources.getFormattedString(R.string.CLOSE_CURRENCY_BALANCE_SPEC, m_currenciesToClose.get(0));
        } else {
            text = AndroidResources.getString(R.string.CLOSE_CURRENCY_BALANCES);
        }
        headerTextView.setText(text);
        headerTextView2.setText(text);

        initWarningContainer();
        initLoadingContainer();
        initSubmitContainer();

        return m_content;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing these makes a later getSubscription or subscriptionKey rebuild them from the
        // arguments.
        m_currenciesToClose = null;
        m_subscriptionKey = null;
        m_subscription = null;
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
        m_logic.releaseSubscription();
    }

    /**
     * A non-blank reject message is logged and shown as a toast. Otherwise a BaseActivity host
     * receives "Closed" followed by the symbols, for example "Closed USD, EUR", and any other host
     * gets a generic toast. The sheet is dismissed in every case, allowing state loss because the
     * posted runnable may run after the state has been saved.
     */
    public void onOrderSubmittedResponse(final String rejectMessage) {
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                if (CoreUtils.isNotBlank(rejectMessage)) {
                    MessageUtils.logError(rejectMessage);
                    Toast.makeText(getContext(), rejectMessage, Toast.LENGTH_SHORT).show();
                } else {
                    Activity activity = getActivity();
                    if (activity instanceof BaseActivity) {
                        StringBuilder sb = new StringBuilder();
                        sb.append(AndroidResources.getString(R.string.CLOSED)).append(" ");
                        for (int i = 0; i < m_currenciesToClose.size(); i++) {
                            sb.append(m_currenciesToClose.get(i));
                            if (i < m_currenciesToClose.size() - 1) {
                                sb.append(", ");
                            }
                        }
                        ((BaseActivity) activity).notifyOrderSubmit(sb.toString());
                    } else {
                        Toast.makeText(getContext(), R.string.ORDER_SUBMITTED, Toast.LENGTH_SHORT).show();
                    }
                }
                dismissAllowingStateLoss();
            }
        });
    }

    /**
     * The delegate is driven by these overrides: pause saves state, resume resumes the
     * subscription, saving the instance state stops it, stop runs its destroy hook, and destroying
     * the view releases it.
     */
    @Override
    public void onPause() {
        super.onPause();
        m_logic.onSaveState();
    }

    @Override
    public boolean onPrepareDialog(int id, Dialog dialog, Bundle args) {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        new PrivacyModeSnackbar().showForFragment(this, this.m_content);
        m_logic.onResumeSubscription();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        m_logic.onStopSubscription();
    }

    @Override
    public void onStop() {
        super.onStop();
        m_logic.onDestroyHook();
    }

    @Override public boolean privacyMode() {
        // These two origin codes turn privacy mode off; any other origin inherits the superclass
        // value.
        boolean autoCashBalance = ("clsacsh".equals(m_orderOrigin) || "clspcsh".equals(m_orderOrigin));
        return super.privacyMode() && !autoCashBalance;
    }

    public void requestPreview() {
        // Shows the loading container before the reload is requested, so it is in place while the
        // preview is fetched.
        setScreenState(ScreenDisplayMode.LOAD_PREVIEW);
        getSubscription().reloadPreview();
    }

    public void setSubscription(FxConversionSubscription subscription) {
        m_subscription = subscription;
    }

    public void showInitialWarning() {
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                setScreenState(ScreenDisplayMode.SHOW_WARNING);
            }
        });
    }

    /**
     * Computed once from the raw symbols argument and cached until onDestroy clears it.
     */
    public BaseSubscription.SubscriptionKey subscriptionKey() {
        if (m_subscriptionKey == null) {
            Bundle args = getArguments();
            m_subscriptionKey = generateSubscriptionKey(args.getString("sab.gt.activity.close.currency.symbols"));
        }
        return m_subscriptionKey;
    }

    /**
     * Does nothing unless the fragment is added and has an activity. With coerce set, an invalid
     * non-null preview shows a failure toast and dismisses the sheet. A valid preview shows the
     * preview unless the stored mode is PLACE_ORDER. In every other case, such as a null preview,
     * the stored mode is applied again, so after submit the loading view stays.
     */
    public void updateFromPreviewResponse(final ConversionOrder preview, final boolean coerce) {
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                if (isAdded() && getActivity() != null) {
                    if(coerce && preview != null && !preview.isValid()) {
                        Toast.makeText(getContext(), R.string.CLOSE_CASH_PREVIEW_FAIL, Toast.LENGTH_LONG).show();
                        dismissAllowingStateLoss();
                        return;
                    }
                    ScreenDisplayMode mode = getSubscription().getScreenMode();
                    if (preview != null && preview.isValid() && !ScreenDisplayMode.PLACE_ORDER.equals(mode)) {
                        setScreenState(ScreenDisplayMode.SHOW_PREVIEW);
                        // Rows are cleared first so that repeated previews do not pile up.
                        m_currencyRows.removeAllViews();
                        LayoutInflater layoutInflater = getLayoutInflater();
                        List<ConversionOrder.ConversionContract> currencyRows = preview.getContracts();
                        for (ConversionOrder.ConversionContract currencyRow: currencyRows) {
                            View convertContainer = layoutInflater.inflate(currencyRowLayout(), m_currencyRows, false);
                            TextView currencyFromTextView = convertContainer.findViewById(R.id.currency_from);
                            currencyFromTextView.setText(currencyRow.getCurrencyFrom());
                            TextView amountFromTextView = convertContainer.findViewById(R.id.amount_from);
                            amountFromTextView.setText(currencyRow.getAmountFrom());
                            ImageView fromFlagImageView = convertContainer.findViewById(R.id.flag_from);
                            // The image view's hashCode is passed with the symbol, and the
                            // callback sets the loaded bitmap on that view.
                            FlagImageLoader.getInstance().loadFlag(currencyRow.getCurrencyFromSymbol(), fromFlagImageView.hashCode(),
                                    (bitmap) -> {
                                        fromFlagImageView.setImageBitmap(bitmap);
                                    });
                            TextView currencyToTextView = convertContainer.findViewById(R.id.currency_to);
                            currencyToTextView.setText(currencyRow.getCurrencyTo());
                            TextView amountToTextView = convertContainer.findViewById(R.id.amount_to);
                            amountToTextView.setText(currencyRow.getAmountTo());
                            ImageView toFlagImageView = convertContainer.findViewById(R.id.flag_to);
                            FlagImageLoader.getInstance().loadFlag(currencyRow.getCurrencyToSymbol(), toFlagImageView.hashCode(),
                                    (bitmap) -> {
                                        toFlagImageView.setImageBitmap(bitmap);
                                    });
                            // In right-to-left layouts the anchor's rotation is reset to 0.
                            if (BaseUIUtil.isRtlLayout()) {
                                convertContainer.findViewById(R.id.anchor).setRotation(0);
                            }
                            m_currencyRows.addView(convertContainer);
                        }
                        OrderTypeToken orderType = OrderTypeToken.fromName(preview.getOrderType());
                        m_orderType.setText(orderType.getLabel());
                        m_routing.setText(preview.getRouting());
                        // Commission and total each fill a primary and a secondary line, both
                        // wrapped by bidiWrapDefault.
                        m_estimatedCommission.setText(BaseUIUtil.bidiWrapDefault(preview.getCommission().getPrimary()));
                        m_estimatedCommission2.setText(BaseUIUtil.bidiWrapDefault(preview.getCommission().getSecondary()));
                        m_estimatedTotal.setText(BaseUIUtil.bidiWrapDefault(preview.getTotal().getPrimary()));
                        m_estimatedTotal2.setText(BaseUIUtil.bidiWrapDefault(preview.getTotal().getSecondary()));
                    } else {
                        setScreenState(mode);
                    }
                }
            }
        });
    }

    public abstract void updateWarningMessage();
}
