/*
 * Drives a two-sided currency conversion screen. The user picks a source and a target currency in
 * two spinners and types an amount on either side. The fragment keeps amounts, balances, rate
 * text, warning alert, impact table, chart and transmit slider in step with a
 * ConverterSubscription2 that holds the state. The subscription reports back through the callbacks
 * returned by currencyPairListenerForFrom/To and currencyPairDataListener, which repopulate
 * spinners or rerun the update methods on the UI thread. Listeners are detached around every
 * programmatic selection so one side's update does not re-enter the other. Placing an order runs
 * from slider to transmitOrder, then through the upgrade broadcast to handleUpgradeIntent, which
 * transmits through the subscription.
 */
package sab.gt.activity.converter;

import app.config.AppServices;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import account.Account;

import api.LinkItem;
import api.LinkType;
import api.LinksListener;

import app.closeall.DateEntryField;
import app.compat.AndroidResources;
import app.converter.AmountEditorAdapter;
import app.converter.ConverterActivity2;
import app.converter.ConverterWarningsView;
import app.converter.CurrencyAdapter;
import app.currency.AvailableCurrenciesManager;
import app.currency.CashBalance;
import app.currency.CurrencyPair;
import app.currency.ExchangeRateManager;
import impact.state.OrderPreviewRequest.OrderPreviewResponse;

import control.Control;
import control.LinksCacheManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

import app.activity.base.BaseFragment;
import sab.gt.activity.converter.ConverterSubscription.ConversionCallback;
import sab.gt.activity.converter.ConverterSubscription.PreviewState;
import sab.gt.activity.converter.ConverterSubscription.UpdateCallback;
import sab.gt.activity.converter.ConverterSubscription2.ChartListener;
import app.shared.activity.base.BaseSubscription;
import app.shared.activity.base.RoRwSwitchLogic;
import sab.gt.shared.activity.configmenu.ConfigMenuProvider;
import sab.gt.shared.activity.configmenu.PageConfigContext;
import app.shared.activity.orders.OrderEntryBase;
import app.shared.activity.orders.OrderModeSupport;
import shared.app.BaseClient;
import app.shared.persistent.AppConfig;
import app.shared.ui.component.ExpandArrowDrawable;
import app.shared.ui.component.FormattedTextView;
import app.shared.ui.component.TwsSlider;
import app.shared.ui.editor.TwsSpinnerEditor;
import app.shared.util.BaseUIUtil;

import sab.gt.app.R;

import text.CoreUtils;
import utils.MessageUtils;
import utils.NumberUtils;
import utils.PrivacyModeSnackbar;

