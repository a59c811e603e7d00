/*
 * Builds and runs the "close all positions" order form inside a given container view: it finds the
 * rows, labels them and wraps each input in a field object kept in `controls`. Each field's
 * `reset` override and the value listeners keep row visibility and each field's read-only flag
 * consistent with the chosen order type and price type. `loadSettings` and `saveSettings` move
 * every keyed control's value to and from the user config map, and `updateSummaryText` rewrites a
 * sentence from the amount, filter and current account. `buildOrderRequest` reads the fields back
 * into a `MetaDataRecord`, including the optional values only when their field's read-only flag is
 * set.
 */
package app.closeall;

import static app.compat.AndroidResources.getString;

import account.Account;
import account.AllocationDetailsHolder;

import android.app.Activity;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import app.model.MetaDataRecord;
import app.shared.activity.orders.OrderEntryBase;
import app.shared.activity.orders.OrderEntryBase.ValueChangeListener;
import app.shared.activity.orders.OrderModeSupport;
import app.shared.activity.orders.OrderViewHost;
import app.shared.persistent.PersistentStoreBase;
import app.shared.ui.SimpleTextWatcher;
import app.shared.util.BaseUIUtil;
import app.user.WatchlistUtils;

import control.Control;

import orders.OrderType;
import orders.RoutingSpec;

import res.StringIds2;
import res.ViewIds;

import text.CoreUtils;

