/*
 * Drives the price header of a contract details screen: it binds a Record's last or mid price,
 * bid/ask, yields, spread, market open state, today's range, fund figures, bond report link and
 * snapshot icons to views found once in the constructor. The RecordTextBinder base calls
 * bindRecord and bindTexts, and the getters here tell it which views hold the value, currency,
 * title and detail texts. A Timer ticks countdownTask once a second off the main thread, and each
 * tick posts its text change back through the second open-state label. AppbarOffsetChangeListener
 * watches app bar scrolling and cross-fades the small price layout against the company name as the
 * big price layout scrolls out of view. The host should pair addAppBarListener with
 * removeAppBarListener, call saveState when state is saved, and call clearReferences at teardown,
 * after which updateMarketOpenStatus must not run.
 */
package sab.gt.activity.contractdetails4;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.transition.ChangeBounds;
import androidx.transition.TransitionManager;

import column.WebAppColumnsDescriptorWrapper;

import com.google.android.material.appbar.AppBarLayout;

import app.compat.AndroidResources;

import app.contract2.ContractDescription2;
import app.contract2.SecType;

import control.Control;
import control.ContractKey;
import control.Record;

import app.bratalia.SnapshotDialog;

import text.CoreUtils;

import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.Consumer;

import app.activity.base.SharedBaseFragment;
import app.activity.contractdetails.ContractDetailsState;
import app.activity.contractdetails.quoteinfopermission.QuoteInfoPermissionView;
import sab.gt.app.R;
import app.shared.fyi.TwsNotificationButton;
import app.shared.persistent.AppConfig;
import app.shared.persistent.PersistentSettingsApi;
import app.shared.persistent.UserPersistentStorage;
import app.shared.ui.CheckableImageView;
import app.shared.ui.RecordTextBinder;
import app.shared.ui.component.PrivacyAware;
import app.shared.ui.component.PrivacyModeTextView;
import app.shared.ui.table.BaseLayoutManager;
import app.shared.util.BaseUIUtil;

import utils.NumberUtils;
import utils.TimeUtil;

/**
 * View model for one contract's price panel; currentRecord is the record every update method
 * reads, so bindRecord replaces it before any refresh runs.
 */
