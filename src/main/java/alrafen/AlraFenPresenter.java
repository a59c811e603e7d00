/*
 * Runs the order entry screen for one contract. The constructor reads and checks the launch
 * intent, subscribes to account allocations when the cache manager is enabled, and builds the
 * price panel. bind then attaches an AlraFenSubscription and sets up the account chooser, order
 * buttons, price ladder, scroll layout and market data holder. Most later calls reach the
 * subscription through getSubscriptionOrThrow, so they must run after bind. A button click shows
 * the disclaimer dialog, or wraps the button's submit id in a TransmitAction that runs at once or
 * waits for the terms dialog. Record updates are reposted to the UI thread, and onStop releases
 * the overlay and the allocation listener.
 */
package alrafen;

import account.Account;
import account.AccountAllocationListener;
import account.AllocationDataHolder;

import app.alerts.DialogFactory;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import clarification.ClarificationCache;

import app.compat.AndroidResources;

import compliance.WatermarkOverlay;

import app.config.AppServices;

import app.contract2.ContractDescription2;

import control.Control;
import control.ContractKey;
import control.PriceRule;
import control.QuoteSessionManager;
import control.Record;

import crypto.ContractClarificationOrigin;

import app.flags.IntFlags;
import app.flags.MarketDataField;

import java.util.List;

import app.alrafen.ui.OrderEntryView;
import app.alrafen.ui.OrderTypeItem;
import app.alrafen.ui.PriceLadderView;

import orders.OrderRules;
import orders.OrderRulesResponse;
import orders.OrderTypeToken;
import orders.TimedLabel;

import app.bratalia.SnapshotDialog;

import app.records.RecordHolder;

import app.activity.contractdetails.PricePanelViewModel;
import sab.gt.app.R;
import app.shared.account.ExpandableAllocationDisplayMode;
import app.shared.activity.orders.OrderSubscriptionLogic2;
import shared.app.BaseTwsPlatform;
import app.shared.persistent.PersistentSettingsApi;
import app.shared.persistent.UserPersistentStorage;
import app.shared.ui.component.AccountChoicerHolder;
import app.shared.ui.component.AccountChoicerView;
import app.shared.ui.component.CenterScrollView;
import app.shared.util.BaseUIUtil;
import app.shared.util.PermissionsManager;

import text.CoreUtils;

import utils.MessageUtils;

/**
 * Subclasses supply the order type, the spinner item layout, submit preparation and the hooks run
 * after binding and on order changes.
 */
public abstract class AlraFenPresenter {

  /**
   * Base market data fields for the contract; applyCostReport builds each column set from these
   * and may add exchange code columns.
   */
  public static final IntFlags COLUMNS = new IntFlags(
      MarketDataField.FieldIdAlias0,
      MarketDataField.FieldId0,
      MarketDataField.FieldId1,
      MarketDataField.FieldId2,
      MarketDataField.FieldId3,
      MarketDataField.FieldId4,
      MarketDataField.FieldId5,
      MarketDataField.FieldId6,
      MarketDataField.FieldId48,
      MarketDataField.FieldId8,
      MarketDataField.FieldId9,
      MarketDataField.FieldId15,
      MarketDataField.FieldId16,
      MarketDataField.FieldId51,
      MarketDataField.FieldId72,
      MarketDataField.FieldId93,
      MarketDataField.FieldId18,
      MarketDataField.FieldId14,
      MarketDataField.FieldId19,
      MarketDataField.FieldId470,
      MarketDataField.FieldId471,
      MarketDataField.FieldId162,
      MarketDataField.FieldId478,
      MarketDataField.FieldId578,
      MarketDataField.EXCHANGE // the confirmation's SYMBOL@exchange (AlraFenOrderLogic.requestAction)
  );
  public final OrderEntryView host;
  /**
   * Null unless the cache manager was enabled at construction, which is why onStop checks it
   * before unsubscribing.
   */
  public final AccountAllocationListener logic;
  public final TextView titleView;
  public final Record contractRecord;
  public final OrderRulesResponse orderRules;