import utils.FilledPair;
import utils.MessageUtils;
import utils.NumberUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class OrderFormPanel {

    /**
     * These labels are resolved through `getString` once, when the class is initialized, so
     * resources must be readable before the class is first used; none changes afterwards.
     */
    private static final String accountLabel = getString(StringIds2.cap_sell_offset_title);
    private static final String accountLabelAlt = getString(StringIds2.cap_offset_label);
    private static final String fullAccountText = getString(StringIds2.cap_full_account);
    private static final String availableAccountText = getString(StringIds2.cap_available_account);
    private static final String sellLimitOffsetText = getString(StringIds2.cap_summary_account);
    private static final String buyLimitText = getString(StringIds2.cap_summary_account_amount);
    private static final String limitOffsetText = getString(StringIds2.cap_summary_filter);
    private static final String marketText = getString(StringIds2.cap_summary_filter_amount);
    private static final String sellMarketText = getString(StringIds2.cap_summary_model);
    private static final String positionFormatText = getString(StringIds2.cap_summary_model_amount);
    private static final String allocationText = getString(StringIds2.cap_all_accounts);
    private static final String groupText = getString(StringIds2.cap_group_format);
    private static final String defaultText = getString(StringIds2.cap_default_account);
    /**
     * Adapter handed to the field constructors so they reach this panel's container and activity.
     */
    OrderViewHost holder = new OrderViewHost() {
        @Override
        public ViewGroup contentView() {
            return container;
        }
        @Override
        public Activity getActivity() {
            return activity;
        }
        @Override
        public Activity getActivityIfSafe() {
            // Returns null while the activity is absent or finishing, so callers can skip UI work
            // on a dying screen.
            return activity != null && !activity.isFinishing() ? activity : null;
        }
        @Override
        public View findViewById(int id) {
            return container.findViewById(id);
        }
        @Override
        public void bindAccount(Account account) {
            // Switching accounts is not handled by this form; the call only logs a warning and
            // changes no state.
            MessageUtils.logWarning("CloseAllPositionsLogic.m_provider.notifyAccountChanged is not supported");
        }
    };
    private Activity activity;
    private ViewGroup container;

    private TextView statusText;
    private View sellOffsetRow;
    private View buyOffsetRow;
    private TextView closeAllValueText;
    private View amountRow;
    private View closeAllRow;
    private View amountRowAlt;
    private DecimalEntryField relOffsetField;
    private PositionSelectField relReplacementField;
    private View relRow;
    private OrderLegSelectField tifField;
    private SymbolSelectField priceTypeField;
    private SymbolSelectField secTypeField;
    private PositionSelectField orderTypeField;
    private DecimalEntryField sellLimitOffsetField;
    private DateEntryField buyLimitField;
    private DateEntryField sellLimitField;
    private SymbolSelectField positionFilterField;
    private View orderTypeRow;
    private View sellLimitRow;
    private TextView summaryText;
    private QuantityEntryField amountField;
    private View priceTypeRow;
    private View tifRow;

    /**
     * Raw list of every `ValueHolder` in the order it was created; refresh, load, reset and save
     * all walk it in this order, which matters because later resets read state that earlier ones
     * set.
     */
    List controls = new ArrayList();

    /**
     * Shared listener that ignores changes, used by fields whose edits affect nothing else on the
     * form.
     */
    private static final ValueChangeListener NO_OP_LISTENER = new ValueChangeListener() {
        @Override
        public void onValueChange(Object oldValue, Object newValue) {
        }
    };

    private static final OrderType typeLimit = new OrderType("LIMIT");
    private static final OrderType typeMarket = new OrderType("MARKET");
    private static final OrderType typeRelative = new OrderType("RELATIVE");

    private static final RoutingSpec tifDay = new RoutingSpec("DAY", 0);
    private static final RoutingSpec tifGtc = new RoutingSpec("GTC", 1);

    private static final FilledPair secTypeAll = new FilledPair("ALL", getString(StringIds2.sectype_all));
    private static final FilledPair secTypeStock = new FilledPair("Stock", getString(StringIds2.sectype_stock));
    private static final FilledPair secTypeOption = new FilledPair("Option", getString(StringIds2.sectype_option));
    private static final FilledPair secTypeFutures = new FilledPair("Futures", getString(StringIds2.sectype_futures));
    private static final FilledPair secTypeFuturesOption = new FilledPair("Futures_Option", getString(StringIds2.sectype_futures_option));
    private static final FilledPair secTypeWarrant = new FilledPair("Warrant", getString(StringIds2.sectype_warrant));
    private static final FilledPair secTypeBond = new FilledPair("Bond", getString(StringIds2.sectype_bond));
    private static final FilledPair secTypeCrypto = new FilledPair("Crypto", getString(StringIds2.sectype_crypto));

    /**
     * Base security-type choices; crypto is left out here and appended per instance in
     * `initSecType`.
     */
    private static final FilledPair[] secTypes = new FilledPair[] { secTypeAll, secTypeStock, secTypeOption, secTypeFutures, secTypeFuturesOption, secTypeWarrant, secTypeBond };

    private static final FilledPair posFilterShortLong = new FilledPair("SHORT_LONG", getString(StringIds2.positions_short_long));
    private static final FilledPair posFilterLong = new FilledPair("LONG", getString(StringIds2.positions_long));
    private static final FilledPair posFilterShort = new FilledPair("SHORT", getString(StringIds2.positions_short));

    private static final FilledPair[] posFilters = new FilledPair[] { posFilterShortLong, posFilterLong, posFilterShort };

    private static final FilledPair priceNone = new FilledPair("NONE", getString(StringIds2.price_none));
    private static final FilledPair priceBid = new FilledPair("BID", getString(StringIds2.price_bid));
    private static final FilledPair priceAsk = new FilledPair("ASK", getString(StringIds2.price_ask));
    private static final FilledPair priceMidpoint = new FilledPair("BIDASK_MIDPOINT", getString(StringIds2.price_bid_ask_midpoint));
    private static final FilledPair[] priceModes = new FilledPair[] { priceNone, priceBid, priceAsk, priceMidpoint };

    /**
     * Time support for the two date fields: it always reports a new order and asks the current
     * account whether manual cancel time is allowed, at the moment of the call.
     */
    private static final OrderModeSupport manualTimeSupport = new OrderModeSupport() {
        @Override
        public boolean isNewOrder() {
            return true;
        }
        @Override
        public boolean isManualOrderTimeSupported() {
            return Account.isManualCancelTime(Control.getInstance().getCurrentAccount());
        }
    };

    /**
     * Views are looked up and fields created at once, so the container must already hold the
     * expected layout ids.
     */
    public OrderFormPanel(Activity activity, ViewGroup container,
            String defaultBuyLimitTime, String defaultSellLimitTime) {
        this.activity = activity;
        this.container = container;

        init(defaultBuyLimitTime, defaultSellLimitTime);
    }

    /**
     * Returns null (after showing a toast) when the form is not submittable, otherwise a new
     * record built from the current selections.
     */
    public MetaDataRecord buildOrderRequest() {
        OrderType orderType = orderTypeField.getSelectedValue();
        // A LIMIT order needs a price type; with NONE selected the user is told and nothing is
        // built. RELATIVE and MARKET orders skip this check.
        if (orderType == typeLimit && priceTypeField.getSelectedValue() == priceNone) {
            Toast.makeText(activity, getString(StringIds2.cap_price_type_required), Toast.LENGTH_LONG).show();
            return null;
        }

        // Optional arguments are passed as null unless their field's read-only flag is set, which
        // the reset overrides turn on exactly when the row is shown. For example, a MARKET order
        // leaves the price type, offsets and relative values null.
        return new MetaDataRecord(
                (Integer) amountField.getSelectedValue(),
                (String) ((FilledPair) secTypeField.getSelectedValue()).getKey(),
                (String) ((FilledPair) positionFilterField.getSelectedValue()).getKey(),
                orderTypeField.getSelectedValue().getOrderType().getCode(),
                relOffsetField.isReadOnly() ? (Double) relOffsetField.getSelectedValue() : null,
                relReplacementField.isReadOnly() ? relReplacementField.getSelectedValue().getOrderType().getCode() : null,
                ((RoutingSpec) tifField.getSelectedValue()).getRoute().getCode(),
                priceTypeField.isReadOnly() ? (String) ((FilledPair) priceTypeField.getSelectedValue()).getKey() : null,
                sellLimitOffsetField.isReadOnly() ?
                        (Double) sellLimitOffsetField.getSelectedValue() : null,
                buyLimitField.isReadOnly() ? buyLimitField.getTime() : null,
                sellLimitField.isReadOnly() ? sellLimitField.getTime() : null);
    }

    /**
     * Asks every registered control, including both date fields, to refresh its display.
     */
    public void notifyRefresh() {
        for (Iterator it = controls.iterator(); it.hasNext();) {
            ValueHolder comp = (ValueHolder) it.next();
            comp.refresh();
        }
    }

    /**
     * Rows used by several `reset` overrides are looked up first, because those overrides toggle
     * them later.
     */
    public void init(String defaultBuyLimitTime, String defaultSellLimitTime) {
        amountRow = container.findViewById(ViewIds.capclose_position_row);
        amountRowAlt = container.findViewById(ViewIds.capclose_position_row_alt);
        closeAllRow = container.findViewById(ViewIds.capclose_all_row);
        priceTypeRow = container.findViewById(ViewIds.capclose_price_type_row);
        relRow = container.findViewById(ViewIds.capclose_rel_row);
        orderTypeRow = container.findViewById(ViewIds.capclose_order_type_row);
        tifRow = container.findViewById(ViewIds.capclose_tif_row);
        summaryText = (TextView) container.findViewById(ViewIds.capclose_summary_text);

        // Creation order fixes the order of `controls`; price type is created before the sell
        // limit offset, whose reset reads it. The order type listener refers to fields that are
        // still null until `initRelOffset` through `initSellLimitOffset` have run.
        showAccountHeader();
        initAccountRows();
        initAmountRow();
        initSecType();
        initPositionFilter();
        initOrderType();
        initRelOffset();
        initRelReplacement();
        initTimeInForce();
        initPriceType();
        initSellLimitOffset();
        initBuyLimitRow(defaultBuyLimitTime);
        initSellLimitRow(defaultSellLimitTime);
    }

    /**
     * Shows the current account in brackets at the top of the form.
     */
    private void showAccountHeader() {
        Account acc = Control.getInstance().getCurrentAccount();

        // The display name is used when the cache manager asks for it; otherwise the code "All"
        // becomes the all-accounts label and any other code is shown as is, e.g. code "U1" gives
        // "(U1)". With no account the text is "(No account selected)".
        String summary = "(" + (acc != null ?
                (Control.getInstance().getCacheManager().useDisplayName() ?
                        acc.getDisplayName() : (CoreUtils.stringsEqual(acc.getAccountCode(), "All") ?
                                allocationText : acc.getAccountCode()))
                : "No account selected") + ")";

        TextView accountText = (TextView) container.findViewById(ViewIds.capclose_acc);
        accountText.setText(summary);
    }

    private void initAmountRow() {
        View amountContainer = container.findViewById(ViewIds.capclose_amount_row);

        setLabel(amountContainer, ViewIds.capclose_label, StringIds2.cap_amount_label);

        // Both a value change and raw typing rewrite the summary, so it follows the amount as the
        // user edits it.
        amountField = new QuantityEntryField(holder.contentView(),
                activity, null, amountContainer, new ValueChangeListener() {
            @Override
            public void onValueChange(Object oldValue, Object newValue) {
                updateSummaryText();
            }
        }, new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                updateSummaryText();
            }
        });

        // Default amount is 100, which `updateSummaryText` treats as the not-below-100 case.
        addRow(amountField, "cap_amount", 100);
    }

    /**
     * Registers a control for refresh, load and save, names it and sets its default value.
     */
    private void addRow(ValueHolder comp, String name, Object value) {
        controls.add(comp);
        comp.setName(name);
        comp.setDefault(value);
    }

    /**
     * Caches the two value texts that `priceListener` and `offsetListener` write to, and labels
     * their rows.
     */
    private void initAccountRows() {
        sellLimitRow = container.findViewById(ViewIds.capclose_sell_limit_group);

        sellOffsetRow = container.findViewById(ViewIds.capclose_sell_offset_row);
        ((TextView) sellOffsetRow.findViewById(ViewIds.capclose_label)).setText(accountLabel);
        statusText = (TextView) sellOffsetRow.findViewById(ViewIds.capclose_value_text);

        buyOffsetRow = container.findViewById(ViewIds.capclose_buy_offset_row);
        ((TextView) buyOffsetRow.findViewById(ViewIds.capclose_label)).setText(accountLabelAlt);
        closeAllValueText = (TextView) buyOffsetRow.findViewById(ViewIds.capclose_value_text);
    }

    /**
     * Runs when the price type changes: it first re-evaluates the offset rows, then writes the
     * label of the matching side into `statusText`.
     */
    private ValueChangeListener priceListener = new ValueChangeListener() {
        @Override
        public void onValueChange(Object oldValue, Object newValue) {
            sellLimitOffsetField.reset();

            FilledPair comp = (FilledPair) priceTypeField.getSelectedValue();
            // BID shows the ASK label and ASK shows the BID label; midpoint shows itself, and
            // anything else shows the NONE label.
            if (priceBid == comp) {
                statusText.setText((CharSequence) priceAsk.getLabel());
            } else if (priceAsk == comp) {
                statusText.setText((CharSequence) priceBid.getLabel());
            } else if (priceMidpoint == comp) {
                statusText.setText((CharSequence) priceMidpoint.getLabel());
            } else {
                statusText.setText((CharSequence) priceNone.getLabel());
            }
        }
    };

    /**
     * Mirrors the sell limit offset into `closeAllValueText` with its sign flipped.
     */
    private ValueChangeListener offsetListener = new ValueChangeListener() {
        @Override
        public void onValueChange(Object oldValue, Object newValue) {
            Double comp = (Double) sellLimitOffsetField.getSelectedValue();
            // The value is subtracted from 0.0, so an offset of 0.25 is displayed as the field's
            // formatting of -0.25. The unboxing expects a non-null value.
            String amount = sellLimitOffsetField.formatValue(0.0 - comp);
            closeAllValueText.setText(amount);
        }
    };

    private void initSellLimitOffset() {
        View limitOffsetContainer = container.findViewById(ViewIds.capclose_sell_limit_offset_row);

        setLabel(limitOffsetContainer, ViewIds.capclose_label, StringIds2.cap_offset_label);

        sellLimitOffsetField = new DecimalEntryField(holder.contentView(),
                null, activity, null, limitOffsetContainer, Integer.MAX_VALUE,
                ViewIds.capclose_value_text,
                ViewIds.capclose_entry_value,
                ViewIds.capclose_inc,
                ViewIds.capclose_dec, ViewIds.capclose_delta,
                offsetListener) {
            @Override
            public void reset() {
                // The offset rows are active only when the price type row is active and not NONE.
                // For example, LIMIT with BID turns them on; MARKET, or LIMIT with NONE, hides all
                // five rows and clears the flag.
                boolean edit = priceTypeField.isReadOnly() && priceTypeField.getSelectedValue() != priceNone;
                int visibility = edit ? View.VISIBLE : View.GONE;
                relRow.setVisibility(visibility);
                closeAllRow.setVisibility(visibility);

                sellOffsetRow.setVisibility(visibility);
                buyOffsetRow.setVisibility(visibility);
                sellLimitRow.setVisibility(visibility);
                setReadOnly(edit);
            }
        };

        // Default offset is 0.0.
        addRow(sellLimitOffsetField, "cap_sell_limit_offset", 0.0);
    }

    private void initPriceType() {
        View priceTypeContainer = container.findViewById(ViewIds.capclose_price_type_group);

        setLabel(priceTypeContainer, ViewIds.capclose_label, StringIds2.cap_price_type_label);

        // Changes go through `priceListener`, which in turn resets the sell limit offset field.
        priceTypeField = new SymbolSelectField(holder, Arrays.asList(priceModes), priceTypeContainer, priceListener) {
            @Override
            public void reset() {
                // Any order type other than MARKET, including RELATIVE, shows the price type row
                // and sets the flag.
                boolean ro = orderTypeField.getSelectedValue() != typeMarket;
                setReadOnly(ro);
                priceTypeRow.setVisibility(ro ? View.VISIBLE : View.GONE);
            }
        };

        // Default price type is BID.
        addRow(priceTypeField, "cap_sell_limit_type", priceBid);
    }

    private void initSellLimitRow(String defaultSellLimitTime) {
        View limitContainer = container.findViewById(ViewIds.capclose_exp_group);

        // After the base reset, the time-in-force row is shown exactly when this date field's
        // read-only flag is set.
        sellLimitField = new DateEntryField(manualTimeSupport, activity, limitContainer, NO_OP_LISTENER) {
            @Override
            public void reset() {
                super.reset();
                BaseUIUtil.setVisibleOrGone(tifRow, isReadOnly());
            }
        };
        setLabel(limitContainer, ViewIds.capclose_label, StringIds2.cap_sell_time_label);

        // The help button is made visible here and opens a dialog with the sell time help text.
        View helpButton = limitContainer.findViewById(ViewIds.capclose_help);
        helpButton.setVisibility(View.VISIBLE);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseUIUtil.createMessageDialogById(activity, StringIds2.cap_sell_time_help, null).show();
            }
        });

        // Added without `addRow`, so it gets no default value from this class; its initial value
        // comes from the branch below.
        controls.add(sellLimitField);
        // A non-blank supplied time is looked up and selected; otherwise the field picks its
        // default for the current account.
        if (CoreUtils.isNotBlank(defaultSellLimitTime)) {
            sellLimitField.setSelection(sellLimitField.lookup(defaultSellLimitTime));
        } else {
            sellLimitField.setDefaultForAccount(Control.getInstance().getCurrentAccount());
        }
    }

    private void initBuyLimitRow(String defaultBuyLimitTime) {
        View limitContainer = container.findViewById(ViewIds.capclose_buy_group);

        // Same pattern as the sell time field, but this one shows or hides the order type row.
        buyLimitField = new DateEntryField(manualTimeSupport, activity, limitContainer, NO_OP_LISTENER) {
            @Override
            public void reset() {
                super.reset();
                BaseUIUtil.setVisibleOrGone(orderTypeRow, isReadOnly());
            }
        };
        setLabel(limitContainer, ViewIds.capclose_label, StringIds2.cap_buy_time_label);

        controls.add(buyLimitField);
        if (CoreUtils.isNotBlank(defaultBuyLimitTime)) {
            buyLimitField.setSelection(buyLimitField.lookup(defaultBuyLimitTime));
        } else {
            buyLimitField.setDefaultForAccount(Control.getInstance().getCurrentAccount());
        }
    }

    /**
     * Offers LIMIT, MARKET and RELATIVE; LIMIT is the default.
     */
    private void initOrderType() {
        View orderTypeContainer = container.findViewById(ViewIds.capclose_order_type_group);

        setLabel(orderTypeContainer, ViewIds.capclose_label, StringIds2.cap_order_type_label);

        ArrayList values = new ArrayList();
        values.add(typeLimit);
        values.add(typeMarket);
        values.add(typeRelative);

        orderTypeField = new PositionSelectField(holder, values, orderTypeContainer,
                ViewIds.capclose_listbtn, ViewIds.capclose_value_text, ViewIds.capclose_list_text, new ValueChangeListener() {
            @Override
            public void onValueChange(Object oldValue, Object newValue) {
                // Price type must be reset before the sell limit offset, because the offset's
                // reset reads the price type field's read-only flag that this step has just set.
                relOffsetField.reset();
                relReplacementField.reset();
                priceTypeField.reset();
                sellLimitOffsetField.reset();
            }
        });

        addRow(orderTypeField, "cap_order_type", typeLimit);
    }

    private void initPositionFilter() {
        View positionFilterContainer = container.findViewById(ViewIds.capclose_positions_filter);

        // The position filter feeds the summary text, so each change rewrites it.
        positionFilterField = new SymbolSelectField(holder, Arrays.asList(posFilters), positionFilterContainer, new ValueChangeListener() {
            @Override
            public void onValueChange(Object oldValue, Object newValue) {
                updateSummaryText();
            }
        });
        addRow(positionFilterField, "cap_positions_filter", posFilterShortLong);
    }

    private void initRelOffset() {
        View relOffsetContainer = container.findViewById(ViewIds.capclose_rel_offset_row);

        setLabel(relOffsetContainer, ViewIds.capclose_label, StringIds2.cap_offset_label);

        relOffsetField = new DecimalEntryField(holder.contentView(),
                null, activity, null, relOffsetContainer, Integer.MAX_VALUE,
                ViewIds.capclose_value_text,
                ViewIds.capclose_entry_value,
                ViewIds.capclose_inc,
                ViewIds.capclose_dec, ViewIds.capclose_delta,
                NO_OP_LISTENER) {
            @Override
            public void reset() {
                // The relative offset field controls `amountRow`.
                bindVisibility(this, amountRow);
            }
        };

        addRow(relOffsetField, "cap_rel_offset", 0.0);
    }

    private void initRelReplacement() {
        View relReplacementContainer = container.findViewById(ViewIds.capclose_rel_replacement_row);

        setLabel(relReplacementContainer, ViewIds.capclose_label, StringIds2.cap_rel_replacement_label);

        ArrayList allowed = new ArrayList();
        allowed.add(typeLimit);
        allowed.add(typeMarket);

        // Only LIMIT and MARKET are offered as the replacement type; LIMIT is the default.
        relReplacementField = new PositionSelectField(holder, allowed, relReplacementContainer,
                ViewIds.capclose_listbtn, ViewIds.capclose_value_text, ViewIds.capclose_list_text,
                NO_OP_LISTENER) {
            @Override
            public void reset() {
                // The replacement field controls `amountRowAlt`.
                bindVisibility(this, amountRowAlt);
            }
        };

        addRow(relReplacementField, "cap_rel_replacement", typeLimit);
    }

    // The field and its row are only active for relative orders.
    private void bindVisibility(OrderEntryBase holder, View row) {
        // For example, choosing RELATIVE sets the flag and shows the given row; LIMIT or MARKET
        // clears the flag and hides it.
        boolean ro = orderTypeField.getSelectedValue() == typeRelative;
        holder.setReadOnly(ro);
        row.setVisibility(ro ? View.VISIBLE : View.GONE);
    }

    private void initSecType() {
        View typeContainer = container.findViewById(ViewIds.capclose_sectype_row);

        setLabel(typeContainer, ViewIds.capclose_label, StringIds2.cap_sectype_label);

        // `Arrays.asList` gives a fixed-size view of the static array, so it is copied into an
        // `ArrayList` before crypto may be appended.
        List types = new ArrayList(Arrays.asList(secTypes));
        if (Control.getInstance().getCacheManager().isCryptoEnabled()) {
            types.add(secTypeCrypto);
        }

        secTypeField = new SymbolSelectField(holder, types, typeContainer, NO_OP_LISTENER);
        addRow(secTypeField, "cap_sectype", secTypeAll);
    }

    private void initTimeInForce() {
        View timeInForceContainer = container.findViewById(ViewIds.capclose_tif_group);

        setLabel(timeInForceContainer, ViewIds.capclose_label, StringIds2.cap_tif_label);

        ArrayList values = new ArrayList();
        values.add(tifDay);
        values.add(tifGtc);
        // DAY and GTC are offered, with DAY as the default.
        tifField = new OrderLegSelectField(holder, values, timeInForceContainer,
                ViewIds.capclose_listbtn, ViewIds.capclose_value_text, ViewIds.capclose_list_text,
                NO_OP_LISTENER, "Close All Position");

        addRow(tifField, "cap_tif", tifDay);
    }

    /**
     * Returns the sell time as its value key, the same form `saveSettings` stores.
     */
    public String getSellLimitText() {
        return sellLimitField.getValueKey();
    }
    public String getBuyLimitText() {
        return buyLimitField.getValueKey();
    }

    /**
     * Calls both listeners directly so `statusText` and `closeAllValueText` match values that were
     * set without a change event.
     */
    private void refreshPriceLinks() {
        priceListener.onValueChange(priceTypeField, priceTypeField.getSelectedValue());
        offsetListener.onValueChange(sellLimitOffsetField, sellLimitOffsetField.getSelectedValue());
    }

    /**
     * Does nothing when there is no user config; otherwise it applies stored values, resets every
     * control and then redraws the derived texts.
     */
    public void loadSettings() {
        PersistentStoreBase settings = WatchlistUtils.getUserConfig();

        if (settings != null) {
            Map loaded = settings.getCloseAllPositionsData();
            for (Iterator it = controls.iterator(); it.hasNext();) {
                ValueHolder comp = (ValueHolder) it.next();
                String key = comp.getKey();
                if (CoreUtils.isNotBlank(key)) {
                    String value = (String) loaded.get(key);
                    if (CoreUtils.isNotBlank(value)) {
                        // A stored string is turned back into a value through the control's own
                        // lookup.
                        comp.setValue(comp.lookup(value));
                    } else {
                        // With no stored string the control's current value is set again.
                        comp.setValue(comp.getValue());
                    }
                }
                // Reset runs for every control, keyed or not, in list order, so the price type is
                // re-evaluated before the sell limit offset that reads it.
                comp.reset();
            }
            // Both listener updates and the summary run after the loop, once all values and flags
            // are final.
            refreshPriceLinks();
            updateSummaryText();
        }
    }

    /**
     * Returns without changing the text when the amount or the current account is null.
     */
    private void updateSummaryText() {
        Control c = Control.getInstance();
        boolean isOwnedAccount = c.getSubscriptionStore().isAvailableOnly();

        // Picks the first pair of formats when the cache manager is in account summary mode or the
        // subscription store reports available-only or limited.
        boolean isLimitOrder = (c.getCacheManager().isAccountSummaryMode() ||
                isOwnedAccount ||
                c.getSubscriptionStore().isLimited());
        Integer amountValue = (Integer) amountField.getSelectedValue();
        Account acc = c.getCurrentAccount();
        if (amountValue != null && acc != null) {
            // The amount chooses the format: below 100 (e.g. 50) uses a format that includes the
            // amount, while 100 or above uses one without it.
            boolean isQuantity = (amountValue < 100);
            AllocationDetailsHolder.AllocationType allocationType = acc.getAllocationType();
            String allocationName = acc.getAccountCode();
            // MODEL allocations use their own formats, built from the filter label and the account
            // code.
            if (CoreUtils.objectsEqual(AllocationDetailsHolder.AllocationType.MODEL, allocationType)) {
                String summary = null;

                if (isQuantity) {
                    summary = String.format(NumberUtils.DEFAULT_LOCALE, positionFormatText,
                            amountValue, ((FilledPair) positionFilterField.getSelectedValue()).getLabel(), allocationName);
                } else {
                    summary = String.format(NumberUtils.DEFAULT_LOCALE, sellMarketText,
                            ((FilledPair) positionFilterField.getSelectedValue()).getLabel(), allocationName);
                }
                summaryText.setText(summary);
            } else {
                String summary = null;

                String alias = null;
                // The alias is the all-accounts label, the group format applied to the account
                // code for GROUP, or the default label otherwise.
                if (acc.isAllAccounts()) {
                    alias = allocationText;
                } else if (CoreUtils.objectsEqual(AllocationDetailsHolder.AllocationType.GROUP, allocationType)) {
                    alias = String.format(groupText, allocationName);
                } else {
                    alias = defaultText;
                }
                if (isLimitOrder) {
                    if (isQuantity) {
                        summary = String.format(NumberUtils.DEFAULT_LOCALE, buyLimitText, alias, amountValue,
                                (isOwnedAccount ? availableAccountText : fullAccountText));
                    } else {
                        summary = String.format(NumberUtils.DEFAULT_LOCALE, sellLimitOffsetText, alias,
                                (isOwnedAccount ? availableAccountText : fullAccountText));
                    }
                } else {
                    if (isQuantity) {
                        summary = String.format(NumberUtils.DEFAULT_LOCALE, marketText, amountValue, ((FilledPair) positionFilterField.getSelectedValue()).getLabel());
                    } else {
                        summary = String.format(NumberUtils.DEFAULT_LOCALE, limitOffsetText, ((FilledPair) positionFilterField.getSelectedValue()).getLabel());
                    }
                }
                summaryText.setText(summary);
            }
        }
    }

    /**
     * Does nothing when there is no user config; otherwise it writes each keyed control into the
     * stored map.
     */
    public void saveSettings() {
        PersistentStoreBase settings = WatchlistUtils.getUserConfig();

        if (settings != null) {
            // The map is read, updated in place and handed back through the setter below.
            Map valuesMap = settings.getCloseAllPositionsData();
            for (Iterator it = controls.iterator(); it.hasNext();) {
                ValueHolder comp = (ValueHolder) it.next();
                String key = comp.getKey();
                if (CoreUtils.isNotBlank(key)) {
                    // Only controls with a non-blank key are saved. The two time fields are added
                    // without addRow, so they get no name here.
                    // Stored as the value's key; lookup(key) turns it back into the value.
                    Object value = comp.getValue();
                    valuesMap.put(key, value == null ? null : ((RuleGroup) comp).getValueKey());
                }
            }
            settings.setCloseAllPositionsData(valuesMap);
        }
    }

    /**
     * Sets the text of the label view with the given id inside the given row from a string
     * resource.
     */
    private void setLabel(View container, int labelId, int textId) {
        TextView label = (TextView) container.findViewById(labelId);
        label.setText(getString(textId));
    }

}