public class PricePanelViewModel4
  extends RecordTextBinder
{
  /**
   * Holds the security type code from the contract description, not an account;
   * showMarketDataPanel passes it on to BaseLayoutManager.
   */
  public final String accountKey;
  public final View askLabelBody;
  public final TextView askPriceBody;
  public final TextView askVolumeBody;
  public final TextView askYieldValue;
  public final View askYieldValueSlash;
  public final View askXBody;
  /**
   * Every view that setBidAskVisibility shows or hides as one group, including the yield and
   * spread views.
   */
  public final View[] bidAskViews;
  public final View bondReport;
  public final View bidLabelBody;
  public final TextView bidPriceBody;
  public final TextView bidVolumeBody;
  public final TextView bidYieldValue;
  public AppBarLayout appBarLayout;
  /**
   * Last company name written to companyNameHeader; it starts as null, so a record with no company
   * name never writes the header.
   */
  public String lastCompanyName;
  public final View mktDataHolder;
  public final View mktExpandContainer;
  public final View mktExpandTapArea;
  public final View mktExpandHighlighter;
  public final View pageConfigMenuHighlighter;
  public final CheckableImageView privacyToggle;
  public final View snapshotSeparator;
  public final View snapshotRefreshIcon;
  public final View snapshotDetailsIcon;
  /**
   * Callback that receives the tap on the open-state label while it shows the overnight status.
   */
  public final TextUtils2 navigationCallback;
  public final TextView mktOpenStateLabel;
  public final TextView mktOpenStateLabel2;
  public final View spreadImg;
  public final TextView spreadValue;
  public final View lastYieldValueSlash;
  public final TextView lastYieldValue;
  public final TextView yieldLabel;
  public final ImageView mktDataExpandIcon;
  public final View bidXBody;
  public final TextView priceHeader;
  public final ViewGroup pricesLayout;
  public final ViewGroup pricesLayoutBig;
  public final QuoteInfoPermissionView quoteInfoHelper;
  public final ContractDescription2 contractDescription;
  /**
   * True when the contract description reports a price as available; getCompanyDescription then
   * returns null and the header shows no suffix.
   */
  public final boolean descriptionSuppressed;
  public final AppbarOffsetChangeListener appBarListener;
  public ContractDetailsFragment4 fragment;
  /**
   * Record shown by the panel; the countdown task reads it through getRecord from the timer
   * thread.
   */
  public Record currentRecord;
  public final HighLowTodayBand4 highLowBand;
  public HighlightController expandListener;
  public final TextView high52;
  public final TextView low52;
  public final TextView netExp;
  public final TextView fundDesc;
  public final View fundLabels;
  public final View fundValues;
  public final TwsNotificationButton notificationButton;
  public final TextView descriptionHeader;
  public final TextView extPosHeader;
  public final TextView priceBody;
  public final TextView currencyBody;
  public final TextView currencyHeader;
  public final TextView priceChangeBody;
  public final TextView priceChangeHeader;
  public final TextView priceChangePercentBody;
  public final TextView priceChangePercentHeader;
  public final TextView companyNameHeader;
  /**
   * Last header text written, compared as a plain string so that an unchanged description does not
   * call setText again.
   */
  public String lastDescription;
  /**
   * Starts as an empty string, so a null name on the first bind still differs and reaches
   * setStatusText.
   */
  public String lastExtPosText = "";
  public final View coordinatorLayout;
  /**
   * Non-null only while a countdown runs; updateMarketOpenStatus creates it and cancelCountdown or
   * clearReferences clears it.
   */
  public Timer refreshTimer;
  /**
   * Together with the OVERNIGHT status, this decides whether the open-state label is
   * accent-coloured and clickable.
   */
  public boolean overnightEnabled;
  
  /**
   * Looks up every view once, wires the click listeners, decides whether the market data panel
   * shows, writes the header texts and restores the header visibilities from savedState.
   */
  public PricePanelViewModel4(View view, AppBarLayout appBar, ContractDetailsFragment4 contractDetailsFragment, Record record, ContractDescription2 contractDescription2, Bundle savedState, TextUtils2 navCallback)
  {
    super(view);
    
    // The activity is needed up front because the snapshot listener below captures it; with no
    // activity construction fails at once.
    FragmentActivity activity = contractDetailsFragment.getActivity();
    if (activity == null) {
      throw new IllegalStateException("Fragment has no activity");
    }
    appBarLayout = appBar;
    
    fragment = contractDetailsFragment;
    currentRecord = record;
    // The field takes the security type code from the description, whatever its name suggests.
    accountKey = contractDescription2.getSecType();
    
    privacyToggle = ((CheckableImageView)view.findViewById(R.id.privacy_mode_toggleS));
    pricesLayout = ((ViewGroup)view.findViewById(R.id.pricesLayout));
    pricesLayoutBig = ((ViewGroup)view.findViewById(R.id.pricesLayoutBig));
    priceBody = ((TextView)view.findViewById(R.id.priceBody));
    priceHeader = ((TextView)view.findViewById(R.id.priceHeader));
    currencyBody = ((TextView)view.findViewById(R.id.currencyBody));
    currencyHeader = ((TextView)view.findViewById(R.id.currencyHeader));
    priceChangeBody = ((TextView)view.findViewById(R.id.priceChangeBody));
    priceChangeHeader = ((TextView)view.findViewById(R.id.priceChangeHeader));
    priceChangePercentBody = ((TextView)view.findViewById(R.id.priceChangePercentBody));
    priceChangePercentHeader = ((TextView)view.findViewById(R.id.priceChangePercentHeader));
    descriptionHeader = ((TextView)view.findViewById(R.id.descriptionHeader));
    askLabelBody = view.findViewById(R.id.askLabelBody);
    askPriceBody = ((TextView)view.findViewById(R.id.askPriceBody));
    askXBody = view.findViewById(R.id.askXBody);
    askVolumeBody = ((TextView)view.findViewById(R.id.askVolumeBody));
    bidLabelBody = view.findViewById(R.id.bidLabelBody);
    bidPriceBody = ((TextView)view.findViewById(R.id.bidPriceBody));
    bidXBody = view.findViewById(R.id.bidXBody);
    bidVolumeBody = ((TextView)view.findViewById(R.id.bidVolumeBody));
    
    lastYieldValue = ((TextView)view.findViewById(R.id.lastYieldValue));
    askYieldValue = ((TextView)view.findViewById(R.id.askYieldValue));
    
    bidYieldValue = ((TextView)view.findViewById(R.id.bidYieldValue));
    yieldLabel = ((TextView)view.findViewById(R.id.YieldLabel));
    lastYieldValueSlash = view.findViewById(R.id.lastYieldValueSlash);
    askYieldValueSlash = view.findViewById(R.id.askYieldValueSlash);
    
    companyNameHeader = ((TextView)view.findViewById(R.id.companyNameHeader));
    
    spreadValue = ((TextView)view.findViewById(R.id.spreadValue));
    spreadImg = view.findViewById(R.id.spreadImg);
    
    // The order of the array does not matter: setBidAskVisibility applies one visibility to every
    // entry.
    bidAskViews = new View[] { bidYieldValue, askYieldValue, lastYieldValue, yieldLabel, bidVolumeBody, bidXBody, bidPriceBody, bidLabelBody, askVolumeBody, askXBody, askPriceBody, askLabelBody, askYieldValueSlash, lastYieldValueSlash, spreadValue, spreadImg };
    
    extPosHeader = ((TextView)view.findViewById(R.id.extPosHeader));
    pageConfigMenuHighlighter = view.findViewById(R.id.page_config_menu_highlighter);
    
    mktDataHolder = view.findViewById(R.id.mkt_data_holder);
    mktExpandContainer = view.findViewById(R.id.mkt_expand_container);
    mktExpandTapArea = view.findViewById(R.id.mkt_expand_tap_area);
    mktDataExpandIcon = ((ImageView)view.findViewById(R.id.mkt_data_expand));
    mktExpandHighlighter = view.findViewById(R.id.mkt_expand_highlighter);
    // One listener serves both the container and the wider tap area, so a tap on either toggles
    // the panel the same way.
    View.OnClickListener expandClickListener = new View.OnClickListener()
    {
      public void onClick(View v)
      {
        PricePanelViewModel4.this.onExpandClick(v);
      }
    };
    mktExpandContainer.setOnClickListener(expandClickListener);
    mktExpandTapArea.setOnClickListener(expandClickListener);
    
    // Security types with no market data columns lose the holder, container, highlighter and tap
    // area together; every other type goes through showMarketDataPanel.
    if (!WebAppColumnsDescriptorWrapper.hasMdColumns(SecType.fromCode(record.secTypeCode())))
    {
      BaseUIUtil.setVisibleOrGone(mktDataHolder, false);
      
      BaseUIUtil.setVisibleOrGone(mktExpandContainer, false);
      BaseUIUtil.setVisibleOrGone(mktExpandHighlighter, false);
      BaseUIUtil.setVisibleOrGone(mktExpandTapArea, false);
    }
    else
    {
      showMarketDataPanel();
    }
    quoteInfoHelper = new QuoteInfoPermissionView(view, record);
    
    // These two fields must be set before updateHeaderTexts, which reads contractDescription for
    // its fallback label and descriptionSuppressed through getCompanyDescription.
    contractDescription = contractDescription2;
    descriptionSuppressed = contractDescription2.isPriceAvailable();
    
    updateHeaderTexts();
    
    mktOpenStateLabel = ((TextView)view.findViewById(R.id.mktOpenState));
    mktOpenStateLabel2 = ((TextView)view.findViewById(R.id.mktOpenState2));
    
    highLowBand = ((HighLowTodayBand4)view.findViewById(R.id.highLow_today));
    bondReport = view.findViewById(R.id.bond_report);
    bondReport.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        PricePanelViewModel4.this.onBondReportClick(v);
      }
    });
    fundLabels = view.findViewById(R.id.fund_labels);
    fundValues = view.findViewById(R.id.fund_values);
    high52 = ((TextView)view.findViewById(R.id.high_52));
    low52 = ((TextView)view.findViewById(R.id.low_52));
    netExp = ((TextView)view.findViewById(R.id.net_exp));
    fundDesc = ((TextView)view.findViewById(R.id.fund_desc));
    
    notificationButton = ((TwsNotificationButton)view.findViewById(R.id.notification_button));
    notificationButton.updateNotificationButton();
    
    snapshotSeparator = view.findViewById(R.id.snapshot_separator);
    snapshotRefreshIcon = view.findViewById(R.id.snapshot_refresh_icon);
    snapshotDetailsIcon = view.findViewById(R.id.snapshot_details_icon);
    // The listener keeps the activity captured above; clearReferences removes it from both icons
    // so that the activity is released.
    View.OnClickListener snapshotClickListener = new View.OnClickListener()
    {
      public void onClick(View v)
      {
        PricePanelViewModel4.this.onSnapshotClick(activity, v);
      }
    };
    snapshotRefreshIcon.setOnClickListener(snapshotClickListener);
    snapshotDetailsIcon.setOnClickListener(snapshotClickListener);
    
    // The listener restores its own ratio, animation flag and rect from the same bundle, and
    // saveState writes them back.
    appBarListener = new AppbarOffsetChangeListener(savedState);
    // With no saved state the layout's own visibilities stay as they are; otherwise both come back
    // from the keys that saveState writes, with INVISIBLE and VISIBLE as defaults.
    if (savedState != null)
    {
      if (pricesLayout != null) {
        pricesLayout.setVisibility(savedState.getInt("PricePanelViewModel4.priceInHeaderVisibility", View.INVISIBLE));
      }
      if (companyNameHeader != null) {
        companyNameHeader.setVisibility(savedState.getInt("PricePanelViewModel4.companyInHeaderVisibility", View.VISIBLE));
      }
    }
    // May be null when no CoordinatorLayout encloses the view, in which case setMarketDataExpanded
    // changes visibility without a transition.
    coordinatorLayout = BaseUIUtil.findAncestorOfClass(view, CoordinatorLayout.class);
    navigationCallback = navCallback;
  }
  
  /**
   * Turns a displayed price into a number for the range band: empty text gives Double.MAX_VALUE, a
   * leading C or H is dropped, and text Double cannot parse goes to NumberUtils.parseAmount. For
   * example "C12.5" gives 12.5.
   */
  private double parsePrice(String priceText)
  {
    if (CoreUtils.isEmpty(priceText)) {
      return Double.MAX_VALUE;
    }
    // Only a single leading character is removed; a price such as "12.5" goes through unchanged.
    String number = priceText;
    if ((priceText.startsWith("C")) || (priceText.startsWith("H"))) {
      number = priceText.substring(1);
    }
    Double price;
    try
    {
      price = Double.valueOf(Double.parseDouble(number));
    }
    catch (NumberFormatException e)
    {
      // The fallback is given the string with its prefix removed.
      price = NumberUtils.parseAmount(number);
    }
    if (price != null) {
      return price.doubleValue();
    }
    return Double.MAX_VALUE;
  }
  
  /**
   * Privacy mode is kept by the activity, not by this class; if the fragment is cleared or the
   * activity is not PrivacyAware, the call does nothing.
   */
  private void setPrivacyMode(boolean enabled)
  {
    FragmentActivity activity = null;
    if (fragment != null) {
      activity = fragment.getActivity();
    }
    if ((activity instanceof PrivacyAware)) {
      ((PrivacyAware)activity).privacyMode(enabled);
    }
  }
  
  /**
   * Reports false when there is no fragment or the activity is not PrivacyAware, so the toggle
   * then shows as unchecked.
   */
  private boolean isPrivacyMode()
  {
    FragmentActivity activity = null;
    if (fragment != null) {
      activity = fragment.getActivity();
    }
    return ((activity instanceof PrivacyAware)) && (((PrivacyAware)activity).privacyMode());
  }
  
  /**
   * Fills the bid and ask rows, then shows either the yields or the spread, depending on whether
   * the current record's type is an eligible symbol.
   */
  private void bindBidAsk(Record record)
  {
    // The group is hidden when the ask is empty and the bid is either empty or belongs to a fund;
    // any non-empty ask, or a non-fund bid, shows it.
    if (!(((!SecType.isFund(SecType.fromCode(record.secType()))) && (CoreUtils.isNotEmpty(record.bidPrice()))) || 
      (CoreUtils.isNotEmpty(record.askPrice()))))
    {
      setBidAskVisibility(View.GONE);
    }
    else
    {
      setBidAskVisibility(View.VISIBLE);
      // Both prices are formatted with the record's precision; the size text is set unformatted.
      CharSequence price = BaseUIUtil.formatPipsPrice(record.bidPrice(), record.getPrecision());
      String size = record.bidSize();
      bidPriceBody.setText(price);
      bidVolumeBody.setText(size);
      // The separator between price and size stays in the layout as INVISIBLE rather than GONE, so
      // the row keeps its width when both are empty.
      boolean show = (CoreUtils.isNotEmpty(price)) || (CoreUtils.isNotEmpty(size));
      BaseUIUtil.setInvisibleOrVisible(bidXBody, show);
      price = BaseUIUtil.formatPipsPrice(record.askPrice(), record.getPrecision());
      size = record.askSize();
      askPriceBody.setText(price);
      askVolumeBody.setText(size);
      show = (CoreUtils.isNotEmpty(price)) || (CoreUtils.isNotEmpty(size));
      askXBody.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
      
      // This reads currentRecord rather than the record argument; bindRecord sets currentRecord to
      // the same record before the base class binds texts.
      show = ContractDetailsState.isEligibleSymbol(currentRecord.secTypeCode());
      BaseUIUtil.setVisibleOrGone(lastYieldValue, show);
      BaseUIUtil.setVisibleOrGone(bidYieldValue, show);
      BaseUIUtil.setVisibleOrGone(askYieldValue, show);
      BaseUIUtil.setVisibleOrGone(yieldLabel, show);
      BaseUIUtil.setVisibleOrGone(lastYieldValueSlash, show);
      BaseUIUtil.setVisibleOrGone(askYieldValueSlash, show);
      if (show)
      {
        lastYieldValue.setText(record.lastYield());
        BaseUIUtil.setVisibleOrGone(lastYieldValueSlash, 
          CoreUtils.isNotEmpty(record.lastYield()));
        
        bidYieldValue.setText(record.bidYield());
        askYieldValue.setText(record.askYield());
        BaseUIUtil.setVisibleOrGone(askYieldValueSlash, 
          CoreUtils.isNotEmpty(record.askYield()));
        
        spreadImg.setVisibility(View.GONE);
        spreadValue.setVisibility(View.GONE);
      }
      else if (!SecType.isFund(SecType.fromCode(currentRecord.secType())))
      {
        spreadValue.setVisibility(View.VISIBLE);
        String spreadText = currentRecord.spread();
        BaseUIUtil.setVisibleOrGone(spreadImg, CoreUtils.isNotEmpty(spreadText));
        spreadValue.setText(BaseUIUtil.formatPipsPrice(spreadText, record.getPrecision()));
      }
      else
      {
        spreadImg.setVisibility(View.GONE);
        spreadValue.setVisibility(View.GONE);
      }
    }
  }
  
  /**
   * Builds the description, external position and company name headers from currentRecord, falling
   * back to the contract description when the record gives no description. Each header is written
   * only when its text has changed.
   */
  private void updateHeaderTexts()
  {
    String description = BaseUIUtil.formatCurrencySymbol(ContractDescription2.describeRecord(currentRecord), currentRecord.secTypeCode());
    String paxosName = currentRecord.getPaxosName();
    
    String companyName = currentRecord.getCompanyName();
    // The fallback is the order label of the contract description; for CFDs with a symbol the
    // symbol is put in front, so symbol "ABC" and label "XYZ" give "ABC XYZ".
    if (CoreUtils.isEmpty(description))
    {
      description = BaseUIUtil.getOrderLabel(contractDescription);
      if ((CoreUtils.stringsEqual(SecType.CFD.getCode(), contractDescription.getSecType())) && 
        (CoreUtils.isNotEmpty(contractDescription.getSymbol()))) {
        description = contractDescription.getSymbol() + " " + description;
      }
    }
    Object companyDescription;
    if (descriptionHeader != null)
    {
      // The company description is null when descriptionSuppressed is set, and then the plain
      // description is used as is.
      companyDescription = getCompanyDescription(descriptionHeader.getContext());
      
      String plainDescription = CoreUtils.sanitize(description);
      CharSequence headerText = plainDescription;
      if (CoreUtils.isNotEmpty((CharSequence)companyDescription))
      {
        // A description that already ends with the suffix is trimmed first so the suffix is not
        // shown twice: "ABC XYZ" with suffix "XYZ" becomes "ABC " and then gets "XYZ" appended in
        // a smaller style.
        if (plainDescription.endsWith(((CharSequence)companyDescription).toString())) {
          plainDescription = plainDescription.substring(0, plainDescription.length() - ((CharSequence)companyDescription).length());
        }
        headerText = BaseUIUtil.formatWithSmallSuffix(plainDescription, (CharSequence)companyDescription);
      }
      String headerString = headerText.toString();
      if (!headerString.equals(lastDescription))
      {
        lastDescription = headerString;
        descriptionHeader.setText(headerText);
      }
    }
    // Objects.equals lets null and empty names be told apart and skips the status update when the
    // name is unchanged.
    if (!Objects.equals(lastExtPosText, paxosName))
    {
      lastExtPosText = paxosName;
      BaseUIUtil.setStatusText(extPosHeader, paxosName);
    }
    if (!Objects.equals(lastCompanyName, companyName))
    {
      lastCompanyName = companyName;
      if (companyNameHeader != null)
      {
        companyNameHeader.setText(companyName);
      }
    }
  }
  
  /**
   * Shows the expand container; the highlighter is handed to the expand listener when one is set,
   * so it decides the highlight, and is otherwise simply shown.
   */
  public void showMarketDataPanel()
  {
    BaseLayoutManager.getMarketDataLayout(accountKey);
    
    BaseUIUtil.setVisibleOrGone(mktExpandContainer, true);
    if (expandListener != null) {
      expandListener.restoreHighlight(mktExpandHighlighter);
    } else {
      BaseUIUtil.setVisibleOrGone(mktExpandHighlighter, true);
    }
  }
  
  // Shows the time left until the market closes or opens, refreshed every second
  public TimerTask countdownTask = new TimerTask()
  {
    // Runs on the Timer's thread, so the times are computed here and every view change is posted
    // to the label's thread. A missing time stays at -1, which counts as past.
    public void run()
    {
      long now = System.currentTimeMillis();
      
      Record record = getRecord(PricePanelViewModel4.this);
      Long closeTime = record.mktCloseTime();
      Long openTime = record.mktOpenTime();
      
      long millisTillClose = -1L;
      long millisTillOpen = -1L;
      if (closeTime != null) {
        millisTillClose = closeTime.longValue() - now;
      }
      if (openTime != null) {
        millisTillOpen = openTime.longValue() - now;
      }
      // An open or unknown status counts down to the close; a CLOSED status counts down to the
      // next open. A record that is open with its close time already past but an open time ahead
      // shows no tick and is not cancelled.
      if ((record.mktOpenStatus() != Record.MktOpenStatus.CLOSED) && (millisTillClose >= 0L))
      {
        final long tillClose = millisTillClose;
        getMktOpenStateView(PricePanelViewModel4.this).post(new Runnable()
        {
          public void run()
          {
            tickTillClose(tillClose);
          }
        });
      }
      else if ((record.mktOpenStatus() == Record.MktOpenStatus.CLOSED) && (millisTillOpen >= 0L))
      {
        final long tillOpen = millisTillOpen;
        getMktOpenStateView(PricePanelViewModel4.this).post(new Runnable()
        {
          public void run()
          {
            tickTillOpen(tillOpen);
          }
        });
      }
      // Cancels only when both times are missing or past. cancelCountdown clears refreshTimer, so
      // updateMarketOpenStatus creates a new one for the next record with times.
      if ((millisTillClose < 0L) && (millisTillOpen < 0L)) {
        getMktOpenStateView(PricePanelViewModel4.this).post(new Runnable()
        {
          public void run()
          {
            cancelCountdown();
          }
        });
      }
    }
    
    // Formats the remaining time as hours and minutes with the TILL_CLOSE string; it runs on the
    // label's thread through post.
    public final void tickTillClose(long millis)
    {
      getMktOpenStateView(PricePanelViewModel4.this).setText(AndroidResources.getFormattedString(R.string.TILL_CLOSE, new Object[] {
        TimeUtil.hoursOf(millis) + AndroidResources.getString(R.string.H) + " " + 
        TimeUtil.minutesOf(millis) + AndroidResources.getString(R.string.M) }));
    }
    
    public final void tickTillOpen(long millis)
    {
      getMktOpenStateView(PricePanelViewModel4.this).setText(AndroidResources.getFormattedString(R.string.TILL_OPEN, new Object[] {
        TimeUtil.hoursOf(millis) + AndroidResources.getString(R.string.H) + " " + 
        TimeUtil.minutesOf(millis) + AndroidResources.getString(R.string.M) }));
    }
    
    // Clears the field as well as cancelling, so that the next updateMarketOpenStatus sees null
    // and starts a new timer.
    public final void cancelCountdown()
    {
      if (getRefreshTimer(PricePanelViewModel4.this) != null) {
        getRefreshTimer(PricePanelViewModel4.this).cancel();
        refreshTimer = null;
      }
    }
  };
  
  /**
   * Recolours the open-state label at once, because the overnight colour depends on both this flag
   * and the record's status.
   */
  public void setOvernightEnabled(boolean enabled)
  {
    overnightEnabled = enabled;
    updateOvernightColor();
  }
  
  @Override
  public String getLogTag()
  {
    return "PricePanelViewModel4";
  }
  
  /**
   * Counterpart of addAppBarListener; after clearReferences appBarLayout is null and the call does
   * nothing.
   */
  public void removeAppBarListener()
  {
    if (appBarLayout != null) {
      appBarLayout.removeOnOffsetChangedListener(appBarListener);
    }
  }
  
  /**
   * Empty text hides the view (GONE) and any text shows it, on top of what the base class writes.
   */
  @Override
  public void setPlainText(TextView textView, CharSequence text)
  {
    super.setPlainText(textView, text);
    BaseUIUtil.setVisibleOrGone(textView, CoreUtils.isNotEmpty(text));
  }
  
  /**
   * Restores the persisted expanded state before listening to the app bar, with no transition and
   * without saving the state again.
   */
  public void addAppBarListener()
  {
    PersistentSettingsApi settings = UserPersistentStorage.getInstance();
    if (settings != null)
    {
      boolean expanded = settings.isCdMktDataPanelExpanded();
      
      mktDataExpandIcon.setActivated(expanded);
      // Rotation is 0 when expanded, the same mapping setMarketDataExpanded below uses.
      mktDataExpandIcon.setRotation(mktDataExpandIcon.isActivated() ? 0.0F : 180.0F);
      BaseUIUtil.setVisibleOrGone(mktDataHolder, expanded);
    }
    if (appBarLayout != null) {
      appBarLayout.addOnOffsetChangedListener(appBarListener);
    }
  }
  
  public void onResumed() {}
  
  /**
   * The keys must match those the constructor reads; the listener adds its own ratio, flag and
   * rect under its own keys.
   */
  public void saveState(Bundle outState)
  {
    if (pricesLayout != null) {
      outState.putInt("PricePanelViewModel4.priceInHeaderVisibility", pricesLayout.getVisibility());
    }
    if (companyNameHeader != null) {
      outState.putInt("PricePanelViewModel4.companyInHeaderVisibility", companyNameHeader.getVisibility());
    }
    appBarListener.saveState(outState);
  }
  
  /**
   * Like setPlainText, the view is shown only when the text is not empty.
   */
  @Override
  public void setDisplayText(TextView textView, CharSequence text)
  {
    super.setDisplayText(textView, text);
    
    BaseUIUtil.setVisibleOrGone(textView, CoreUtils.isNotEmpty(text));
  }
  
  /**
   * Binds the main price: the last price when there is one, otherwise the mid price, marked with a
   * small superscript "Mid". When neither text nor a numeric price value exists, every value and
   * currency view is hidden.
   */
  @Override
  public void applyStateText(final Record record, final int state)
  {
    String price = record.lastPrice();
    boolean usesMid = false;
    if (CoreUtils.isEmpty(price))
    {
      usesMid = true;
      price = record.midPrice();
    }
    final boolean isMid = usesMid;
    Iterable valueViews = getValueViews();
    Iterable currencyViews = getCurrencyViews();
    // A record with a numeric priceValue but no price text still takes this branch and is
    // formatted from the empty text.
    if ((CoreUtils.isNotEmpty(price)) || (record.priceValue() != null))
    {
      final CharSequence priceText = formatTextFor(state, price);
      valueViews.forEach(new Consumer<TextView>()
      {
        public void accept(TextView textView)
        {
          PricePanelViewModel4.this.bindPriceText(priceText, record, isMid, textView);
        }
      });
      currencyViews.forEach(new Consumer<TextView>()
      {
        public void accept(TextView textView)
        {
          PricePanelViewModel4.bindRecordText(record, textView);
        }
      });
      valueViews.forEach(new Consumer<TextView>()
      {
        public void accept(TextView textView)
        {
          PricePanelViewModel4.showPriceView(textView);
        }
      });
      currencyViews.forEach(new Consumer<TextView>()
      {
        public void accept(TextView textView)
        {
          PricePanelViewModel4.showLabelView(textView);
        }
      });
    }
    else
    {
      valueViews.forEach(new Consumer<TextView>()
      {
        public void accept(TextView textView)
        {
          PricePanelViewModel4.hidePriceView(textView);
        }
      });
      currencyViews.forEach(new Consumer<TextView>()
      {
        public void accept(TextView textView)
        {
          PricePanelViewModel4.hideLabelView(textView);
        }
      });
    }
  }
  
  /**
   * Visibility is checked on the bid price view alone; if it already matches, the whole group is
   * left untouched.
   */
  public final void setBidAskVisibility(int visibility)
  {
    if (bidPriceBody.getVisibility() != visibility) {
      for (View view : bidAskViews) {
        view.setVisibility(visibility);
      }
    }
  }
  
  /**
   * Replaces the record first because every update method below reads currentRecord rather than
   * its argument.
   */
  @Override
  public void bindRecord(Record record, int state)
  {
    currentRecord = record;
    super.bindRecord(record, state);
    
    quoteInfoHelper.refresh(record);
    updateHeaderTexts();
    updateMarketOpenStatus();
    updateHighLowBand();
    updateBondReportLink();
    updateFundFields();
    updateSnapshotIcons(record);
  }
  
  /**
   * The link shows only for a URL starting with "http"; any other non-null value is logged and
   * hidden, and no URL hides it.
   */
  public final void updateBondReportLink()
  {
    if (currentRecord.bondReportUrl() != null)
    {
      if (currentRecord.bondReportUrl().startsWith("http")) {
        bondReport.setVisibility(View.VISIBLE);
      } else {
        getLogger().err(".setBondReport bond report link is invalid");
        bondReport.setVisibility(View.GONE);
      }
    }
    else {
      bondReport.setVisibility(View.GONE);
    }
  }
  
  /**
   * The base class binds the registered text views first, then the bid/ask block is filled from
   * the same record.
   */
  @Override
  public void bindTexts(Record record, int state)
  {
    super.bindTexts(record, state);
    
    bindBidAsk(record);
  }
  
  /**
   * For funds the 52-week high, low and net expense ratio show "-" when empty; other types hide
   * the whole fund block.
   */
  public final void updateFundFields()
  {
    if (SecType.isFund(SecType.fromCode(currentRecord.secType())))
    {
      fundLabels.setVisibility(View.VISIBLE);
      fundValues.setVisibility(View.VISIBLE);
      fundDesc.setVisibility(View.VISIBLE);
      String high52Week = currentRecord.high52Week();
      high52.setText(CoreUtils.isEmpty(high52Week) ? "-" : high52Week);
      String low52Week = currentRecord.low52Week();
      low52.setText(CoreUtils.isEmpty(low52Week) ? "-" : low52Week);
      String netExpenseRatio = currentRecord.netExpenseRatio();
      netExp.setText(CoreUtils.isEmpty(netExpenseRatio) ? "-" : netExpenseRatio);
      fundDesc.setText(currentRecord.fundDescription());
    }
    else
    {
      fundLabels.setVisibility(View.GONE);
      fundValues.setVisibility(View.GONE);
      fundDesc.setVisibility(View.GONE);
    }
  }
  
  /**
   * Today's range band is hidden for eligible symbols, crypto, funds and records that carry range
   * markers, and also when the high, low or last price is missing.
   */
  public final void updateHighLowBand()
  {
    SecType secType = SecType.fromCode(currentRecord.secType());
    if ((ContractDetailsState.isEligibleSymbol(currentRecord.secTypeCode())) || 
      (SecType.isCrypto(secType)) || (SecType.isFund(secType)) || 
      (!currentRecord.rangeMarkers().isEmpty()))
    {
      highLowBand.setVisibility(View.GONE);
    }
    else
    {
      String high = currentRecord.highPrice();
      String low = currentRecord.lowPrice();
      String last = currentRecord.lastPrice();
      if ((CoreUtils.isNotEmpty(high)) && (CoreUtils.isNotEmpty(low)) && (CoreUtils.isNotEmpty(last)))
      {
        highLowBand.setVisibility(View.VISIBLE);
        String open = currentRecord.openPrice();
        
        // An empty open price parses to Double.MAX_VALUE, so the band receives that sentinel for
        // the open marker.
        double openValue = parsePrice(open);
        double lastValue = parsePrice(last);
        double lowValue = parsePrice(low);
        double highValue = parsePrice(high);
        
        CharSequence lowText = BaseUIUtil.formatSpanned(low, currentRecord.getPrecision());
        CharSequence highText = BaseUIUtil.formatSpanned(high, currentRecord.getPrecision());
        CharSequence lastText = formatImpactText(R.string.IMPACT_LAST_0, last, currentRecord.getPrecision());
        CharSequence openText = formatImpactText(R.string.IMPACT_OPEN_0, open, currentRecord.getPrecision());
        
        // The last value is passed twice and the open value twice, with the open as the reference
        // point and TODAYS_RANGE as the title.
        highLowBand.setBandValues(lowValue, lowText, highValue, highText, openValue, lastValue, lastValue, lastText, openValue, openText, false, AndroidResources.getString(R.string.TODAYS_RANGE));
      }
      else
      {
        highLowBand.setVisibility(View.GONE);
      }
    }
  }
  
  /**
   * Puts a formatted value into a string resource without losing its spans: formatted resources
   * give plain text, so when the value is a SpannableString its first plain occurrence in the
   * result is replaced by the spanned value.
   */
  public final CharSequence formatImpactText(int resId, CharSequence value, int precision)
  {
    CharSequence formattedValue = BaseUIUtil.formatSpanned(value, precision);
    String text = AndroidResources.getFormattedString(resId, new Object[] { formattedValue });
    if ((formattedValue instanceof SpannableString))
    {
      SpannableStringBuilder builder = new SpannableStringBuilder(text);
      
      int i = text.indexOf(formattedValue.toString());
      builder.replace(i, i + formattedValue.length(), formattedValue);
      
      return builder;
    }
    return text;
  }
  
  /**
   * Set by the host; until it is set, showMarketDataPanel shows the highlighter directly and
   * setMarketDataExpanded skips the highlight refresh.
   */
  public void setExpandListener(HighlightController controller)
  {
    expandListener = controller;
  }
  
  /**
   * Shows the open-status label and, when the record has a close or open time, the countdown
   * label, starting the one-second timer if none runs. Eligible symbols, crypto and funds hide
   * both labels and start no timer.
   */
  public final void updateMarketOpenStatus()
  {
    SecType secType = SecType.fromCode(currentRecord.secType());
    if ((ContractDetailsState.isEligibleSymbol(currentRecord.secTypeCode())) || 
      (SecType.isCrypto(secType)) || (SecType.isFund(secType)))
    {
      mktOpenStateLabel.setVisibility(View.GONE);
      mktOpenStateLabel2.setVisibility(View.GONE);
    }
    else
    {
      Record.MktOpenStatus openStatus = currentRecord.mktOpenStatus();
      if (openStatus != null)
      {
        mktOpenStateLabel.setVisibility(View.VISIBLE);
        mktOpenStateLabel.setText(openStatus.displayName());
        updateOvernightColor();
      }
      else
      {
        mktOpenStateLabel.setVisibility(View.GONE);
      }
      // The countdown label stays visible when the timer later cancels itself; only a record with
      // neither time hides it.
      if ((currentRecord.mktCloseTime() != null) || (currentRecord.mktOpenTime() != null))
      {
        mktOpenStateLabel2.setVisibility(View.VISIBLE);
        // A timer is created whenever none is running. Each schedule uses a fresh TimerTask that
        // runs countdownTask, since a TimerTask can be scheduled only once. The task is captured
        // here, so a tick racing clearReferences does not read the nulled field.
        if (refreshTimer == null)
        {
          final TimerTask task = countdownTask;
          refreshTimer = new Timer();
          refreshTimer.scheduleAtFixedRate(new TimerTask()
          {
            public void run()
            {
              task.run();
            }
          }, 0L, 1000L);
        }
      }
      else
      {
        mktOpenStateLabel2.setVisibility(View.GONE);
      }
    }
  }
  
  /**
   * Snapshot icons need snapshots enabled in the cache manager and snapshot info on the record.
   * Professional availability shows the refresh icon, paper but not indicative availability shows
   * the details icon, and any other case hides all three; both icons open the same snapshot
   * dialog.
   */
  public final void updateSnapshotIcons(Record record)
  {
    if ((Control.getInstance().getCacheManager().snapshotsEnabled()) && 
      (CoreUtils.isNotEmpty(record.snapshotInfo())))
    {
      String availability = record.marketDataAvailability();
      if (ContractKey.isProfessional(availability))
      {
        snapshotSeparator.setVisibility(View.VISIBLE);
        snapshotRefreshIcon.setVisibility(View.VISIBLE);
        snapshotDetailsIcon.setVisibility(View.GONE);
      }
      else if ((!ContractKey.isIndicative(availability)) && (ContractKey.isPaper(availability)))
      {
        snapshotSeparator.setVisibility(View.VISIBLE);
        snapshotRefreshIcon.setVisibility(View.GONE);
        snapshotDetailsIcon.setVisibility(View.VISIBLE);
      }
      else
      {
        snapshotSeparator.setVisibility(View.GONE);
        snapshotRefreshIcon.setVisibility(View.GONE);
        snapshotDetailsIcon.setVisibility(View.GONE);
      }
    }
    else
    {
      snapshotSeparator.setVisibility(View.GONE);
      snapshotRefreshIcon.setVisibility(View.GONE);
      snapshotDetailsIcon.setVisibility(View.GONE);
    }
  }
  
  /**
   * Does nothing when the layout has no toggle; otherwise wires the click and sets the toggle's
   * initial state.
   */
  public void setupPrivacyToggle()
  {
    if (privacyToggle != null)
    {
      privacyToggle.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View v)
        {
          PricePanelViewModel4.this.onPrivacyToggleClick(privacyToggle, v);
        }
      });
      updatePrivacyToggle();
    }
  }
  
  /**
   * An OVERNIGHT status with overnight enabled gives the accent colour and a click that goes to
   * navigationCallback; any other case sets the primary colour and removes the click.
   */
  public final void updateOvernightColor()
  {
    if ((currentRecord.mktOpenStatus() == Record.MktOpenStatus.OVERNIGHT) && (overnightEnabled))
    {
      mktOpenStateLabel.setTextColor(BaseUIUtil.getThemeColor(mktOpenStateLabel.getContext(), R.attr.colorAccent));
      mktOpenStateLabel.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View v)
        {
          PricePanelViewModel4.this.onOvernightClick(v);
        }
      });
    }
    else
    {
      mktOpenStateLabel.setTextColor(BaseUIUtil.getThemeColor(mktOpenStateLabel.getContext(), R.attr.fg_primary));
      mktOpenStateLabel.setOnClickListener(null);
    }
  }
  
  /**
   * The toggle shows only when AppConfig enforces privacy mode, and then it is checked to match
   * the activity's current mode.
   */
  public void updatePrivacyToggle()
  {
    if (privacyToggle != null) {
      if (AppConfig.instance.shouldEnforcePrivacyMode())
      {
        privacyToggle.setChecked(isPrivacyMode());
        privacyToggle.setVisibility(View.VISIBLE);
      }
      else
      {
        privacyToggle.setVisibility(View.GONE);
      }
    }
  }
  
  public void collapseMarketData()
  {
    setMarketDataExpanded(false);
  }
  
  /**
   * Expanded maps to 0 degrees of rotation and collapsed to 180, and the activated flag records
   * the state that onExpandClick flips.
   */
  public final void setMarketDataExpanded(boolean expanded)
  {
    mktDataExpandIcon.setActivated(expanded);
    mktDataExpandIcon.setRotation(expanded ? 0.0F : 180.0F);
    if (expandListener != null) {
      expandListener.refreshHighlight(mktExpandHighlighter);
    }
    // The transition must begin before the visibility change so that ChangeBounds animates the
    // layout move it causes.
    if (coordinatorLayout != null) {
      TransitionManager.beginDelayedTransition((ViewGroup)coordinatorLayout, new ChangeBounds());
    }
    BaseUIUtil.setVisibleOrGone(mktDataHolder, expanded);
    
    // The choice is saved so addAppBarListener can restore it the next time the panel is attached.
    PersistentSettingsApi settings = UserPersistentStorage.getInstance();
    if (settings != null) {
      settings.setCdMktDataPanelExpanded(expanded);
    }
  }
  
  public View getExtraHeaderView()
  {
    return null;
  }
  
  /**
   * Detail, value, currency and title views each pair a body view with its header copy;
   * nonNullViews takes the pair, and callers run over the list it returns.
   */
  @Override
  public List getDetailViews()
  {
    return nonNullViews(priceChangePercentBody, priceChangePercentHeader);
  }
  
  @Override
  public List getValueViews()
  {
    return nonNullViews(priceBody, priceHeader);
  }
  
  /**
   * Returns null when the contract description reports a price as available, which makes
   * updateHeaderTexts skip the suffix.
   */
  public CharSequence getCompanyDescription(Context context)
  {
    return descriptionSuppressed ? null : BaseUIUtil.getTotalLabel(context, currentRecord);
  }
  
  public List getCurrencyViews()
  {
    return nonNullViews(currencyBody, currencyHeader);
  }
  
  @Override
  public List getTitleViews()
  {
    return nonNullViews(priceChangeBody, priceChangeHeader);
  }
  
  public View getExpandHighlighter()
  {
    return mktExpandHighlighter;
  }
  
  public View getPageConfigHighlighter()
  {
    return pageConfigMenuHighlighter;
  }
  
  /**
   * A mid price gets "Mid" appended and marked superscript at half size, the spans running from
   * the end of the price to the end of the text; for example "12.50" becomes "12.50Mid", with the
   * spans covering characters 5 to 8.
   */
  public final void bindPriceText(CharSequence price, Record record, boolean isMid, TextView textView)
  {
    CharSequence priceText = BaseUIUtil.formatSpanned(price, record.getPrecision());
    if (isMid)
    {
      CharSequence textWithMid = TextUtils.concat(new CharSequence[] { priceText, "Mid" });
      SpannableStringBuilder builder = new SpannableStringBuilder(textWithMid);
      builder.setSpan(new SuperscriptSpan(), priceText.length(), textWithMid.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      builder.setSpan(new RelativeSizeSpan(0.5F), priceText.length(), textWithMid.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      setTextIfChanged(textView, builder, true);
    }
    else
    {
      setTextIfChanged(textView, priceText, true);
    }
  }
  
  /**
   * Flips the activity's current mode rather than the toggle's checked state, then sends the
   * PrivacyModeTextView broadcast.
   */
  public final void onPrivacyToggleClick(CheckableImageView toggle, View view)
  {
    boolean privacyMode = !isPrivacyMode();
    
    privacyToggle.setChecked(privacyMode);
    setPrivacyMode(privacyMode);
    PrivacyModeTextView.sendBroadcast(toggle.getContext());
  }
  
  /**
   * The icon's activated flag is the source of the current state, so each tap inverts whatever
   * setMarketDataExpanded last set.
   */
  private void onExpandClick(View view)
  {
    setMarketDataExpanded(!mktDataExpandIcon.isActivated());
  }
  
  public final void onOvernightClick(View view)
  {
    navigationCallback.onOvernightStatusClick();
  }
  
  /**
   * The dialog opens only while the fragment is still attached and getActivityIfSafe returns an
   * activity; the dialog itself uses the activity captured at construction.
   */
  public final void onSnapshotClick(FragmentActivity activity, View view)
  {
    SharedBaseFragment currentFragment = fragment;
    if ((currentFragment != null ? currentFragment.getActivityIfSafe() : null) != null) {
      SnapshotDialog.show(activity, currentRecord);
    }
  }
  
  /**
   * Reached only through the bond report view, which updateBondReportLink shows only for URLs
   * starting with "http".
   */
  private void onBondReportClick(View view)
  {
    BaseUIUtil.openUrl(view.getContext(), currentRecord.bondReportUrl());
  }
  
  public View getNotificationButton()
  {
    return notificationButton;
  }
  
  /**
   * Releases the fragment, app bar and expand listener and stops any countdown, so no tick posts
   * to the views after teardown.
   */
  public void clearReferences()
  {
    fragment = null;
    appBarLayout = null;
    expandListener = null;
    if (refreshTimer != null)
    {
      refreshTimer.cancel();
      refreshTimer = null;
      // The task is dropped together with the timer. updateMarketOpenStatus must not run after
      // this point, or its timer would run a null task.
      countdownTask = null;
    }
    // Removing these listeners drops the activity they hold.
    snapshotRefreshIcon.setOnClickListener(null);
    snapshotDetailsIcon.setOnClickListener(null);
  }
  
  /**
   * Static helpers used by the forEach consumers in applyStateText; each acts on one view at a
   * time.
   */
  public static void bindRecordText(Record record, TextView textView)
  {
    textView.setText(record.currency());
  }
  
  public static void showPriceView(TextView textView)
  {
    textView.setVisibility(View.VISIBLE);
  }
  
  public static void hidePriceView(TextView textView)
  {
    textView.setVisibility(View.GONE);
  }
  
  public static void showLabelView(TextView textView)
  {
    textView.setVisibility(View.VISIBLE);
  }
  
  public static void hideLabelView(TextView textView)
  {
    textView.setVisibility(View.GONE);
  }
  
  /**
   * Decides from the share of pricesLayoutBig still in view whether the small price layout or the
   * company name shows in the header. allowForwardAnimation alternates, so each direction fires
   * once per crossing of the halfway mark.
   */
  public class AppbarOffsetChangeListener
    implements AppBarLayout.OnOffsetChangedListener
  {
    /**
     * Last computed visible share of the big price layout, from 0 to 1; it starts at fully
     * visible.
     */
    public float visibilityRatio = 1.0F;
    /**
     * True while the next change may only show the small prices; animateVisibility sets it to the
     * opposite of what it just did.
     */
    public boolean allowForwardAnimation = true;
    public int lastOffset = 0;
    public Rect visibleRect = new Rect();
    
    public AppbarOffsetChangeListener(Bundle savedState)
    {
      if (savedState != null)
      {
        visibilityRatio = savedState.getFloat("AppbarOffsetChangeListener.visibilityRatio", 1.0F);
        allowForwardAnimation = savedState.getBoolean("AppbarOffsetChangeListener.allowForwardAnimation", true);
        
        Rect savedRect = (Rect)savedState.getParcelable("AppbarOffsetChangeListener.visibleRect");
        
        visibleRect = savedRect == null ? new Rect() : savedRect;
      }
    }
    
    /**
     * Returns true to show the small prices, false to hide them, or null for no change. For bottom
     * 200, top 120 and a previous ratio 0.6, the ratio is 80 / 200 = 0.4 and the change is -0.2,
     * so with the flag set the result is true.
     */
    public final Boolean computeVisibilityChange(Rect rect)
    {
      int bottom = rect.bottom;
      // A zero bottom is treated as fully scrolled away: it returns true without updating the
      // stored ratio.
      if (bottom == 0) {
        return Boolean.valueOf(true);
      }
      int top = rect.top;
      float ratio = 0.0F;
      // A negative top leaves the ratio at 0, which counts as hidden.
      if (top >= 0) {
        ratio = (float)(bottom - top) / bottom;
      }
      float ratioChange = ratio - visibilityRatio;
      Boolean change = null;
      // Crossing below half while shrinking shows the prices, and crossing above half while
      // growing hides them; a move that stays on one side of 0.5 returns null.
      if ((ratio < 0.5F) && (ratioChange < 0.0F) && (allowForwardAnimation)) {
        change = Boolean.valueOf(true);
      } else if ((ratio > 0.5F) && (ratioChange > 0.0F) && (!allowForwardAnimation)) {
        change = Boolean.valueOf(false);
      }
      // The ratio is stored even when nothing changes, so the next call measures its direction
      // against the latest position.
      visibilityRatio = ratio;
      return change;
    }
    
    public void saveState(Bundle outState)
    {
      outState.putFloat("AppbarOffsetChangeListener.visibilityRatio", visibilityRatio);
      outState.putBoolean("AppbarOffsetChangeListener.allowForwardAnimation", allowForwardAnimation);
      outState.putParcelable("AppbarOffsetChangeListener.visibleRect", visibleRect);
    }
    
    /**
     * Cross-fades the two header views in opposite directions over 350 ms: showing fades prices in
     * and the company name out, and hiding does the reverse.
     */
    public final void animateVisibility(final boolean show)
    {
      // Flipping the flag here makes computeVisibilityChange wait for the opposite crossing before
      // animating again.
      allowForwardAnimation = (!show);
      if (getPricesLayout(PricePanelViewModel4.this) != null)
      {
        getPricesLayout(PricePanelViewModel4.this).setAlpha(show ? 0.0F : 1.0F);
        // The start alpha is set explicitly so the fade always begins from the opposite end, and
        // the view is made visible at the start so the fade can be seen.
        getPricesLayout(PricePanelViewModel4.this).animate().alpha(show ? 1.0F : 0.0F).setDuration(350L).setListener(new AnimatorListenerAdapter()
        {
          @Override
          public void onAnimationStart(Animator animator)
          {
            getPricesLayout(PricePanelViewModel4.this).setVisibility(View.VISIBLE);
          }
          
          @Override
          public void onAnimationEnd(Animator animator)
          {
            // Hidden prices end INVISIBLE rather than GONE, so the header layout does not shift
            // after the fade.
            int i = show ? View.VISIBLE : View.INVISIBLE;
            
            getPricesLayout(PricePanelViewModel4.this).setVisibility(i);
          }
        });
      }
      if (getCompanyNameView(PricePanelViewModel4.this) != null)
      {
        getCompanyNameView(PricePanelViewModel4.this).setAlpha(show ? 1.0F : 0.0F);
        getCompanyNameView(PricePanelViewModel4.this).animate().alpha(show ? 0.0F : 1.0F).setDuration(350L).setListener(new AnimatorListenerAdapter()
        {
          @Override
          public void onAnimationStart(Animator animator)
          {
            getCompanyNameView(PricePanelViewModel4.this).setVisibility(View.VISIBLE);
          }
          
          @Override
          public void onAnimationEnd(Animator animator)
          {
            int i = show ? View.INVISIBLE : View.VISIBLE;
            
            getCompanyNameView(PricePanelViewModel4.this).setVisibility(i);
          }
        });
      }
    }
    
    /**
     * Skips repeated offsets, then measures the part of pricesLayoutBig still visible and animates
     * only when computeVisibilityChange reports a crossing.
     */
    @Override
    public void onOffsetChanged(AppBarLayout appBar, int offset)
    {
      if (offset == lastOffset) {
        return;
      }
      lastOffset = offset;
      // The rect is reused across calls and is also what saveState stores.
      getPricesLayoutBig(PricePanelViewModel4.this).getLocalVisibleRect(visibleRect);
      Boolean change = computeVisibilityChange(visibleRect);
      if (change != null) {
        animateVisibility(change.booleanValue());
      }
    }
  }
  
  /**
   * Static accessors that read a field of the given view model; the countdown task and the app bar
   * listener go through them.
   */
  public static TextView getCompanyNameView(PricePanelViewModel4 viewModel)
  {
    return viewModel.companyNameHeader;
  }
  
  public static TextView getMktOpenStateView(PricePanelViewModel4 viewModel)
  {
    return viewModel.mktOpenStateLabel2;
  }
  
  public static Timer getRefreshTimer(PricePanelViewModel4 viewModel)
  {
    return viewModel.refreshTimer;
  }
  
  public static ViewGroup getPricesLayout(PricePanelViewModel4 viewModel)
  {
    return viewModel.pricesLayout;
  }
  
  public static ViewGroup getPricesLayoutBig(PricePanelViewModel4 viewModel)
  {
    return viewModel.pricesLayoutBig;
  }
  
  /**
   * The countdown task calls this on the timer thread each second, so it sees whichever record
   * bindRecord set last.
   */
  public static Record getRecord(PricePanelViewModel4 viewModel)
  {
    return viewModel.currentRecord;
  }
}