  public final WatermarkOverlay inputHandler;
  public final String conidExchange;
  /**
   * Read from the intent with '0' when absent; setupButtons picks the buy color only for 'B' and
   * the red color for any other value.
   */
  public char orderSide;
  public final String basePrice;
  public final String toolId;
  public final String secType;
  public View simpleButtons;
  public View complexButtons;
  public Button costImpactButton;
  public int buttonColor;
  /**
   * Copied from the chooser state in bind; updateButtonVisibility shows exactly one of the two
   * button containers based on it.
   */
  public boolean complexMode;
  /**
   * Stays null until loadAccountChooser finds the allocation holder displayable for the allowed
   * accounts; bind uses the null to fall back to the current account.
   */
  public AccountChoicerHolder accountChooser = null;
  /**
   * Assigned only in bind; getSubscriptionOrThrow throws while it is null.
   */
  public AlraFenSubscription subscription;
  public PricePanel pricePanel;
  public PriceLadderView summaryDialog;
  /**
   * Seeded from the chooser state in bind, flipped by toggleConfirm, and passed with every submit
   * to applyOrderAction.
   */
  public boolean confirmEnabled;
  /**
   * Holds the last clicked button's action so that the terms dialog built for id 94 can run it
   * later.
   */
  public Runnable pendingTransmit;

  /**
   * Each required string extra that CoreUtils.isEmpty rejects throws IllegalArgumentException, so
   * a bad launch fails before any view or subscription work.
   */
  public AlraFenPresenter(OrderEntryView orderEntryView, Intent intentArguments) {
    host = orderEntryView;
    orderSide = intentArguments.getCharExtra("sab.gt.act.contractdetails.orderSide", '0');
    String idForExchanget = intentArguments.getStringExtra("sab.gt.activity.conidExchange");
    if (CoreUtils.isEmpty(idForExchanget)) {
      throw new IllegalArgumentException("CONID_EXCHANGE is not found in Intent");
    }
    conidExchange = idForExchanget;
    String basePrice1 = intentArguments.getStringExtra("sab.gt.activity.alrafen.basePrice");
    if (CoreUtils.isEmpty(basePrice1)) {
      throw new IllegalArgumentException("BASE_PRICE is not found in Intent");
    }
    basePrice = basePrice1;
    String idtoolId = intentArguments.getStringExtra("sab.gt.activity.alrafen.toolId");
    if (CoreUtils.isEmpty(idtoolId)) {
      throw new IllegalArgumentException("Tool ID is not found in Intent");
    }
    toolId = idtoolId;
    String secType1 = intentArguments.getStringExtra("sab.gt.activity.secType");
    if (CoreUtils.isEmpty(secType1)) {
      throw new IllegalArgumentException("SEC_TYPE is not found in Intent");
    }
    secType = secType1;
    // The overlay covers the window's decor view; its onUpdated override also reapplies button
    // visibility on every update.
    View decorView = orderEntryView.getActivity().getWindow().getDecorView();
    inputHandler = new WatermarkOverlay(decorView, null) {
      @Override
      public void onUpdated() {
        super.onUpdated();
        updateButtonVisibility();
      }

    };
    // onAllocationReady reposts loadAccountChooser to the UI thread, where the chooser is built or
    // refreshed.
    if (Control.getInstance().getCacheManager().isEnabled()) {
      logic = new AccountAllocationListener("AlraFenOrderEntryLogic") {
        @Override
        public void onAllocationReady() {
          BaseTwsPlatform.runOnUiThread(() -> loadAccountChooser());
        }
      };
      logic.subscribe();
    } else {
      logic = null;
    }
    contractRecord = Control.getInstance().getRecordByConid(conidExchange);

    TimedLabel rules;
    // From Android 13 the typed getParcelableExtra overload is used; earlier releases use the
    // untyped one.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      rules = intentArguments.getParcelableExtra("sab.gt.act.order.orderRules", TimedLabel.class);
    } else {
      rules = intentArguments.getParcelableExtra("sab.gt.act.order.orderRules");
    }
    // Missing order rules fail the launch just like missing string extras.
    if (rules == null) {
      throw new IllegalArgumentException("Order rules were not found in intent");
    }
    orderRules = OrderRulesResponse.fromResponse(rules);