public class ConverterFragment extends BaseFragment<ConverterSubscription2> implements OrderModeSupport, ConfigMenuProvider {
    /**
     * Bundle key under which onSaveInstanceGuarded stores the manual order time string.
     * setupManualOrderTime reads it back, so a restored fragment keeps the user's entry instead of
     * reinitialising from the account.
     */
    private static final String BUNDLE_MANUAL_ORDER_TIME = "BUNDLE_MANUAL_ORDER_TIME";
    /**
     * Step used for an amount editor when the currency reports no size increment, or one of zero
     * or less. For example, a null increment gives an adapter stepping by 1000.
     */
    private static final int DEFAULT_SIZE_INCREMENT = 1000;
    /**
     * Extra key carried in the upgrade broadcast. It is true when the order came from the slider's
     * onSubmit callback rather than a completed slide, and handleUpgradeIntent then shows dialog
     * 11 instead of transmitting.
     */
    private static final String INTENT_ACCESSIBILITY = "ACCESSIBILITY";
    /**
     * Shown instead of the balance figure when the entered amount exactly equals the balance (see
     * isEntireBalance).
     */
    private final static String ENTIRE_BALANCE = AndroidResources.getString(R.string.ENTIRE_BALANCE);
    /**
     * Pattern passed to setWrappedNumber: the localized balance label, a colon and the %s slot
     * that the number fills.
     */
    private final static String BALANCE = AndroidResources.getString(R.string.BALANCE) + ": %s";
    private View m_alert;
    private View m_alertMsg2;
    private ConverterChartFragment m_chartFragment;
    private View m_commissionRatesButton;
    private CurrencyAmountEditor m_toAmountSpinner;
    private FormattedTextView m_toBalance;
    private CurrencyAdapter m_toCurrencyAdapter;
    private Spinner m_toCurrencySpinner;
    private View m_toSelect;
    private List<LinkItem> m_linkData;
    /**
     * Symbol requested through the arguments or the saved state.
     * currencyPairListenerCallbackMethod applies it once, when a matching list arrives, and then
     * clears it, so it is non-null only while still pending.
     */
    private String m_currencyInit;
    private TextView m_exchangeRate;
    /**
     * Kept, unlike the To adapter, so updateBalance can cap it at the From balance through
     * setLimit.
     */
    private AmountEditorAdapter m_fromAdapter;
    private CurrencyAmountEditor m_fromAmountSpinner;
    private FormattedTextView m_fromBalance;
    private CurrencyAdapter m_fromCurrencyAdapter;
    private Spinner m_fromCurrencySpinner;
    private View m_fromSelect;
    /**
     * Takes focus in resetFocus, so neither amount editor keeps focus or the keyboard after a
     * selection.
     */
    private View m_hiddenFocusRequester;
    private ConverterWarningsView m_impactTable;
    /**
     * Largest root height seen by the global layout listener; the keyboard check compares the
     * current height against it.
     */
    private Integer m_initialHeight;
    /**
     * Set while the keyboard is judged up, so the next layout pass that sees it down knows to
     * resize the chart once.
     */
    private boolean m_keyboardUp;
    private DateEntryField m_manualOrderTimeControl;
    private View m_manualOrderTimeView;
    /**
     * Spacers that the buttons' layout listener sizes to the part of the buttons area below the
     * slider's top.
     */
    private View m_placeHolder;
    private View m_placeHolder2;
    private ExpandArrowDrawable m_previewDrawable;
    private FloatingActionButton m_requestImpactButton;
    private TextView m_showMoreBtn;
    private TwsSlider m_transmitSlider;
    /**
     * Completion callback handed out by currencyPairListenerForTo. It repopulates the To spinner
     * on the UI thread and passes the From list as the other side, so a pending initial currency
     * goes to To only when From cannot take it.
     */
    private final ConversionCallback m_currencyPairListenerForTo = new ConversionCallback() {
        @Override
        public void onComplete() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {  currencyPairListenerCallback(ConverterFragment.this, getToCurrencySpinner(ConverterFragment.this), getToCurrencyAdapter(ConverterFragment.this), getSubscription().getToCurrencies(), getSubscription().getFromCurrencies(), m_toSelect, m_toAmountSpinner, false);
                }
            });
        }
    };
    /**
     * Counterpart of the To callback for the source side. from=true lets a pending initial
     * currency be applied here whenever the From list contains it.
     */
    private final ConversionCallback m_currencyPairListenerForFrom = new ConversionCallback() {
        @Override
        public void onComplete() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    currencyPairListenerCallback(ConverterFragment.this, ConverterFragment.getFromCurrencySpinner(ConverterFragment.this), ConverterFragment.getFromCurrencyAdapter(ConverterFragment.this), getSubscription().getFromCurrencies(), getSubscription().getToCurrencies(), ConverterFragment.getFromSelect(ConverterFragment.this), ConverterFragment.getFromAmountSpinner(ConverterFragment.this), true);
                }
            });
        }
    };
    /**
     * Forwards a chosen pair to the child chart fragment; the call is ignored while no chart
     * fragment has been attached.
     */
    private ChartListener m_chartListener = new ChartListener() {
        @Override
        public void onPairSelected(CurrencyPair pair) {
            if (ConverterFragment.getChartFragment(ConverterFragment.this) != null) {
                ConverterFragment.getChartFragment(ConverterFragment.this).startChart(pair);
            }
        }
    };
    /**
     * Handles a user choice in either currency spinner. It stores the chosen balance (or null) in
     * the subscription and shows the select hint only at position 0. It keeps an amount editor
     * shown only while its side has a currency, then refreshes impact table, amounts, slider,
     * rate, alert and chart.
     */
    private final AdapterView.OnItemSelectedListener m_currencySelectorListener = new AdapterView.OnItemSelectedListener()   {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {    Object lastPosition = parent.getTag();
            boolean fromSelected = false;
            CashBalance cashBalance;
            // the spinner tag holds the last handled position, so repeated selections are ignored
            if (!(lastPosition instanceof Integer) || (!(((Integer) lastPosition).intValue() == position))) {
                parent.setTag(Integer.valueOf(position));
                resetFocus();
                // One listener serves both spinners, so the parent view decides which side of the
                // subscription changes.
                if (parent.equals(ConverterFragment.getFromCurrencySpinner(ConverterFragment.this))) {
                    Object fromItem = ConverterFragment.getFromCurrencyAdapter(ConverterFragment.this).getItem(position);
                    if (fromItem != null) {
                        cashBalance = (CashBalance) fromItem;
                    } else {
                        cashBalance = null;
                    }
                    ConverterFragment.this.getSubscription().setFromCurrency(cashBalance);
                    // Position 0 shows the From select hint; any other position hides it.
                    BaseUIUtil.setVisibleOrGone(getFromSelect(ConverterFragment.this), (((position == 0) ? 1 : 0) != 0));
                } else if (parent.equals(ConverterFragment.getToCurrencySpinner(ConverterFragment.this))) {
                    Object toItem = ConverterFragment.getToCurrencyAdapter(ConverterFragment.this).getItem(position);
                    if (toItem != null) {
                        cashBalance = (CashBalance) toItem;
                    } else {
                        cashBalance = null;
                    }
                    ConverterFragment.this.getSubscription().setToCurrency(cashBalance);
                    BaseUIUtil.setVisibleOrGone(getToSelect(ConverterFragment.this), (position == 0));
                }
                // An editor cannot take an amount without its currency, so it is hidden, and its
                // balance line goes with it.
                BaseUIUtil.setInvisibleOrVisible(getFromAmountSpinner(ConverterFragment.this), (ConverterFragment.this.getSubscription().getFromCurrency() != null));
                if (ConverterFragment.this.getSubscription().getFromCurrency() == null) {
                    getFromBalance(ConverterFragment.this).setVisibility(View.GONE);
                }
                CurrencyAmountEditor toAmountSpinner = getToAmountSpinner(ConverterFragment.this);
                if (ConverterFragment.this.getSubscription().getToCurrency() != null) {
                    fromSelected = true;
                }
                BaseUIUtil.setInvisibleOrVisible(toAmountSpinner, fromSelected);
                if (ConverterFragment.this.getSubscription().getToCurrency() == null) {
                    getToBalance(ConverterFragment.this).setVisibility(View.GONE);
                }
                // These refreshes read the currencies just stored in the subscription, so they
                // must come after setFromCurrency or setToCurrency.
                refreshImpactTable(ConverterFragment.this);
                refreshAmount(ConverterFragment.this);
                refreshSlider(ConverterFragment.this);
                refreshExchangeRate(ConverterFragment.this);
                refreshAlert(ConverterFragment.this);
                refreshChart(ConverterFragment.this);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    };
    /**
     * Completion callback for pair data. It refreshes only the views that depend on amounts and
     * rates (impact table, amounts, slider, rate), leaving spinners, alert and chart alone.
     */
    private final UpdateCallback m_currencyPairDataListener = new UpdateCallback() {
        @Override
        public void onComplete() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshImpactTable(ConverterFragment.this);
                    refreshAmount(ConverterFragment.this);
                    refreshSlider(ConverterFragment.this);
                    refreshExchangeRate(ConverterFragment.this);
                }
            });
        }
    };
    /**
     * Keeps the two amounts linked. A typed amount is stored in the subscription and, when both
     * currencies and the pair are known, converted into the other editor. Example: 500 entered in
     * From, with the pair converting one unit to two, puts "1000.0" in To.
     */
    private final TwsSpinnerEditor.OnSelectionChangedListener m_currencyAmountListener = new TwsSpinnerEditor.OnSelectionChangedListener() {
        @Override
        public void onSelected(TwsSpinnerEditor spinner, int position) {
            CashBalance cb1 = getSubscription().getFromCurrency();
            CashBalance cb2 = getSubscription().getToCurrency();
            CurrencyPair cp = getSubscription().getCurrencyPair();
            Double amount = (Double) spinner.getSelection();
            if (spinner.equals(getFromAmountSpinner(ConverterFragment.this))) {
                getSubscription().setFromAmount(amount);
                if (!(cb1 == null || cb2 == null || cp == null)) {
                    // The other editor's listener is removed around setSelection. Otherwise the
                    // programmatic change would fire onSelected again and convert back, looping
                    // between the two editors.
                    getToAmountSpinner(ConverterFragment.this).setOnItemSelectedListener(null);
                    getToAmountSpinner(ConverterFragment.this).setSelection(Double.toString(cp.convert(amount.doubleValue(), cb1)));
                    getToAmountSpinner(ConverterFragment.this).setOnItemSelectedListener(this);
                }
            } else if (spinner.equals(getToAmountSpinner(ConverterFragment.this))) {
                // If either currency or the pair is missing, only the typed amount is stored and
                // the other editor keeps its old text.
                getSubscription().setToAmount(amount);
                if (!(cb1 == null || cb2 == null || cp == null)) {
                    getFromAmountSpinner(ConverterFragment.this).setOnItemSelectedListener(null);
                    getFromAmountSpinner(ConverterFragment.this).setSelection(Double.toString(cp.convert(amount.doubleValue(), cb2)));
                    getFromAmountSpinner(ConverterFragment.this).setOnItemSelectedListener(this);
                }
            }
            refreshImpactTable(ConverterFragment.this);
            refreshBalances(ConverterFragment.this);
            refreshAlert(ConverterFragment.this);
            resetFocus();
        }
    };

    /**
     * Called by the base class to build this fragment's subscription from the key alone; the extra
     * params are not used.
     */
    @Override
    public ConverterSubscription2 createSubscription(BaseSubscription.SubscriptionKey key, Object... params)  {
        return new ConverterSubscription2(key);
    }

    /**
     * These static accessors, and the refresh wrappers below, give the anonymous listeners a
     * fragment-qualified path to the fields and private update methods. Each one simply reads,
     * writes or delegates.
     */
    public static View getAlert(ConverterFragment fragment) {
        return fragment.m_alert;
    }

    public static View getAlertMsg(ConverterFragment fragment) {
        return fragment.m_alertMsg2;
    }

    public static ConverterChartFragment getChartFragment(ConverterFragment fragment) {
        return fragment.m_chartFragment;
    }

    public static View getCommissionRatesButton(ConverterFragment fragment) {
        return fragment.m_commissionRatesButton;
    }

    public static CurrencyAmountEditor getFromAmountSpinner(ConverterFragment fragment) {
        return fragment.m_fromAmountSpinner;
    }

    public static FormattedTextView getFromBalance(ConverterFragment fragment) {
        return fragment.m_fromBalance;
    }

    public static CurrencyAdapter getFromCurrencyAdapter(ConverterFragment fragment) {
        return fragment.m_fromCurrencyAdapter;
    }

    public static Spinner getFromCurrencySpinner(ConverterFragment fragment) {
        return fragment.m_fromCurrencySpinner;
    }

    public static View getFromSelect(ConverterFragment fragment) {
        return fragment.m_fromSelect;
    }

    public static ConverterWarningsView getImpactTable(ConverterFragment fragment) {
        return fragment.m_impactTable;
    }

    public static Integer getInitialHeight(ConverterFragment fragment) {
        return fragment.m_initialHeight;
    }

    public static boolean isKeyboardUp(ConverterFragment fragment) {
        return fragment.m_keyboardUp;
    }

    public static List getLinkData(ConverterFragment fragment) {
        return fragment.m_linkData;
    }

    public static DateEntryField getManualOrderTimeControl(ConverterFragment fragment) {
        return fragment.m_manualOrderTimeControl;
    }

    public static View getPlaceHolder(ConverterFragment fragment) {
        return fragment.m_placeHolder;
    }

    public static View getPlaceHolder2(ConverterFragment fragment) {
        return fragment.m_placeHolder2;
    }

    public static FloatingActionButton getRequestImpactButton(ConverterFragment fragment) {
        return fragment.m_requestImpactButton;
    }

    public static TextView getShowMoreBtn(ConverterFragment fragment) {
        return fragment.m_showMoreBtn;
    }

    public static CurrencyAmountEditor getToAmountSpinner(ConverterFragment fragment) {
        return fragment.m_toAmountSpinner;
    }

    public static FormattedTextView getToBalance(ConverterFragment fragment) {
        return fragment.m_toBalance;
    }

    public static CurrencyAdapter getToCurrencyAdapter(ConverterFragment fragment) {
        return fragment.m_toCurrencyAdapter;
    }

    public static Spinner getToCurrencySpinner(ConverterFragment fragment) {
        return fragment.m_toCurrencySpinner;
    }

    public static View getToSelect(ConverterFragment fragment) {
        return fragment.m_toSelect;
    }

    /**
     * Returns true when the amount equals the balance exactly; a null amount is never an entire
     * balance. The To side negates the amount first, so a To balance of -500 matches a selection
     * of 500, while the From side compares the amount as is. The comparison is exact double
     * equality, so 499.999 against 500 does not match.
     */
    private boolean isEntireBalance(CashBalance cb, Double amount, boolean fromBalance) {
        double amount2 = 0.0d;
        if (amount == null) {
            return false;
        }
        if (!fromBalance) {
            amount2 = amount.doubleValue() * -1.0d;
        } else {
            amount2 = amount.doubleValue();
        }
        if (cb.getAmount() == amount2) {
            return true;
        }
        return false;
    }

    /**
     * Static entry used by the pair callbacks. The first collection is the list for this spinner;
     * the second is the opposite side's list.
     */
    public static void currencyPairListenerCallback(ConverterFragment fragment, Spinner spinner, CurrencyAdapter adapter, Collection currencies, Collection otherCurrencies, View selectHint, View editText, boolean from) {
        fragment.currencyPairListenerCallbackMethod(spinner, adapter, currencies, otherCurrencies, selectHint, editText, from);
    }

    public static void refreshImpactRequestButton(ConverterFragment fragment) {
        fragment.setImpactRequestButtonUI();
    }

    public static void refreshAlert(ConverterFragment fragment) {
        fragment.updateAlert();
    }

    public static void refreshAmount(ConverterFragment fragment) {
        fragment.updateAmount();
    }

    public static void refreshBalances(ConverterFragment fragment) {
        fragment.updateBalances();
    }

    public static void refreshChart(ConverterFragment fragment) {
        fragment.updateChart();
    }

    public static void refreshExchangeRate(ConverterFragment fragment) {
        fragment.updateExchangeRate();
    }

    public static void refreshImpactTable(ConverterFragment fragment) {
        fragment.updateImpactTable();
    }

    public static void refreshPreviewButton(ConverterFragment fragment) {
        fragment.updatePreviewButton();
    }

    public static void refreshSlider(ConverterFragment fragment) {
        fragment.updateSlider();
    }

    public static void setInitialHeight(ConverterFragment fragment, Integer initialHeight) {
        fragment.m_initialHeight = initialHeight;
    }

    public static void setKeyboardUp(ConverterFragment fragment, boolean keyboardUp) {
        fragment.m_keyboardUp = keyboardUp;
    }

    public static void setLinkData(ConverterFragment fragment, List linkData) {
        fragment.m_linkData = linkData;
    }

    public static TwsSlider getTransmitSlider(ConverterFragment fragment) {
        return fragment.m_transmitSlider;
    }

    /**
     * Rebuilds one spinner after its currency list arrives. With a pending m_currencyInit it uses
     * that symbol if this list has it and, for the To side, only if the other list lacks it.
     * Without a pending symbol it restores the subscription's current currency. The listener is
     * detached during setSelection, and the tag is set to the chosen position, so the selector
     * listener treats that position as already handled.
     */
    private void currencyPairListenerCallbackMethod(Spinner s, CurrencyAdapter currencyAdapter, Collection<CashBalance> currencyPairs, Collection<CashBalance> cashBalances, View selectHint, View editText, boolean from) {
        Object currency = null;
        s.setOnItemSelectedListener(null);
        currencyAdapter.setCurrencies(currencyPairs);
        CashBalance cb2;
        if (this.m_currencyInit != null) {
            CashBalance cb = CashBalance.findBySymbol(this.m_currencyInit, currencyPairs);
            // Example: a pending "EUR" present in both lists is applied and cleared by the From
            // call, but left pending by a To call. While the symbol stays pending or unmatched,
            // currency stays null and position 0 is shown with the select hint.
            if (cb != null && (from || CashBalance.findBySymbol(this.m_currencyInit, cashBalances) == null)) {
                this.m_currencyInit = null;
                if (from) {
                    getSubscription().setFromCurrency(cb);
                } else {
                    getSubscription().setToCurrency(cb);
                }
                currency = cb;
            }
        } else if (from) {
            currency = getSubscription().getFromCurrency();
        } else {
            currency = getSubscription().getToCurrency();
        }
        int pos = 0;
        // With no currency, position 0 is selected and the select hint is shown.
        if (currency != null) {
            pos = currencyAdapter.positionOf((CashBalance) currency);
        }
        s.setSelection(pos);
        s.setTag(Integer.valueOf(pos));
        BaseUIUtil.setVisibleOrGone(selectHint, ((currency == null) ? 1 : 0) != 0);
        BaseUIUtil.setInvisibleOrVisible(editText, currency != null);
        s.setOnItemSelectedListener(this.m_currencySelectorListener);
        // After a list change the selected currency can differ, so the rate, balances, amounts,
        // alert, slider, chart and manual time row are all recomputed.
        updateExchangeRate();
        updateBalances();
        updateAmount();
        updateAlert();
        updateSlider();
        updateChart();
        updateManualOrderTime();
    }

    /**
     * Fetches the commission-rates link through the links cache. The rates button gets its click
     * handler and becomes visible only after a non-null list for this link type arrives, and a
     * failure is only logged. A click opens the resolved URL of the first item in the list.
     */
    private void requestCommissionRatesLinkIfNeeded() {
        final LinkType linkType = LinkType.fxCommissionRatesUrl;
        LinksCacheManager.getInstance().requestLinks(linkType, new LinksListener() {
            @Override
            public void onFailure(String error) {
                MessageUtils.logError("Failed to get " + String.valueOf(linkType));
            }

            @Override
            public void onLinksLoaded(Map<String, List<LinkItem>> links) {
                setLinkData(ConverterFragment.this, links.get(linkType.getCode()));
                if (getLinkData(ConverterFragment.this) != null) {
                    Activity activity = ConverterFragment.this.getActivity();
                    if (activity != null) {
                        // View changes are posted to the activity's UI thread; with no activity
                        // attached, the button is left untouched.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                getCommissionRatesButton(ConverterFragment.this).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        BaseClient.getInstance().openUrl(((LinkItem) getLinkData(ConverterFragment.this).get(0)).getResolvedUrl());
                                    }
                                });
                                getCommissionRatesButton(ConverterFragment.this).setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * When the cache manager allows commission costs, shows the label followed by the text in the
     * accent color, along with the optional shadow view. Otherwise it hides both views.
     */
    public static void setCommissionCostsText(TextView tv, View shadowView, int accentColor, String text) {
        if (Control.getInstance().getCacheManager().showCommissionCosts()) {
            String label = AndroidResources.getString(R.string.COMMISSION_COSTS);
            SpannableString ssb = new SpannableString(label + " " + text);
            // Color only the text after the label. The label length is the span start.
            ssb.setSpan(new ForegroundColorSpan(accentColor), label.length(), ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tv.setText(ssb);
            tv.setVisibility(View.VISIBLE);
            if (shadowView != null) {
                shadowView.setVisibility(View.VISIBLE);
                return;
            }
            return;
        }
        tv.setVisibility(View.GONE);
        if (shadowView != null) {
            shadowView.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the preview arrow from the impact table's visibility (expanded while the table is
     * shown), then invalidates the button to redraw it with the new drawable state.
     */
    private void setImpactRequestButtonUI() {
        this.m_previewDrawable.setExpanded(this.m_impactTable.isVisible());
        this.m_requestImpactButton.setImageDrawable(this.m_previewDrawable);
        this.m_requestImpactButton.invalidate();
    }

    /**
     * Wires the manual order time row. A saved time string from the bundle takes precedence; with
     * none, or with an empty one, the field is initialised from the current account.
     */
    private void setupManualOrderTime(View top, Bundle instance) {
        this.m_manualOrderTimeView = top.findViewById(R.id.cap_order_time);
        TextView label = (TextView) this.m_manualOrderTimeView.findViewById(R.id.cap_row_label);
        label.setText(R.string.MANUAL_ORDER_TIME);
        this.m_manualOrderTimeControl = new DateEntryField(this, getActivity(), this.m_manualOrderTimeView, OrderEntryBase.ValueChangeListener.DEFAULT);
        String time = instance == null ? null : instance.getString(BUNDLE_MANUAL_ORDER_TIME);
        if (CoreUtils.isNotEmpty(time)) {
            this.m_manualOrderTimeControl.setDateAndRefresh(time);
        } else {
            this.m_manualOrderTimeControl.initFromAccount(Control.getInstance().getCurrentAccount());
        }
    }

    /**
     * Whether the current account uses manual cancel time decides if the manual order time row is
     * offered (see updateManualOrderTime).
     */
    @Override
    public boolean isManualOrderTimeSupported() {
        return Account.isManualCancelTime(Control.getInstance().getCurrentAccount());
    }

    /**
     * The conversion screen only creates orders; it never edits an existing one.
     */
    @Override
    public boolean isNewOrder() {
        return true;
    }

    /**
     * Shows the warning alert unless the preview state is dismissed, and shows its second message
     * part only when expanded, with the toggle text to match. Without a preview state the alert is
     * hidden. Nothing runs after destroy.
     */
    private void updateAlert() {
        if (!isDestroyed()) {
            PreviewState ps = getSubscription().getPreviewState();
            if (ps != null) {
                // The XOR with 1 inverts the flag: dismissed gives GONE, not dismissed gives
                // VISIBLE.
                BaseUIUtil.setVisibleOrGone(this.m_alert, (((ps.isDismissed() ? 1 : 0)) ^ 1) != 0);
                BaseUIUtil.setVisibleOrGone(this.m_alertMsg2, ps.isExpanded());
                this.m_showMoreBtn.setText(ps.isExpanded() ? R.string.SHOW_LESS : R.string.SHOW_MORE);
                return;
            }
            this.m_alert.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds both amount editors from the subscription. Each side shows its stored amount,
     * otherwise the other side's amount converted through the pair, otherwise empty text. New
     * adapters are created on every call because the step depends on the currency. Nothing happens
     * without a context.
     */
    private void updateAmount() {
        Context context = getContext();
        if (context != null) {
            ConverterSubscription2 subscription = getSubscription();
            CashBalance fromCurrency = subscription.getFromCurrency();
            CashBalance toCurrency = subscription.getToCurrency();
            Double fromAmount = subscription.getFromAmount();
            Double toAmount = subscription.getToAmount();
            CurrencyPair currencyPair = subscription.getCurrencyPair();
            if (toCurrency != null) {
                Integer sizeIncrement = toCurrency.getCurrency().getSizeIncrement();
                // The To adapter has no limit. Its step is the currency's size increment or
                // DEFAULT_SIZE_INCREMENT, so an increment of 0 or null gives 1000.
                AmountEditorAdapter adapter2 = new AmountEditorAdapter(context, (double) ((sizeIncrement == null || sizeIncrement.intValue() <= 0) ? DEFAULT_SIZE_INCREMENT : sizeIncrement.intValue()), null, null);
                this.m_toAmountSpinner.setAdapter(adapter2);
                // The listener is off while the text is set, so refilling does not feed back into
                // the subscription as a user entry.
                this.m_toAmountSpinner.setOnItemSelectedListener(null);
                Double shownAmount = null;
                if (toAmount != null) {
                    shownAmount = toAmount;
                } else if (!(fromCurrency == null || currencyPair == null || fromAmount == null)) {
                    shownAmount = Double.valueOf(currencyPair.convert(fromAmount.doubleValue(), fromCurrency));
                }
                TwsSpinnerEditor twsSpinnerEditor = this.m_toAmountSpinner;
                String shownText = null;
                if (shownAmount != null) {
                    shownText = shownAmount.toString();
                }
                twsSpinnerEditor.setSelection(shownText);
                this.m_toAmountSpinner.setOnItemSelectedListener(this.m_currencyAmountListener);
            }
            if (fromCurrency != null) {
                int increment;
                Integer sizeIncrement2 = fromCurrency.getCurrency().getSizeIncrement();
                double amount = fromCurrency.getAmount();
                // Same fallback as the To side: a missing or non-positive increment means a step
                // of 1000.
                if (!(sizeIncrement2 != null && sizeIncrement2.intValue() > 0)) {
                    increment = 1000;
                } else {
                    increment = sizeIncrement2.intValue();
                }
                // Unlike the To adapter, the From adapter also receives the From balance amount as
                // its last argument.
                this.m_fromAdapter = new AmountEditorAdapter(context, (double)increment, null, amount);
                this.m_fromAmountSpinner.setAdapter(this.m_fromAdapter);
                this.m_fromAmountSpinner.setOnItemSelectedListener(null);
                CurrencyAmountEditor currencyAmountEditor = this.m_fromAmountSpinner;
                Double shownAmount = fromAmount;
                if (fromAmount == null) {
                    Double converted;
                    if (toCurrency == null || currencyPair == null || toAmount == null) {
                        converted = null;
                    } else {
                        // Example: with no From amount stored and a To amount of 1100, From shows
                        // the pair's conversion of 1100 from the To currency.
                        converted = currencyPair.convert(toAmount.doubleValue(), toCurrency);
                    }
                    shownAmount = converted;
                }
                currencyAmountEditor.setSelection(shownAmount != null ? shownAmount.toString() : null);
                this.m_fromAmountSpinner.setOnItemSelectedListener(this.m_currencyAmountListener);
            }
            // Balances are refreshed last because isEntireBalance reads the text just placed in
            // the editors.
            updateBalances();
        }
    }

    /**
     * Shows one side's balance line. A null or zero balance hides it. An amount matching the
     * balance shows ENTIRE_BALANCE; otherwise the BALANCE pattern is filled with the amount. Only
     * the From side caps its adapter at the balance.
     */
    private void updateBalance(CurrencyAmountEditor editor, FormattedTextView balance, CashBalance newCurrency, boolean fromBalance) {
        // The editor gets the currency, even a null one, before the visibility check.
        editor.setBalanceFromCurrency(newCurrency);
        if (newCurrency == null || !newCurrency.isNonZero()) {
            balance.setVisibility(View.GONE);
            return;
        }
        if (isEntireBalance(newCurrency, (Double) editor.getSelection(), fromBalance)) {
            balance.setText(ENTIRE_BALANCE);
        } else {
            balance.setWrappedNumber(newCurrency.getAmount(), BALANCE);
        }
        // The limit applies only when this is the From side and the From adapter exists.
        if (!(!fromBalance || this.m_fromAdapter == null)) {
            this.m_fromAdapter.setLimit(newCurrency.getAmount());
        }
        balance.setVisibility(View.VISIBLE);
    }

    /**
     * Updates the From line, then the To line; for the To side, isEntireBalance negates the amount
     * before comparing.
     */
    private void updateBalances() {
        if (!isDestroyed()) {
            ConverterSubscription2 subscription = getSubscription();
            updateBalance(this.m_fromAmountSpinner, this.m_fromBalance, subscription.getFromCurrency(), true);
            updateBalance(this.m_toAmountSpinner, this.m_toBalance, subscription.getToCurrency(), false);
        }
    }

    /**
     * The chart runs only while the subscription reports ready; otherwise any running chart is
     * stopped.
     */
    private void updateChart() {
        if (!isDestroyed()) {
            ConverterSubscription2 subscription = getSubscription();
            if (subscription.isReady()) {
                subscription.startChart(subscription.getFromCurrency(), subscription.getToCurrency());
            } else {
                subscription.stopChart();
            }
        }
    }

    /**
     * Once both currencies and the pair are known, shows "1 FROM = rate TO", for example "1 EUR =
     * 1.08 USD". Until then it shows the base currency label and code, or empty text when no base
     * currency is available.
     */
    private void updateExchangeRate() {
        if (!isDestroyed()) {
            String alternate;
            ConverterSubscription2 subscription = getSubscription();
            CashBalance fromCurrency = subscription.getFromCurrency();
            CashBalance toCurrency = subscription.getToCurrency();
            CurrencyPair currencyPair =  subscription.getCurrencyPair();
            if (fromCurrency == null || toCurrency == null || currencyPair == null) {
                if (AvailableCurrenciesManager.INSTANCE.hasBaseCurrency()) {
                    alternate = AndroidResources.getString(R.string.BASE_CURRENCY) + " " + AvailableCurrenciesManager.INSTANCE.getBaseCurrency();
                } else {
                    alternate = "";
                }
                this.m_exchangeRate.setText(alternate);
                return;
            }
            alternate = "1 " + fromCurrency.getSymbol() + " = " + NumberUtils.preciseFormat.format(ExchangeRateManager.INSTANCE.getRate(currencyPair, fromCurrency)) + " " + toCurrency.getSymbol();
            this.m_exchangeRate.setText(BaseUIUtil.bidiWrapDefault(alternate));
        }
    }

    /**
     * With no impact data, the subscription's impact is cleared and the table emptied; otherwise
     * the table binds the data. The preview arrow is updated in both cases.
     */
    private void updateImpactTable() {
        ConverterSubscription2 subscription = getSubscription();
        if (!subscription.hasImpactData()) {
            subscription.clearImpact();
            this.m_impactTable.clearViews();
        } else {
            this.m_impactTable.bind(subscription.getImpactData());
        }
        setImpactRequestButtonUI();
    }

    /**
     * Keeps the subscription's flag and the row's visibility in step with the current account.
     */
    private void updateManualOrderTime() {
        boolean visible = isManualOrderTimeSupported();
        getSubscription().setManualOrderTimeSupported(visible);
        BaseUIUtil.setVisibleOrGone(this.m_manualOrderTimeView, visible);
    }

    /**
     * The preview button is usable only when the subscription is ready and no impact request is
     * outstanding, so a second request cannot start while one is pending.
     */
    private void updatePreviewButton() {
        this.m_requestImpactButton.setEnabled((getSubscription()).isReady() && !(getSubscription()).isImpactRequestPending());
    }

    /**
     * The transmit slider follows the same readiness, and the preview button is recomputed
     * alongside it.
     */
    private void updateSlider() {
        if (!isDestroyed()) {
            this.m_transmitSlider.setEnabled((getSubscription()).isReady());
            updatePreviewButton();
        }
    }

    /**
     * Passes a newly chosen account to the manual order time field; the call is ignored before the
     * view has created that field.
     */
    public void accountChanged(Account account) {
        if (m_manualOrderTimeControl != null) {
            m_manualOrderTimeControl.applyAllocation(account);
        }
    }

    public ChartListener chartListener() {
        return this.m_chartListener;
    }

    /**
     * Empties the impact table and resets the preview arrow on the UI thread.
     */
    public void clearImpactData() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getImpactTable(ConverterFragment.this).clearViews();
                refreshImpactRequestButton(ConverterFragment.this);
            }
        });
    }

    /**
     * Supplies a single FAQ action for the page config menu, which opens the currency conversion
     * FAQ page with its header.
     */
    @Override
    public List<PageConfigContext> configItemsList() {
        List<PageConfigContext> configContextList = new ArrayList<>();
        configContextList.add(new PageConfigContext(R.string.FAQ, PageConfigContext.PageConfigType.ACTION, () -> app.shared.util.LinksUtils.openFaqPage("atws_convert_currency",
                AndroidResources.getString(R.string.CONVERT_CURRENCY_FAQ_HEADER), false), null, "FAQ", R.drawable.ic_help));
        return configContextList;
    }

    /**
     * Order placement finishes here after the upgrade flow. The base class may handle the intent
     * itself; otherwise a submit-action request shows dialog 11, and any other stores the manual
     * order time and transmits. It returns true in every branch.
     */
    @Override
    public RoRwSwitchLogic createRoRwSwitchLogic() {
        return new RoRwSwitchLogic(this) {
            @Override
            public String getLogTag() {
                return "ConverterFragment.RoRwSwitchLogic";
            }

            @Override
            public boolean handleUpgradeIntent(Activity activity, Intent upgradeIntent) {
                if (super.handleUpgradeIntent(activity, upgradeIntent)) {
                    return true;
                }
                // transmitOrder sets this extra from userInitiated: the slider's onSubmit passes
                // true and onSlideComplete passes false.
                if (upgradeIntent.getBooleanExtra(ConverterFragment.INTENT_ACCESSIBILITY, false)) {
                    ConverterFragment.this.showDialog(11);
                } else {
                    ConverterFragment.this.getSubscription().setManualOrderTime(getManualOrderTimeControl(ConverterFragment.this) == null ? null : getManualOrderTimeControl(ConverterFragment.this).getOrderTime());
                    ConverterFragment.this.getSubscription().transmitOrder();
                    // The preview button's enabled state is recomputed from the subscription after
                    // the transmit call.
                    ConverterFragment.refreshPreviewButton(ConverterFragment.this);
                }
                return true;
            }
        };
    }

    /**
     * The subscription registers with these hooks; each getter returns the same field instance
     * every time.
     */
    public UpdateCallback currencyPairDataListener() {
        return this.m_currencyPairDataListener;
    }

    public ConversionCallback currencyPairListenerForFrom() {
        return this.m_currencyPairListenerForFrom;
    }

    public ConversionCallback currencyPairListenerForTo() {
        return this.m_currencyPairListenerForTo;
    }

    /**
     * When the chart child attaches, a chart subscription already kept in this fragment's
     * subscription is reused. Otherwise the child's own subscription is created and stored there,
     * so a later attach gets that same one.
     */
    @Override
    public void onAttachFragment(Fragment childFragment) {
        MessageUtils.logDebug("ConverterFragment.onAttachFragment() childFragment=" + childFragment);
        if (childFragment instanceof ConverterChartFragment) {
            this.m_chartFragment = (ConverterChartFragment) childFragment;
            ConverterSubscription2 subscription = getSubscription();
            ConverterActivity2 model =  subscription.getChartSubscription();
            if (model == null) {
                subscription.setChartSubscription(this.m_chartFragment.getOrCreateSubscription());
            } else {
                this.m_chartFragment.setSubscription(model);
            }
        }
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
    }

    /**
     * Builds the view. It creates the subscription first, because the adapters are filled from it,
     * then reads the requested currency from arguments or saved state. It finds every view the
     * update methods use, wires the listeners, runs the initial refreshes and starts the link
     * request. Both amount editors start hidden until a currency is chosen.
     */
    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String fxCurrency;
        getOrCreateSubscription();
        ViewGroup top = (ViewGroup) inflater.inflate(R.layout.converter, container, false);
        if (savedInstanceState == null) {
            // Arguments must be present on first creation. The saved-state key is the same string
            // that onSaveInstanceGuarded writes.
            fxCurrency = getArguments().getString("sab.gt.converter.fx_currency");
        } else {
            fxCurrency = savedInstanceState.getString("sab.gt.converter.fx_currency");
        }
        this.m_previewDrawable = new ExpandArrowDrawable();
        this.m_exchangeRate = (TextView) top.findViewById(R.id.currency_rate);
        this.m_fromAmountSpinner = (CurrencyAmountEditor) top.findViewById(R.id.from_amount_spinner);
        this.m_fromCurrencySpinner = (Spinner) top.findViewById(R.id.from_currency_spinner);
        this.m_fromBalance = (FormattedTextView) top.findViewById(R.id.from_balance);
        this.m_fromSelect = top.findViewById(R.id.from_select);
        this.m_toAmountSpinner = (CurrencyAmountEditor) top.findViewById(R.id.to_amount_spinner);
        this.m_toCurrencySpinner = (Spinner) top.findViewById(R.id.to_currency_spinner);
        this.m_toBalance = (FormattedTextView) top.findViewById(R.id.to_balance);
        this.m_toSelect = top.findViewById(R.id.to_select);
        this.m_impactTable = new ConverterWarningsView(top.findViewById(R.id.impact_table));
        initAccountChooser(top, false);
        this.m_fromCurrencyAdapter = new CurrencyAdapter(getContext());
        this.m_toCurrencyAdapter = new CurrencyAdapter(getContext());
        this.m_fromCurrencySpinner.setAdapter(this.m_fromCurrencyAdapter);
        this.m_toCurrencySpinner.setAdapter(this.m_toCurrencyAdapter);
        // Fills the spinners with the lists the subscription already has; later list changes
        // arrive through the pair callbacks.
        this.m_fromCurrencyAdapter.setCurrencies(getSubscription().getFromCurrencies());
        this.m_toCurrencyAdapter.setCurrencies(getSubscription().getToCurrencies());
        // A null requested currency leaves m_currencyInit unchanged.
        if (fxCurrency != null) {
            this.m_currencyInit = fxCurrency;
        }
        // Tapping a select hint opens the matching spinner's dropdown.
        this.m_fromSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFromCurrencySpinner(ConverterFragment.this).performClick();
            }
        });
        this.m_toSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getToCurrencySpinner(ConverterFragment.this).performClick();
            }
        });
        this.m_alert = top.findViewById(R.id.converter_alert);
        this.m_alertMsg2 = top.findViewById(R.id.message_part_2);
        this.m_showMoreBtn = (TextView) top.findViewById(R.id.show_more_btn);
        Button dont_show_again = (Button) top.findViewById(R.id.dont_show_again);
        Button dismiss = (Button) top.findViewById(R.id.dismiss);
        // Toggles the alert's second message part and records the choice in the active preview
        // state, so updateAlert can restore it. Nothing happens without an active preview state.
        this.m_showMoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreviewState ps = ConverterFragment.this.getSubscription().getActivePreviewState();
                if (ps != null) {
                    if (getAlertMsg(ConverterFragment.this).getVisibility() == View.VISIBLE) {
                        getAlertMsg(ConverterFragment.this).setVisibility(View.GONE);
                        getShowMoreBtn(ConverterFragment.this).setText(R.string.SHOW_MORE);
                        ps.setExpanded(false);
                        return;
                    }
                    getAlertMsg(ConverterFragment.this).setVisibility(View.VISIBLE);
                    getShowMoreBtn(ConverterFragment.this).setText(R.string.SHOW_LESS);
                    ps.setExpanded(true);
                }
            }
        });
        // Records the "converter_alert" key with the app services and hides the alert at once;
        // unlike dismiss, this does not touch the preview state.
        dont_show_again.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppServices.getInstance().dontShowAgain("converter_alert");
                getAlert(ConverterFragment.this).setVisibility(View.GONE);
            }
        });
        // Marks only the active preview state as dismissed, so updateAlert keeps the alert hidden
        // while that state is current.
        dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreviewState ps = ConverterFragment.this.getSubscription().getActivePreviewState();
                if (ps != null) {
                    ps.setDismissed(true);
                    getAlert(ConverterFragment.this).setVisibility(View.GONE);
                }
            }
        });
        this.m_requestImpactButton = (FloatingActionButton) top.findViewById(R.id.request_impact);
        // Works as a toggle. With the table shown, it clears the impact; otherwise it passes the
        // manual order time to the subscription and requests a new impact preview.
        this.m_requestImpactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getImpactTable(ConverterFragment.this).isVisible()) {
                    ConverterFragment.this.resetFocus();
                    ConverterFragment.this.getSubscription().clearImpact();
                    return;
                }
                (ConverterFragment.this.getSubscription()).setManualOrderTime(getManualOrderTimeControl(ConverterFragment.this) == null ? null : getManualOrderTimeControl(ConverterFragment.this).getOrderTime());
                ConverterFragment.this.requestImpact();
            }
        });
        this.m_transmitSlider = (TwsSlider) top.findViewById(R.id.SliderTransmit);
        // Both slider callbacks share onSubmit. Nothing happens when logged out; a restricted
        // account gets dialog 91; an unrestricted or absent account transmits.
        this.m_transmitSlider.setOnSubmitListener(new TwsSlider.SubmitListener() {
            @Override
            public void onSubmit(View sldr) {
                onSubmit(true);
            }

            @Override
            public void onSlideComplete(View sldr) {
                onSubmit(false);
            }

            public final void onSubmit(boolean buy) {
                if (Control.getInstance().isLoggedIn()) {
                    Account account = Control.getInstance().getCurrentAccount();
                    if (account == null || !account.isRestricted()) {
                        ConverterFragment.this.transmitOrder(buy);
                    } else {
                        ConverterFragment.this.showDialog(91);
                    }
                }
            }
        });
        // The slider starts toggled when basic display mode is on.
        boolean basicMode = AppConfig.instance.getBasicDisplayMode();
        this.m_transmitSlider.setToggled(basicMode);
        View buttons = top.findViewById(R.id.order_edit_buttons);
        this.m_placeHolder = top.findViewById(R.id.placeHolder);
        this.m_placeHolder2 = top.findViewById(R.id.placeHolder2);
        // Sizes the placeholders to the buttons area's height minus the slider's top offset; the
        // int named top shadows the view group here. Example: bottom 900, top 600 and slider top
        // 100 give 200. Layout is requested only when the height changes, which prevents a layout
        // loop.
        buttons.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int height = (bottom - top) - getTransmitSlider(ConverterFragment.this).getTop();
                if (getPlaceHolder(ConverterFragment.this).getLayoutParams().height != height) {
                    getPlaceHolder(ConverterFragment.this).getLayoutParams().height = height;
                    getPlaceHolder(ConverterFragment.this).requestLayout();
                }
                if (getPlaceHolder2(ConverterFragment.this) != null && getPlaceHolder2(ConverterFragment.this).getLayoutParams().height != height) {
                    getPlaceHolder2(ConverterFragment.this).getLayoutParams().height = height;
                    getPlaceHolder2(ConverterFragment.this).requestLayout();
                }
            }
        });
        // Initial state: the slider and preview button are disabled until the subscription is
        // ready, and the impact table matches the subscription.
        updateSlider();
        updateImpactTable();
        BaseUIUtil.setInvisibleOrVisible(this.m_fromAmountSpinner, false);
        BaseUIUtil.setInvisibleOrVisible(this.m_toAmountSpinner, false);
        final ViewGroup viewGroup = top;
        // Hides the slider and preview button while the keyboard is up and restores them when it
        // goes down. Example: with an initial height of 2000, a height of 1800 gives
        // 1800×1.15=2070, which is at least 2000, so the keyboard counts as down. A height of 1000
        // gives 1150, below 2000, so it counts as up.
        top.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Only the largest height seen is kept; a taller layout raises the baseline and a
                // shorter one never lowers it.
                if (ConverterFragment.getInitialHeight(ConverterFragment.this) == null || ConverterFragment.getInitialHeight(ConverterFragment.this).intValue() < viewGroup.getHeight()) {
                    ConverterFragment.setInitialHeight(ConverterFragment.this, viewGroup.getHeight());
                }
                int currentHeight = viewGroup.getHeight();
                // a layout more than 15% below its largest height means the soft keyboard is shown
                final boolean rise = ConverterFragment.getInitialHeight(ConverterFragment.this).intValue() <= ((double) currentHeight) * 1.15d;
                if (rise) {
                    // The keyboard-up flag is read before it is cleared, so setVisibility knows
                    // whether to resize the chart.
                    setVisibility(rise, isKeyboardUp(ConverterFragment.this));
                    ConverterFragment.setKeyboardUp(ConverterFragment.this, false);
                    return;
                }
                BaseUIUtil.setVisibleOrGone(ConverterFragment.getTransmitSlider(ConverterFragment.this), rise);
                BaseUIUtil.setVisibleOrGone(ConverterFragment.getRequestImpactButton(ConverterFragment.this), rise);
                Activity activity = ConverterFragment.this.getActivity();
                // The keyboard counts as up only while a view has focus, and the flag is set once
                // per keyboard show.
                if (activity != null && activity.getCurrentFocus() != null && !isKeyboardUp(ConverterFragment.this)) {
                    ConverterFragment.setKeyboardUp(ConverterFragment.this, true);
                }
            }

            // Visibility changes are posted to run after the current layout pass. When the
            // keyboard was up, the chart size is updated in a further post, after the slider and
            // button are restored.
            private void setVisibility(final boolean rise, final boolean keyboardWasUp) {
                ConverterFragment.getTransmitSlider(ConverterFragment.this).post(new Runnable() {
                    @Override
                    public void run() {
                        BaseUIUtil.setVisibleOrGone(ConverterFragment.getTransmitSlider(ConverterFragment.this), rise);
                        BaseUIUtil.setVisibleOrGone(ConverterFragment.getRequestImpactButton(ConverterFragment.this), rise);
                        if (ConverterFragment.getChartFragment(ConverterFragment.this) != null && keyboardWasUp) {
                            ConverterFragment.getTransmitSlider(ConverterFragment.this).post(new Runnable() {
                                @Override
                                public void run() {
                                    if (ConverterFragment.getChartFragment(ConverterFragment.this) != null) {
                                        ConverterFragment.getChartFragment(ConverterFragment.this).updateChartSize();
                                    }
                                }
                            });
                        }
                    }
                });
            }
        });
        // The same root view anchors the privacy snackbar in onViewCreatedGuarded.
        this.m_hiddenFocusRequester = top.findViewById(R.id.top);
        // Shows the preview hint in the accent color after the commission label, when commission
        // costs are enabled.
        setCommissionCostsText((TextView) top.findViewById(R.id.commission_costs), top.findViewById(R.id.commission_costs_shadow), BaseUIUtil.getViewThemeColor(top, R.attr.colorAccent), AndroidResources.getString(R.string.PREVIEW_TO_ESTIMATE));
        this.m_commissionRatesButton = top.findViewById(R.id.commission_rates_btn);
        requestCommissionRatesLinkIfNeeded();
        setupManualOrderTime(top, savedInstanceState);
        // Clears focus and the keyboard, so the screen opens without an active editor.
        resetFocus();
        return top;
    }

    /**
     * Unsubscribes both currency adapters and destroys the manual time field before the base
     * teardown. Each is null-checked because the view may never have been created.
     */
    @Override
    public void onDestroy() {
        if (this.m_fromCurrencyAdapter != null) {
            this.m_fromCurrencyAdapter.unsubscribe();
        }
        if (this.m_toCurrencyAdapter != null) {
            this.m_toCurrencyAdapter.unsubscribe();
        }
        if (this.m_manualOrderTimeControl != null) {
            this.m_manualOrderTimeControl.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyViewGuarded() {
        // The slider listener is detached when the view goes away, before the base class teardown.
        this.m_transmitSlider.detachListener();
        super.onDestroyViewGuarded();
    }

    /**
     * Saves the initial currency only while it has not yet been applied, plus the manual order
     * time string that setupManualOrderTime restores.
     */
    @Override
    public void onSaveInstanceGuarded(Bundle outState) {
        super.onSaveInstanceGuarded(outState);
        if (this.m_currencyInit != null) {
            outState.putString("sab.gt.converter.fx_currency", this.m_currencyInit);
        }
        if (this.m_manualOrderTimeControl != null) {
            outState.putString(BUNDLE_MANUAL_ORDER_TIME, this.m_manualOrderTimeControl.getDateString());
        }
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);
        // Shows the privacy-mode snackbar anchored to the root view.
        new PrivacyModeSnackbar().showForFragment(this, view.findViewById(R.id.top));
    }

    /**
     * Clears focus and the keyboard first, then asks the subscription for an impact preview on the
     * UI thread.
     */
    public void requestImpact() {
        resetFocus();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getSubscription().requestImpact();
            }
        });
    }

    /**
     * Drops the impact data and forces a fresh data load through the subscription.
     */
    public void reset() {
        ConverterSubscription2 subscription = getSubscription();
        subscription.clearImpact();
        subscription.setNeedsRefresh(true);
        subscription.refreshData();
    }

    /**
     * Moves focus to the hidden requester and hides the keyboard; without an activity, only the
     * focus moves.
     */
    public void resetFocus() {
        this.m_hiddenFocusRequester.requestFocus();
        FragmentActivity activity = getActivity();
        if (activity != null) {
            BaseUIUtil.hideKeyboardForActivity(activity);
        }
    }

    /**
     * Returns the slider to its start state and recomputes the preview button on the UI thread;
     * transmitOrder calls it when the upgrade is blocked.
     */
    public void resetSlider() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ConverterFragment.getTransmitSlider(ConverterFragment.this).resetState();
                ConverterFragment.refreshPreviewButton(ConverterFragment.this);
            }
        });
    }

    /**
     * Binds a preview response into the table on the UI thread, then sets the arrow from the
     * table's visibility.
     */
    public void showImpactData(final OrderPreviewResponse data) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getImpactTable(ConverterFragment.this).bind(data);
                ConverterFragment.refreshImpactRequestButton(ConverterFragment.this);
            }
        });
    }

    /**
     * Starts the upgrade flow with userInitiated in the extras; the order itself is sent from
     * handleUpgradeIntent. When the upgrade is blocked, dialog 94 is shown and the slider is
     * reset.
     */
    public void transmitOrder(boolean userInitiated) {
        resetFocus();
        runOnUiThread(() -> {
            if (!BaseClient.getInstance().isUpgradeBlocked()) {
                Bundle extras = new Bundle();
                extras.putBoolean(INTENT_ACCESSIBILITY, userInitiated);
                ConverterFragment.this.roRwSwitchLogic().sendUpgradeBroadcast(extras);
                return;
            }
            ConverterFragment.this.showDialog(94);
            ConverterFragment.this.resetSlider();
        });
    }
}