    titleView = orderEntryView.getTitleView();
    // The panel exists before bind, so record updates can bind to it right away.
    ensurePricePanel();
  }

  /**
   * Creates the panel only once; every call re-expands it for snapshot-only contracts, and
   * onRecordUpdate calls it before each bind.
   */
  public final void ensurePricePanel() {
    if (pricePanel == null) {
      pricePanel = new PricePanel(host.getActivity(), findView(R.id.pricePanel), null,
          isRestricted());
      pricePanel.setSnapshotRefreshListener(this::onPricePanelClick);
    }
    if (isRestricted()) {
      pricePanel.updateExpanded(isRestricted());
    }
  }

  /**
   * For snapshot-only contracts the click clears the panel price when isCostReportShown returns
   * true; any other contract opens the snapshot dialog for the contract record.
   */
  public final void onPricePanelClick(View infoButton) {
    if (ContractKey.isSnapshotOnly(getRecord().getContractKey())) {
      if (getSubscriptionOrThrow().isCostReportShown()) {
        pricePanel.clearPrice();
      }
    } else {
      SnapshotDialog.show(host.getActivity(), contractRecord);
    }
  }

  public final void onCostImpactClick(View button) {
    requestOrderPreview();
  }

  public void toggleConfirm() {
    confirmEnabled = !confirmEnabled;
  }

  /**
   * The subscription must be stored first because the later steps reach it through
   * getSubscriptionOrThrow, and setupButtons must come before updateButtonVisibility, which uses
   * the containers it finds.
   */
  public void bind(AlraFenSubscription mySubscription) {
    subscription = mySubscription;
    complexMode = mySubscription.getChooserState().isActive();
    confirmEnabled = mySubscription.getChooserState().isSelected();
    loadAccountChooser();
    // With no chooser shown, a subscription without an account gets the current account, or
    // Account.EMPTY when there is none.
    if (accountChooser == null) {
      Account current = Control.getInstance().getCurrentAccount();
      if (mySubscription.getAccount() == null) {
        mySubscription.selectAccount(current == null ? Account.EMPTY : current);
      }
    }
    setupButtons();
    LinearLayout choicer = (LinearLayout) findView(R.id.view_acc_holder);
    BaseUIUtil.hideKeyboardFromBinder(host.getActivity(), choicer.getWindowToken());
    createCostDialog();
    setupScrollLayout();
    onOrderUpdated();
    updateButtonVisibility();
    onSubscriptionBound();
    inputHandler.setAccount(mySubscription.getAccount());
    // True only when no record holder is set yet, so binding again keeps the existing one.
    boolean previewCallback = mySubscription.getPreviewCallback() == null;
    applyCostReport(previewCallback);
  }

  public abstract void onSubscriptionBound();

  public abstract int getSpinnerItemLayout();

  /**
   * Runs only on tablets or in portrait, and only on the first layout pass. If the scroll panel is
   * shorter than the top panel, the price list grows by the difference, capped at the minimum row
   * height times the visible row count. Example: list height 300, top panel 500, scroll panel 400,
   * row height 40 and 9 rows give min(400, 360) = 360.
   */
  public final void setupScrollLayout() {
    View scrollPanel = findView(R.id.be_scroll_panel);
    View topPanel = findView(R.id.view_top_panel);
    if (host.getActivity() != null
        && (BaseUIUtil.isTablet(host.getActivity()) || host.getActivity().getResources()
        .getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)) {
      scrollPanel.getViewTreeObserver()
          .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
              if (scrollPanel.getHeight() < topPanel.getHeight()) {
                CenterScrollView priceList = (CenterScrollView) findView(R.id.price_list);
                ViewGroup.LayoutParams params = priceList.getLayoutParams();
                int top = AndroidResources.getDimensionPixels(
                    R.dimen.alrafen_price_list_min_height);
                params.height = Math.min(params.height + (topPanel.getHeight() - scrollPanel.getHeight()),
                    top * PriceLadderView.visibleRowCount);
                priceList.recenter();
              }
              // Removing the listener in every case limits the resize to the first layout pass.
              scrollPanel.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
          });
    }
  }

  /**
   * Builds the column set every time, but replaces the subscription's record holder only when
   * costReport is true.
   */
  public final void applyCostReport(boolean costReport) {
    IntFlags columns = new IntFlags(COLUMNS);
    PersistentSettingsApi settings = UserPersistentStorage.getInstance();

    // Settings may be null, in which case no exchange code columns are added.
    if (settings != null && settings.showExchangeCodes()) {
      columns.merge(QuoteSessionManager.orderTemplate);
    }
    if (costReport) {
      getSubscriptionOrThrow().setAlerts(new RecordHolder(host, columns));
    }

  }

  public void updateWatermark() {
    TextView watermarkText = (TextView) findView(R.id.watermark_text);
    BaseUIUtil.setHeaderText(watermarkText);
  }

  /**
   * The flag affects only the panel's exchange controls; the record holder is always replaced
   * while updates are paused, then updates resume.
   */
  public void setDataAvailable(boolean available) {
    pricePanel.setExchangesEnabled(available);
    getSubscriptionOrThrow().setUpdatesEnabled(false);
    applyCostReport(true);
    getSubscriptionOrThrow().setUpdatesEnabled(true);
  }

  /**
   * Maps dialog ids to dialogs: 13 and 16 come from the subscription, 91 is the disclaimer, and 94
   * is the terms dialog that wraps pendingTransmit. Id 94 without a pending action, and any other
   * id, return null.
   */
  public Dialog onCreateDialog(int id) {
    Dialog r;
    if (id == 13) {
      r = getSubscriptionOrThrow().createWarningDialog();

    } else if (id == 16) {
      r = getSubscriptionOrThrow().createErrorDialog();
    } else if (id == 91) {
      r = DialogFactory.createDisclaimerDialog(host.getActivity(), id);
    } else {
      if (id != 94) {
        return null;
      }
      if (pendingTransmit != null) {
        r = DialogFactory.createTermsDialog(host.getActivity(), pendingTransmit, null, true, id);
      } else {
        r = null;
      }
    }
    return r;
  }

  public char getOrderSide() {
    return orderSide;
  }

  public abstract void prepareSubmit();

  public String getToolId() {
    return toolId;
  }

  public boolean isRestricted() {
    return ContractKey.isSnapshotOnly(contractRecord.getContractKey());
  }

  /**
   * Subclass preparation runs before the action id and the confirm flag go to the subscription.
   */
  public void submitOrder(int submitType) {
    prepareSubmit();
    getSubscriptionOrThrow().applyOrderAction(submitType, confirmEnabled);
  }

  public OrderRulesResponse getOrderRules() {
    return orderRules;
  }

  public PriceRule getPriceFormat() {
    PriceRule rules = getSubscriptionOrThrow().getOrderRules().getPriceRuleSet();
    rules.setAllowNegative(true);
    return rules;
  }

  public Record getRecord() {
    return contractRecord;
  }

  /**
   * Marks a preview as pending. The preview is requested, and the flag cleared, only when
   * requestStoragePermissions returns false; a true return only logs an error and leaves the flag
   * set.
   */
  public void requestOrderPreview() {
    getSubscriptionOrThrow().setPendingPreview(true);
    if (!PermissionsManager.requestStoragePermissions(host.getActivity())) {
      getSubscriptionOrThrow().setPendingPreview(false);
      getSubscriptionOrThrow().requestCostReportPreview(null);
    } else {
      MessageUtils.logError(
          "BaseOrderEditFragment.requestOrderPreviewWithExampleEuCostReport: no external storage permission");
    }
  }

  public abstract OrderTypeItem getOrderType();

  public String getSecType() {
    return secType;
  }

  /**
   * All work runs on the UI thread. Each update rebinds the panel with the record's status code
   * and refreshes the order state for snapshot-only contracts. The screen is retitled only when
   * the record has a description, and clarification is requested only for a non-empty currency
   * value.
   */
  public void onRecordUpdate(Record rec) {
    host.getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        ensurePricePanel();
        int status = BaseUIUtil.getOrderStatusCode(rec, rec.getSecType(), false);
        pricePanel.bindRecord(rec, status);
        if (ContractKey.isSnapshotOnly(rec.getContractKey())) {
          getSubscriptionOrThrow().refreshOrderState();
        }
        String description = ContractDescription2.describeRecord(rec);
        if (CoreUtils.isNotEmpty(description)) {
          // Example: description "ABC" and sec type "STK" give the title "ABC STK", which is
          // formatted against the description part.
          String title = description + " " + rec.getSecType();
          CharSequence titleText = BaseUIUtil.formatPriceWithSub(title, description,
              host.getActivity(), 0.5F);
          setTitleText(titleText, orderSide);
        }
        String currencyOrPaxos = rec.getCurrencyOrPaxos();
        if (CoreUtils.isNotEmpty(currencyOrPaxos)) {
          ClarificationCache.getInstance()
              .requestClarification(currencyOrPaxos, ContractClarificationOrigin.ORDER,
                  new ClarificationCache.ClarificationSubscriber() {
                  });
        }
      }
    });
  }

  /**
   * Puts the side label for mode and a space before the value, then bidi-wraps the result; without
   * a title view nothing changes.
   */
  public final void setTitleText(CharSequence value, char mode) {
    if (titleView != null) {
      titleView.setText(
          BaseUIUtil.bidiWrapDefault(TextUtils.concat(BaseUIUtil.getSideLabel(mode) + " ", value)));
    }
  }

  public void refreshPricePanel() {
    if (pricePanel != null) {
      pricePanel.updateSnapshotButton();
    }
  }

  /**
   * True only when the subclass's current order type is STOP_LIMIT.
   */
  public boolean isTargetOrder() {
    OrderTypeItem orderTypeItem = getOrderType();
    return orderTypeItem.getOrderType() == OrderTypeToken.STOP_LIMIT;
  }

  public boolean isConfirmEnabled() {
    return confirmEnabled;
  }

  public String getConidExchange() {
    return conidExchange;
  }

  /**
   * Builds the chooser the first time the allocation holder is displayable for the allowed
   * accounts, and only refreshes it on later calls. When it is not displayable, nothing happens
   * and accountChooser stays null.
   */
  public void loadAccountChooser() {
    OrderRulesResponse orderRules2 = getSubscriptionOrThrow().getOrderRules();
    List<String> allowedAccts = orderRules2.getAccountList();
    OrderRules orderRuleSet = orderRules2.getPriceIncrementRules();
    Account cashAllocation = orderRuleSet != null ? orderRuleSet.getAllocationData() : null;

    if (Control.getInstance()
        .getAllocationHolder()
        .isDisplayableFor(ExpandableAllocationDisplayMode.PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT,
            allowedAccts)) {
      if (accountChooser == null) {
        accountChooser = AccountChoicerHolder.createHolderWithFlags(host.getActivity(),
            R.layout.account_chooser_order_entry, false, true,
            BaseUIUtil.getThemeColor(host.getActivity(), R.attr.secondary_text), true);
        AccountChoicerView choicerView = accountChooser.getChoicerView();
        if (choicerView == null) {
          throw new IllegalStateException("Account chooser view is null");
        }
        choicerView.showAllocations(216L);
        choicerView.changeAccount(false);
        choicerView.respectPrivacyMode(false);
        Account currentAcc = getSubscriptionOrThrow().getAccount();
        // A subscription without an account gets a default chosen from the filtered allocations,
        // the current account and the cash allocation. The default is shown in the view but is not
        // stored in the subscription.
        if (currentAcc == null) {
          List<Account> filtered = AllocationDataHolder.getFilteredAllocations(
              216L, orderRules2.getAccountList());
          Account activeSelected = Control.getInstance().getCurrentAccount();
          currentAcc = OrderSubscriptionLogic2.chooseDefaultAccount(filtered, activeSelected, cashAllocation,
              false, false, null);
        }
        choicerView.selectedAccount(currentAcc);
        choicerView.allocationDisplayMode(
            ExpandableAllocationDisplayMode.PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT);
        choicerView.allowedAllocIds(allowedAccts);
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
        RelativeLayout.LayoutParams requestLayout = new RelativeLayout.LayoutParams(
            -1, -2);
        LinearLayout view = (LinearLayout) findView(R.id.view_acc_holder);
        view.addView(accountChooser.getRootView(), requestLayout);
        // The listener is attached only after the initial selection is set up.
        choicerView.setOnItemSelectedListener(accountSelectedListener);
        refreshAccounts();
      } else {
        refreshAccounts();
      }
    }
  }

  /**
   * Called only once accountChooser exists. The listener is detached while the view resets to
   * position 0, so the reset does not push a selection into the subscription. It is then
   * reattached, and the first item equal to the subscription's account is selected; that last
   * setSelection can fire the listener.
   */
  public final void refreshAccounts() {
    AccountChoicerView choicerView = accountChooser.getChoicerView();
    Account current = getSubscriptionOrThrow().getAccount();
    choicerView.updateAdapter();
    if (current != null) {
      choicerView.setOnItemSelectedListener(null);
      choicerView.setSelected(false);
      choicerView.setSelection(0, false);
      choicerView.setOnItemSelectedListener(accountSelectedListener);

      for (int i = 0, n = choicerView.getCount(); i < n; i++) {
        Object item = choicerView.getItemAtPosition(i);
        if (item.equals(current)) {
          choicerView.setSelection(i);
          break;
        }
      }
    }
    choicerView.updateAdapterSelection();
  }

  /**
   * Items may be Account objects or values looked up by their string name. An unresolved name
   * leaves the subscription, view and overlay unchanged, but the watermark is refreshed either
   * way.
   */
  public final AdapterView.OnItemSelectedListener accountSelectedListener =
      new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView parent, View view, int selectedPos, long id) {
          AccountChoicerView choicerView = accountChooser.getChoicerView();
          Object accountObj = choicerView.getItemAtPosition(selectedPos);
          Account account = null;
          if (accountObj instanceof Account) {
            account = (Account) accountObj;
          } else {
            account = AllocationDataHolder.findAccountByName(accountObj.toString());
          }
          if (account != null) {
            getSubscriptionOrThrow().selectAccount(account);
            choicerView.selectedAccount(account);
            inputHandler.setAccount(account);
          }
          updateWatermark();
        }

        @Override
        public void onNothingSelected(AdapterView parent) {
        }
      };

  public void updateButtonVisibility() {
    simpleButtons.setVisibility(this.complexMode ? View.GONE : View.VISIBLE);
    complexButtons.setVisibility(this.complexMode ? View.VISIBLE : View.GONE);

    // The cost impact button shows only when price increment rules exist and report isCostReport.
    boolean showCostImpact = getSubscriptionOrThrow().getOrderRules().getPriceIncrementRules()
        != null && getSubscriptionOrThrow().getOrderRules().getPriceIncrementRules()
        .isCostReport();
    BaseUIUtil.setVisibleOrGone(this.costImpactButton, showCostImpact);
  }

  public abstract void onOrderUpdated();

  /**
   * The overlay is destroyed on every stop; the allocation listener exists only when the cache
   * manager was enabled.
   */
  public void onStop() {
    inputHandler.destroy();
    if (logic != null) {
      logic.unsubscribe();
    }
  }

  public View findView(int id) {
    return host.findViewById(id);
  }

  /**
   * The starting price text selects the increment, which is parsed to a double. The ladder also
   * receives basePrice and the status bar color.
   */
  public void createCostDialog() {
    OrderRulesResponse orderRules = getSubscriptionOrThrow().getOrderRules();
    PriceRule priceRuleSet = orderRules.getPriceRuleSet();
    String text = resolveStartPrice(priceRuleSet);
    double price = priceRuleSet.parseIncrement(orderRules.getPriceIncrementForText(text)).doubleValue();
    summaryDialog = new PriceLadderView(host.getActivity(),
        host.getLayoutInflater(), priceRuleSet,
        basePrice, text, price, host.statusBarColor());

  }

  /**
   * A negative stored price means none is set, so basePrice, parsed by the rule set, is stored in
   * its place. Example: stored -1 and basePrice "12.5" store 12.5 and return the rule set's text
   * for it. basePrice itself is returned only if the stored price is still negative.
   */
  public String resolveStartPrice(PriceRule priceRuleSet) {
    if (getSubscriptionOrThrow().getPriceValue() < 0.0) {
      getSubscriptionOrThrow().setPrice(priceRuleSet.parsePrice(basePrice).doubleValue());
    }

    String text = getSubscriptionOrThrow().getPriceValue() >= 0.0 ? priceRuleSet.createPrice(getSubscriptionOrThrow().getPriceValue())
        .toString() : basePrice;
    return text;
  }

  public final AlraFenSubscription getSubscriptionOrThrow() {
    // Reading the field once keeps the null check and the returned value the same.
    AlraFenSubscription s = subscription;
    if (s == null) {
      throw new IllegalStateException("Subscription is null");
    } else {
      return s;
    }
  }

  /**
   * Uses the subscription's account or, if it has none, the current account. When a disclaimer is
   * required, dialog 91 is shown and no action is queued. Otherwise the button's tag becomes a
   * TransmitAction that runs at once, or waits for dialog 94 when confirmation is required.
   */
  public final View.OnClickListener buttonClickListener = new View.OnClickListener() {

    @Override
    public void onClick(View view) {
      Account acc = getSubscriptionOrThrow().getAccount() != null ? getSubscriptionOrThrow()
          .getAccount() : Control.getInstance().getCurrentAccount();
      if (acc != null && acc.isDisclaimerRequired()) {
        host.getActivity().showDialog(91);
      } else {

        // The cast relies on the Integer tag set by configureButton.
        pendingTransmit = new TransmitAction((Integer) view.getTag());
        if (!AppServices.getInstance().isOrderConfirmationRequired()) {
          pendingTransmit.run();
        } else {
          host.getActivity().showDialog(94);
        }
      }
    }
  };

  public final void configureButton(Button b, String label, Integer submitID) {
    b.setText(label);
    b.setTag(submitID);
    b.setOnClickListener(buttonClickListener);
    b.setBackgroundColor(buttonColor);
  }

  /**
   * Each of the five buttons gets a submit id from 100 to 104 as its tag, and that id reaches
   * host.doTransmit unchanged through TransmitAction.
   */
  public final void setupButtons() {
    buttonColor = BaseUIUtil.getThemeColor(host.getActivity(),
        orderSide == 'B' ? R.attr.buy_blue_background : R.attr.common_red_background);
    Button limitOrderButton = (Button) findView(R.id.button_trade_limit);
    Button stopOrderButton = (Button) findView(R.id.button_trade_stop);
    Button stopLimitOrderButton = (Button) findView(R.id.button_trade_w_target);
    Button bracketedOrderButton = (Button) findView(R.id.button_trade_w_bracket);
    Button stopWithContingentButton = (Button) findView(R.id.button_trade_w_stop);

    this.simpleButtons = findView(R.id.simple_order_buttons_container);
    this.complexButtons = findView(R.id.complex_order_buttons_container);
    this.costImpactButton = (Button) findView(R.id.book_trader_cost_impact);
    costImpactButton.setOnClickListener(this::onCostImpactClick);
    String modeWord = BaseUIUtil.getSideLabel(orderSide);
    this.configureButton(limitOrderButton,
        AndroidResources.getFormattedString(R.string.LIMIT_FOR_BOOK_TRADER, modeWord),
        100);
    this.configureButton(stopOrderButton,
        AndroidResources.getFormattedString(R.string.STOP_FOR_BOOK_TRADER, modeWord),
        101);
    this.configureButton(stopLimitOrderButton,
        AndroidResources.getFormattedString(R.string.TARGET_FOR_BOOK_TRADER, modeWord),
        102);
    this.configureButton(bracketedOrderButton,
        AndroidResources.getFormattedString(R.string.BRACKETED_FOR_BOOK_TRADER, modeWord),
        103);
    this.configureButton(stopWithContingentButton,
        AndroidResources.getFormattedString(R.string.STOP_FOR_BOOK_TRADER, modeWord),
        104);
  }

  /**
   * Offers two fixed entries, STOP at 0 and STOP_LIMIT at 1. The saved order type key selects 1
   * only when it maps to STOP_LIMIT; any other key selects 0, without animation.
   */
  public void setupOrderTypeSpinner(Spinner typeSpinner) {

    OrderTypeItem[] orderTypes = new OrderTypeItem[]{
        new OrderTypeItem(OrderTypeToken.STOP),
        new OrderTypeItem(OrderTypeToken.STOP_LIMIT)
    };

    ArrayAdapter<OrderTypeItem> orderTypeAdapter = new ArrayAdapter<OrderTypeItem>(
        host.getActivity(), getSpinnerItemLayout(), orderTypes);
    typeSpinner.setAdapter(orderTypeAdapter);

    int indexToSelect = OrderTypeToken.STOP_LIMIT == OrderTypeToken.fromKey(
        getSubscriptionOrThrow().getChooserState().getOrderType())
        ? 1 : 0;
    typeSpinner.setSelection(indexToSelect, false);
  }

  /**
   * Runs one button's submit id through the host; a null id does nothing.
   */
  public final class TransmitAction implements Runnable {

    public final Integer transmitId;

    public TransmitAction(Integer transmitId) {
      this.transmitId = transmitId;
    }

    @Override
    public void run() {
      if (transmitId != null) {
        host.doTransmit(transmitId);
      }
    }
  }

  /**
   * Adds a price type label to the panel. Its visibility is computed in updateInfoIconVisibility
   * but applied only when setBondReportVisible is called.
   */
  public static class PricePanel extends PricePanelViewModel {

    public final TextView priceTypeView;
    public int priceLabelVisibility = View.GONE;

    public PricePanel(Activity activity, View view, ContractDescription2 descption,
        boolean isSnapshotOnly) {
      super(activity, view, descption, isSnapshotOnly);

      priceTypeView = (TextView) view.findViewById(R.id.priceTypeS);
      BaseUIUtil.setDescriptionByMode(priceTypeView, null, "PRICE_TYPE_S");
    }

    @Override
    public void updateInfoIconVisibility(Record rec) {
      super.updateInfoIconVisibility(rec);

      // While collapsed, the label is visible only for active statuses and shows the order type
      // label; while expanded, it is hidden.
      if (!expanded) {
        int orderStatusCode = BaseUIUtil.getOrderStatusCode(rec, rec.getSecType(), false);
        priceLabelVisibility =
            BaseUIUtil.isActiveStatus(orderStatusCode) ? View.VISIBLE : View.GONE;
        String orderTypeLabel = BaseUIUtil.getOrderTypeLabel(orderStatusCode, false);
        priceTypeView.setText(orderTypeLabel);
      } else {
        priceLabelVisibility = View.GONE;
      }
    }

    @Override
    public void setInfoIconVisible(boolean visible) {
      super.setInfoIconVisible(visible);
      // The label is clickable only while the info icon is visible.
      priceTypeView.setOnClickListener(visible ? infoIconClickListener : null);
    }

    /**
     * When expanded, snapshotButtonUpdater is posted with zero delay so that it runs on a later UI
     * pass; the label text is cleared either way.
     */
    public void clearPrice() {
      if (expanded) {
        BaseTwsPlatform.postOnUiThreadDelayed(snapshotButtonUpdater, 0L);
      }
      priceTypeView.setText("");
    }

    @Override
    public void setBondReportVisible(boolean isBond) {
      // The isBond argument is ignored; only the stored label visibility is applied.
      priceTypeView.setVisibility(priceLabelVisibility);
    }
  }


}
