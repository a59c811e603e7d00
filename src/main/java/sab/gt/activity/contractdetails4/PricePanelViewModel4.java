package sab.gt.activity.contractdetails4;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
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

public class PricePanelViewModel4
  extends RecordTextBinder
{
  public final String accountKey;
  public final View askLabelBody;
  public final TextView askPriceBody;
  public final TextView askVolumeBody;
  public final TextView askYieldValue;
  public final View askYieldValueSlash;
  public final View askXBody;
  public final View[] bidAskViews;
  public final View bondReport;
  public final View bidLabelBody;
  public final TextView bidPriceBody;
  public final TextView bidVolumeBody;
  public final TextView bidYieldValue;
  public AppBarLayout appBarLayout;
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
  public final boolean descriptionSuppressed;
  public final AppbarOffsetChangeListener appBarListener;
  public ContractDetailsFragment4 fragment;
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
  public String lastDescription;
  public String lastExtPosText = "";
  public final View coordinatorLayout;
  public Timer refreshTimer;
  public boolean overnightEnabled;
  
  public PricePanelViewModel4(View paramView, AppBarLayout paramAppBarLayout, ContractDetailsFragment4 paramContractDetailsFragment4, Record paramRecord, ContractDescription2 paramContractDescription2, Bundle paramBundle, TextUtils2 paramTextUtils2)
  {
    super(paramView);
    
    FragmentActivity localFragmentActivity = paramContractDetailsFragment4.getActivity();
    if (localFragmentActivity == null) {
      throw new IllegalStateException("Fragment has no activity");
    }
    appBarLayout = paramAppBarLayout;
    
    fragment = paramContractDetailsFragment4;
    currentRecord = paramRecord;
    // accountKey holds the sec type string, and showMarketDataPanel uses it for the layout lookup.
    accountKey = paramContractDescription2.getSecType();
    
    privacyToggle = ((CheckableImageView)paramView.findViewById(R.id.privacy_mode_toggleS));
    pricesLayout = ((ViewGroup)paramView.findViewById(R.id.pricesLayout));
    pricesLayoutBig = ((ViewGroup)paramView.findViewById(R.id.pricesLayoutBig));
    priceBody = ((TextView)paramView.findViewById(R.id.priceBody));
    priceHeader = ((TextView)paramView.findViewById(R.id.priceHeader));
    currencyBody = ((TextView)paramView.findViewById(R.id.currencyBody));
    currencyHeader = ((TextView)paramView.findViewById(R.id.currencyHeader));
    priceChangeBody = ((TextView)paramView.findViewById(R.id.priceChangeBody));
    priceChangeHeader = ((TextView)paramView.findViewById(R.id.priceChangeHeader));
    priceChangePercentBody = ((TextView)paramView.findViewById(R.id.priceChangePercentBody));
    priceChangePercentHeader = ((TextView)paramView.findViewById(R.id.priceChangePercentHeader));
    descriptionHeader = ((TextView)paramView.findViewById(R.id.descriptionHeader));
    askLabelBody = paramView.findViewById(R.id.askLabelBody);
    askPriceBody = ((TextView)paramView.findViewById(R.id.askPriceBody));
    askXBody = paramView.findViewById(R.id.askXBody);
    askVolumeBody = ((TextView)paramView.findViewById(R.id.askVolumeBody));
    bidLabelBody = paramView.findViewById(R.id.bidLabelBody);
    bidPriceBody = ((TextView)paramView.findViewById(R.id.bidPriceBody));
    bidXBody = paramView.findViewById(R.id.bidXBody);
    bidVolumeBody = ((TextView)paramView.findViewById(R.id.bidVolumeBody));
    
    lastYieldValue = ((TextView)paramView.findViewById(R.id.lastYieldValue));
    askYieldValue = ((TextView)paramView.findViewById(R.id.askYieldValue));
    
    bidYieldValue = ((TextView)paramView.findViewById(R.id.bidYieldValue));
    yieldLabel = ((TextView)paramView.findViewById(R.id.YieldLabel));
    lastYieldValueSlash = paramView.findViewById(R.id.lastYieldValueSlash);
    askYieldValueSlash = paramView.findViewById(R.id.askYieldValueSlash);
    
    companyNameHeader = ((TextView)paramView.findViewById(R.id.companyNameHeader));
    
    spreadValue = ((TextView)paramView.findViewById(R.id.spreadValue));
    spreadImg = paramView.findViewById(R.id.spreadImg);
    
    bidAskViews = new View[] { bidYieldValue, askYieldValue, lastYieldValue, yieldLabel, bidVolumeBody, bidXBody, bidPriceBody, bidLabelBody, askVolumeBody, askXBody, askPriceBody, askLabelBody, askYieldValueSlash, lastYieldValueSlash, spreadValue, spreadImg };
    
    extPosHeader = ((TextView)paramView.findViewById(R.id.extPosHeader));
    pageConfigMenuHighlighter = paramView.findViewById(R.id.page_config_menu_highlighter);
    
    mktDataHolder = paramView.findViewById(R.id.mkt_data_holder);
    mktExpandContainer = paramView.findViewById(R.id.mkt_expand_container);
    mktExpandTapArea = paramView.findViewById(R.id.mkt_expand_tap_area);
    mktDataExpandIcon = ((ImageView)paramView.findViewById(R.id.mkt_data_expand));
    mktExpandHighlighter = paramView.findViewById(R.id.mkt_expand_highlighter);
    View.OnClickListener local1 = new View.OnClickListener()
    {
      public void onClick(View paramAnonymousView)
      {
        PricePanelViewModel4.this.onExpandClick(paramAnonymousView);
      }
    };
    mktExpandContainer.setOnClickListener(local1);
    mktExpandTapArea.setOnClickListener(local1);
    
    // Security types without market-data columns never show the expand panel or its tap areas.
    if (!WebAppColumnsDescriptorWrapper.hasMdColumns(SecType.fromCode(paramRecord.secTypeCode())))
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
    quoteInfoHelper = new QuoteInfoPermissionView(paramView, paramRecord);
    
    contractDescription = paramContractDescription2;
    // When the price is available, the company description is suppressed; see
    // getCompanyDescription.
    descriptionSuppressed = paramContractDescription2.isPriceAvailable();
    
    updateHeaderTexts();
    
    mktOpenStateLabel = ((TextView)paramView.findViewById(R.id.mktOpenState));
    mktOpenStateLabel2 = ((TextView)paramView.findViewById(R.id.mktOpenState2));
    
    highLowBand = ((HighLowTodayBand4)paramView.findViewById(R.id.highLow_today));
    bondReport = paramView.findViewById(R.id.bond_report);
    bondReport.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View paramAnonymousView)
      {
        PricePanelViewModel4.this.onBondReportClick(paramAnonymousView);
      }
    });
    fundLabels = paramView.findViewById(R.id.fund_labels);
    fundValues = paramView.findViewById(R.id.fund_values);
    high52 = ((TextView)paramView.findViewById(R.id.high_52));
    low52 = ((TextView)paramView.findViewById(R.id.low_52));
    netExp = ((TextView)paramView.findViewById(R.id.net_exp));
    fundDesc = ((TextView)paramView.findViewById(R.id.fund_desc));
    
    notificationButton = ((TwsNotificationButton)paramView.findViewById(R.id.notification_button));
    notificationButton.updateNotificationButton();
    
    snapshotSeparator = paramView.findViewById(R.id.snapshot_separator);
    snapshotRefreshIcon = paramView.findViewById(R.id.snapshot_refresh_icon);
    snapshotDetailsIcon = paramView.findViewById(R.id.snapshot_details_icon);
    View.OnClickListener local5 = new View.OnClickListener()
    {
      public void onClick(View paramAnonymousView)
      {
        PricePanelViewModel4.this.onSnapshotClick(localFragmentActivity, paramAnonymousView);
      }
    };
    snapshotRefreshIcon.setOnClickListener(local5);
    snapshotDetailsIcon.setOnClickListener(local5);
    
    appBarListener = new AppbarOffsetChangeListener(paramBundle);
    // Restores the header visibility saved by saveState. The defaults are price INVISIBLE (4) and
    // company name VISIBLE (0), which match the expanded app bar.
    if (paramBundle != null)
    {
      if (pricesLayout != null) {
        pricesLayout.setVisibility(paramBundle.getInt("PricePanelViewModel4.priceInHeaderVisibility", 4));
      }
      if (companyNameHeader != null) {
        companyNameHeader.setVisibility(paramBundle.getInt("PricePanelViewModel4.companyInHeaderVisibility", 0));
      }
    }
    coordinatorLayout = BaseUIUtil.findAncestorOfClass(paramView, CoordinatorLayout.class);
    navigationCallback = paramTextUtils2;
  }
  
  /**
   * Turns a price string into a number for the high/low band. Empty or unparseable input returns
   * Double.MAX_VALUE as a "no value" mark, rather than 0, which could be a real price.
   */
  private double parsePrice(String paramString)
  {
    if (CoreUtils.isEmpty(paramString)) {
      return Double.MAX_VALUE;
    }
    String str = paramString;
    // A leading "C" or "H" is dropped before parsing. For example, "C12.5" parses as 12.5.
    if ((paramString.startsWith("C")) || (paramString.startsWith("H"))) {
      str = paramString.substring(1);
    }
    Double localDouble;
    try
    {
      localDouble = Double.valueOf(Double.parseDouble(str));
    }
    catch (NumberFormatException localNumberFormatException)
    {
      // The fallback is given the string with its prefix removed.
      localDouble = NumberUtils.parseAmount(str);
    }
    if (localDouble != null) {
      return localDouble.doubleValue();
    }
    return Double.MAX_VALUE;
  }
  
  private void setPrivacyMode(boolean paramBoolean)
  {
    FragmentActivity localActivity = null;
    if (fragment != null) {
      localActivity = fragment.getActivity();
    }
    if ((localActivity instanceof PrivacyAware)) {
      ((PrivacyAware)localActivity).privacyMode(paramBoolean);
    }
  }
  
  private boolean isPrivacyMode()
  {
    FragmentActivity localActivity = null;
    if (fragment != null) {
      localActivity = fragment.getActivity();
    }
    return ((localActivity instanceof PrivacyAware)) && (((PrivacyAware)localActivity).privacyMode());
  }
  
  private void bindBidAsk(Record paramRecord)
  {
    // Bid/ask is shown when the ask is present, or when the bid is present and the record is not a
    // fund. Otherwise the whole group is hidden.
    if (!(((!SecType.isFund(SecType.fromCode(paramRecord.secType()))) && (CoreUtils.isNotEmpty(paramRecord.bidPrice()))) || 
      (CoreUtils.isNotEmpty(paramRecord.askPrice()))))
    {
      setBidAskVisibility(8);
    }
    else
    {
      setBidAskVisibility(0);
      CharSequence str1 = BaseUIUtil.formatPipsPrice(paramRecord.bidPrice(), paramRecord.getPrecision());
      String str2 = paramRecord.bidSize();
      bidPriceBody.setText(str1);
      bidVolumeBody.setText(str2);
      boolean bool = (CoreUtils.isNotEmpty(str1)) || (CoreUtils.isNotEmpty(str2));
      // The "x" between price and size stays in place (INVISIBLE, not GONE) so the rows line up
      // even when one side is empty.
      BaseUIUtil.setInvisibleOrVisible(bidXBody, bool);
      str1 = BaseUIUtil.formatPipsPrice(paramRecord.askPrice(), paramRecord.getPrecision());
      str2 = paramRecord.askSize();
      askPriceBody.setText(str1);
      askVolumeBody.setText(str2);
      bool = (CoreUtils.isNotEmpty(str1)) || (CoreUtils.isNotEmpty(str2));
      askXBody.setVisibility(bool ? 0 : 4);
      
      // Symbols that show yields get yield columns in place of the spread. The two are never shown
      // together.
      bool = ContractDetailsState.isEligibleSymbol(currentRecord.secTypeCode());
      BaseUIUtil.setVisibleOrGone(lastYieldValue, bool);
      BaseUIUtil.setVisibleOrGone(bidYieldValue, bool);
      BaseUIUtil.setVisibleOrGone(askYieldValue, bool);
      BaseUIUtil.setVisibleOrGone(yieldLabel, bool);
      BaseUIUtil.setVisibleOrGone(lastYieldValueSlash, bool);
      BaseUIUtil.setVisibleOrGone(askYieldValueSlash, bool);
      if (bool)
      {
        lastYieldValue.setText(paramRecord.lastYield());
        // The slash after a value is shown only when that yield exists, so there is no dangling
        // separator.
        BaseUIUtil.setVisibleOrGone(lastYieldValueSlash, 
          CoreUtils.isNotEmpty(paramRecord.lastYield()));
        
        bidYieldValue.setText(paramRecord.bidYield());
        askYieldValue.setText(paramRecord.askYield());
        BaseUIUtil.setVisibleOrGone(askYieldValueSlash, 
          CoreUtils.isNotEmpty(paramRecord.askYield()));
        
        spreadImg.setVisibility(8);
        spreadValue.setVisibility(8);
      }
      else if (!SecType.isFund(SecType.fromCode(currentRecord.secType())))
      {
        spreadValue.setVisibility(0);
        String str3 = currentRecord.spread();
        BaseUIUtil.setVisibleOrGone(spreadImg, CoreUtils.isNotEmpty(str3));
        spreadValue.setText(BaseUIUtil.formatPipsPrice(str3, paramRecord.getPrecision()));
      }
      else
      {
        spreadImg.setVisibility(8);
        spreadValue.setVisibility(8);
      }
    }
  }
  
  private void updateHeaderTexts()
  {
    String str1 = BaseUIUtil.formatCurrencySymbol(ContractDescription2.describeRecord(currentRecord), currentRecord.secTypeCode());
    String str2 = currentRecord.getPaxosName();
    
    String str3 = currentRecord.getCompanyName();
    // Falls back to the order label when no currency-formatted description exists. CFDs are given
    // their symbol as a prefix.
    if (CoreUtils.isEmpty(str1))
    {
      str1 = BaseUIUtil.getOrderLabel(contractDescription);
      if ((CoreUtils.stringsEqual(SecType.CFD.getCode(), contractDescription.getSecType())) && 
        (CoreUtils.isNotEmpty(contractDescription.getSymbol()))) {
        str1 = contractDescription.getSymbol() + " " + str1;
      }
    }
    Object localObject;
    if (descriptionHeader != null)
    {
      localObject = getCompanyDescription(descriptionHeader.getContext());
      
      String str4 = CoreUtils.sanitize(str1);
      CharSequence localCharSequence = str4;
      if (CoreUtils.isNotEmpty((CharSequence)localObject))
      {
        // Removes a trailing copy of the company description so it is not shown twice. The
        // description is then appended as a small suffix.
        if (str4.endsWith(((CharSequence)localObject).toString())) {
          str4 = str4.substring(0, str4.length() - ((CharSequence)localObject).length());
        }
        localCharSequence = BaseUIUtil.formatWithSmallSuffix(str4, (CharSequence)localObject);
      }
      String str5 = localCharSequence.toString();
      // The text is set only when the plain string changes, which avoids relayout on every tick.
      if (!str5.equals(lastDescription))
      {
        lastDescription = str5;
        descriptionHeader.setText(localCharSequence);
      }
    }
    if (!Objects.equals(lastExtPosText, str2))
    {
      lastExtPosText = str2;
      BaseUIUtil.setStatusText(extPosHeader, str2);
    }
    if (!Objects.equals(lastCompanyName, str3))
    {
      lastCompanyName = str3;
      if (companyNameHeader != null)
      {
        companyNameHeader.setText(str3);
      }
    }
  }
  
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
    public void run()
    {
      long l = System.currentTimeMillis();
      
      Record localRecord = getRecord(PricePanelViewModel4.this);
      Long localLong1 = localRecord.mktCloseTime();
      Long localLong2 = localRecord.mktOpenTime();
      
      // A value of -1 marks a time the record does not have. It uses the same check as a time
      // already passed, so both cases fall through to cancel.
      long l1 = -1L;
      long l2 = -1L;
      if (localLong1 != null) {
        l1 = localLong1.longValue() - l;
      }
      if (localLong2 != null) {
        l2 = localLong2.longValue() - l;
      }
      // Any status other than CLOSED, including null, counts down to the close. Only CLOSED counts
      // down to the open.
      if ((localRecord.mktOpenStatus() != Record.MktOpenStatus.CLOSED) && (l1 >= 0L))
      {
        final long tillClose = l1;
        getMktOpenStateView2(PricePanelViewModel4.this).post(new Runnable()
        {
          public void run()
          {
            tickTillClose(tillClose);
          }
        });
      }
      else if ((localRecord.mktOpenStatus() == Record.MktOpenStatus.CLOSED) && (l2 >= 0L))
      {
        final long tillOpen = l2;
        getMktOpenStateView2(PricePanelViewModel4.this).post(new Runnable()
        {
          public void run()
          {
            tickTillOpen(tillOpen);
          }
        });
      }
      // Cancels only when both times are missing or past. cancelCountdown clears refreshTimer, so
      // updateMarketOpenStatus creates a new one for the next record with times.
      if ((l1 < 0L) && (l2 < 0L)) {
        getMktOpenStateView2(PricePanelViewModel4.this).post(new Runnable()
        {
          public void run()
          {
            cancelCountdown();
          }
        });
      }
    }
    
    public final void tickTillClose(long paramAnonymousLong)
    {
      getMktOpenStateView2(PricePanelViewModel4.this).setText(AndroidResources.getFormattedString(R.string.TILL_CLOSE, new Object[] {
        TimeUtil.hoursOf(paramAnonymousLong) + AndroidResources.getString(R.string.H) + " " + 
        TimeUtil.minutesOf(paramAnonymousLong) + AndroidResources.getString(R.string.M) }));
    }
    
    public final void tickTillOpen(long paramAnonymousLong)
    {
      getMktOpenStateView2(PricePanelViewModel4.this).setText(AndroidResources.getFormattedString(R.string.TILL_OPEN, new Object[] {
        TimeUtil.hoursOf(paramAnonymousLong) + AndroidResources.getString(R.string.H) + " " + 
        TimeUtil.minutesOf(paramAnonymousLong) + AndroidResources.getString(R.string.M) }));
    }
    
    public final void cancelCountdown()
    {
      if (getRefreshTimer(PricePanelViewModel4.this) != null) {
        getRefreshTimer(PricePanelViewModel4.this).cancel();
        refreshTimer = null;
      }
    }
  };
  
  public void setOvernightEnabled(boolean paramBoolean)
  {
    overnightEnabled = paramBoolean;
    updateOvernightColor();
  }
  
  @Override
  public String getLogTag()
  {
    return "PricePanelViewModel4";
  }
  
  public void removeAppBarListener()
  {
    if (appBarLayout != null) {
      appBarLayout.removeOnOffsetChangedListener(appBarListener);
    }
  }
  
  @Override
  public void setPlainText(TextView paramTextView, CharSequence paramCharSequence)
  {
    super.setPlainText(paramTextView, paramCharSequence);
    // Empty text hides the view entirely (GONE).
    BaseUIUtil.setVisibleOrGone(paramTextView, CoreUtils.isNotEmpty(paramCharSequence));
  }
  
  public void addAppBarListener()
  {
    PersistentSettingsApi localPersistentSettingsApi = UserPersistentStorage.getInstance();
    if (localPersistentSettingsApi != null)
    {
      boolean bool = localPersistentSettingsApi.isCdMktDataPanelExpanded();
      
      mktDataExpandIcon.setActivated(bool);
      // Rotation is 0 when expanded, the same mapping setMarketDataExpanded below uses.
      mktDataExpandIcon.setRotation(mktDataExpandIcon.isActivated() ? 0.0F : 180.0F);
      BaseUIUtil.setVisibleOrGone(mktDataHolder, bool);
    }
    if (appBarLayout != null) {
      appBarLayout.addOnOffsetChangedListener(appBarListener);
    }
  }
  
  public void onResumed() {}
  
  public void saveState(Bundle paramBundle)
  {
    if (pricesLayout != null) {
      paramBundle.putInt("PricePanelViewModel4.priceInHeaderVisibility", pricesLayout.getVisibility());
    }
    if (companyNameHeader != null) {
      paramBundle.putInt("PricePanelViewModel4.companyInHeaderVisibility", companyNameHeader.getVisibility());
    }
    appBarListener.saveState(paramBundle);
  }
  
  @Override
  public void setDisplayText(TextView paramTextView, CharSequence paramCharSequence)
  {
    super.setDisplayText(paramTextView, paramCharSequence);
    
    BaseUIUtil.setVisibleOrGone(paramTextView, CoreUtils.isNotEmpty(paramCharSequence));
  }
  
  @Override
  public void applyStateText(final Record paramRecord, final int paramInt)
  {
    // With no last price, the mid price is used and marked with a superscript "Mid".
    String str = paramRecord.lastPrice();
    boolean bool = false;
    if (CoreUtils.isEmpty(str))
    {
      bool = true;
      str = paramRecord.midPrice();
    }
    final boolean bool1 = bool;
    Iterable localIterable1 = getValueViews();
    Iterable localIterable2 = getCurrencyViews();
    // The price views are shown if either a price string or a priceValue exists. Otherwise the
    // price and currency views are hidden.
    if ((CoreUtils.isNotEmpty(str)) || (paramRecord.priceValue() != null))
    {
      final CharSequence localCharSequence = formatTextFor(paramInt, str);
      localIterable1.forEach(new Consumer<TextView>()
      {
        public void accept(TextView paramAnonymousTextView)
        {
          PricePanelViewModel4.this.bindPriceText(localCharSequence, paramRecord, bool1, paramAnonymousTextView);
        }
      });
      localIterable2.forEach(new Consumer<TextView>()
      {
        public void accept(TextView paramAnonymousTextView)
        {
          PricePanelViewModel4.bindRecordText(paramRecord, paramAnonymousTextView);
        }
      });
      localIterable1.forEach(new Consumer<TextView>()
      {
        public void accept(TextView paramAnonymousTextView)
        {
          PricePanelViewModel4.showPriceView(paramAnonymousTextView);
        }
      });
      localIterable2.forEach(new Consumer<TextView>()
      {
        public void accept(TextView paramAnonymousTextView)
        {
          PricePanelViewModel4.showLabelView(paramAnonymousTextView);
        }
      });
    }
    else
    {
      localIterable1.forEach(new Consumer<TextView>()
      {
        public void accept(TextView paramAnonymousTextView)
        {
          PricePanelViewModel4.hidePriceView(paramAnonymousTextView);
        }
      });
      localIterable2.forEach(new Consumer<TextView>()
      {
        public void accept(TextView paramAnonymousTextView)
        {
          PricePanelViewModel4.hideLabelView(paramAnonymousTextView);
        }
      });
    }
  }
  
  public final void setBidAskVisibility(int paramInt)
  {
    // The first view in the group stands in for the whole group. Views are touched only when its
    // visibility differs from the target.
    if (bidPriceBody.getVisibility() != paramInt) {
      for (View localView : bidAskViews) {
        localView.setVisibility(paramInt);
      }
    }
  }
  
  @Override
  public void bindRecord(Record paramRecord, int paramInt)
  {
    currentRecord = paramRecord;
    super.bindRecord(paramRecord, paramInt);
    
    quoteInfoHelper.refresh(paramRecord);
    updateHeaderTexts();
    updateMarketOpenStatus();
    updateHighLowBand();
    updateBondReportLink();
    updateFundFields();
    updateSnapshotIcons(paramRecord);
  }
  
  public final void updateBondReportLink()
  {
    if (currentRecord.bondReportUrl() != null)
    {
      // Only links that start with "http" are shown. Anything else is logged and hidden, so
      // onBondReportClick never opens it.
      if (currentRecord.bondReportUrl().startsWith("http")) {
        bondReport.setVisibility(0);
      } else {
        getLogger().err(".setBondReport bond report link is invalid");
        bondReport.setVisibility(8);
      }
    }
    else {
      bondReport.setVisibility(8);
    }
  }
  
  @Override
  public void bindTexts(Record paramRecord, int paramInt)
  {
    super.bindTexts(paramRecord, paramInt);
    
    bindBidAsk(paramRecord);
  }
  
  public final void updateFundFields()
  {
    if (SecType.isFund(SecType.fromCode(currentRecord.secType())))
    {
      fundLabels.setVisibility(0);
      fundValues.setVisibility(0);
      fundDesc.setVisibility(0);
      String str1 = currentRecord.high52Week();
      high52.setText(CoreUtils.isEmpty(str1) ? "-" : str1);
      String str2 = currentRecord.low52Week();
      low52.setText(CoreUtils.isEmpty(str2) ? "-" : str2);
      String str3 = currentRecord.netExpenseRatio();
      netExp.setText(CoreUtils.isEmpty(str3) ? "-" : str3);
      fundDesc.setText(currentRecord.fundDescription());
    }
    else
    {
      fundLabels.setVisibility(8);
      fundValues.setVisibility(8);
      fundDesc.setVisibility(8);
    }
  }
  
  public final void updateHighLowBand()
  {
    SecType localSecType = SecType.fromCode(currentRecord.secType());
    // The range band is hidden for yield symbols, crypto, funds, and records that already carry
    // range markers.
    if ((ContractDetailsState.isEligibleSymbol(currentRecord.secTypeCode())) || 
      (SecType.isCrypto(localSecType)) || (SecType.isFund(localSecType)) || 
      (!currentRecord.rangeMarkers().isEmpty()))
    {
      highLowBand.setVisibility(8);
    }
    else
    {
      String str1 = currentRecord.highPrice();
      String str2 = currentRecord.lowPrice();
      String str3 = currentRecord.lastPrice();
      if ((CoreUtils.isNotEmpty(str1)) && (CoreUtils.isNotEmpty(str2)) && (CoreUtils.isNotEmpty(str3)))
      {
        highLowBand.setVisibility(0);
        String str4 = currentRecord.openPrice();
        
        double d1 = parsePrice(str4);
        double d2 = parsePrice(str3);
        double d3 = parsePrice(str2);
        double d4 = parsePrice(str1);
        
        CharSequence localCharSequence1 = BaseUIUtil.formatSpanned(str2, currentRecord.getPrecision());
        CharSequence localCharSequence2 = BaseUIUtil.formatSpanned(str1, currentRecord.getPrecision());
        CharSequence localCharSequence3 = formatImpactText(R.string.IMPACT_LAST_0, str3, currentRecord.getPrecision());
        CharSequence localCharSequence4 = formatImpactText(R.string.IMPACT_OPEN_0, str4, currentRecord.getPrecision());
        
        // The last price is passed as two band values, and the open price as the marker value.
        // Missing values arrive here as Double.MAX_VALUE.
        highLowBand.setBandValues(d3, localCharSequence1, d4, localCharSequence2, d1, d2, d2, localCharSequence3, d1, localCharSequence4, false, AndroidResources.getString(R.string.TODAYS_RANGE));
      }
      else
      {
        highLowBand.setVisibility(8);
      }
    }
  }
  
  /**
   * Fills the formatted value into the resource string, then puts the span-styled value back in
   * place. A plain getFormattedString would drop its spans.
   */
  public final CharSequence formatImpactText(int paramInt1, CharSequence paramCharSequence, int paramInt2)
  {
    CharSequence localCharSequence = BaseUIUtil.formatSpanned(paramCharSequence, paramInt2);
    String str = AndroidResources.getFormattedString(paramInt1, new Object[] { localCharSequence });
    if ((localCharSequence instanceof SpannableString))
    {
      SpannableStringBuilder localSpannableStringBuilder = new SpannableStringBuilder(str);
      
      // Assumes the value's text appears in the formatted string. If it does not, indexOf returns
      // -1 and replace is handed a bad range.
      int i = str.indexOf(localCharSequence.toString());
      localSpannableStringBuilder.replace(i, i + localCharSequence.length(), localCharSequence);
      
      return localSpannableStringBuilder;
    }
    return str;
  }
  
  public void setExpandListener(HighlightController paramHighlightController)
  {
    expandListener = paramHighlightController;
  }
  
  public final void updateMarketOpenStatus()
  {
    SecType localSecType = SecType.fromCode(currentRecord.secType());
    if ((ContractDetailsState.isEligibleSymbol(currentRecord.secTypeCode())) || 
      (SecType.isCrypto(localSecType)) || (SecType.isFund(localSecType)))
    {
      mktOpenStateLabel.setVisibility(8);
      mktOpenStateLabel2.setVisibility(8);
    }
    else
    {
      Record.MktOpenStatus localMktOpenStatus = currentRecord.mktOpenStatus();
      if (localMktOpenStatus != null)
      {
        mktOpenStateLabel.setVisibility(0);
        mktOpenStateLabel.setText(localMktOpenStatus.displayName());
        updateOvernightColor();
      }
      else
      {
        mktOpenStateLabel.setVisibility(8);
      }
      if ((currentRecord.mktCloseTime() != null) || (currentRecord.mktOpenTime() != null))
      {
        mktOpenStateLabel2.setVisibility(0);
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
        mktOpenStateLabel2.setVisibility(8);
      }
    }
  }
  
  public final void updateSnapshotIcons(Record paramRecord)
  {
    if ((Control.getInstance().getCacheManager().snapshotsEnabled()) && 
      (CoreUtils.isNotEmpty(paramRecord.snapshotInfo())))
    {
      String str = paramRecord.marketDataAvailability();
      // Professional data gets a refresh icon. Paper data that is not indicative gets a details
      // icon instead. All other cases hide both icons.
      if (ContractKey.isProfessional(str))
      {
        snapshotSeparator.setVisibility(0);
        snapshotRefreshIcon.setVisibility(0);
        snapshotDetailsIcon.setVisibility(8);
      }
      else if ((!ContractKey.isIndicative(str)) && (ContractKey.isPaper(str)))
      {
        snapshotSeparator.setVisibility(0);
        snapshotRefreshIcon.setVisibility(8);
        snapshotDetailsIcon.setVisibility(0);
      }
      else
      {
        snapshotSeparator.setVisibility(8);
        snapshotRefreshIcon.setVisibility(8);
        snapshotDetailsIcon.setVisibility(8);
      }
    }
    else
    {
      snapshotSeparator.setVisibility(8);
      snapshotRefreshIcon.setVisibility(8);
      snapshotDetailsIcon.setVisibility(8);
    }
  }
  
  public void setupPrivacyToggle()
  {
    if (privacyToggle != null)
    {
      privacyToggle.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View paramAnonymousView)
        {
          PricePanelViewModel4.this.onPrivacyToggleClick(privacyToggle, paramAnonymousView);
        }
      });
      updatePrivacyToggle();
    }
  }
  
  public final void updateOvernightColor()
  {
    // The overnight label is clickable and accent-coloured only when the feature is on. In every
    // other case the click listener is removed.
    if ((currentRecord.mktOpenStatus() == Record.MktOpenStatus.OVERNIGHT) && (overnightEnabled))
    {
      mktOpenStateLabel.setTextColor(BaseUIUtil.getThemeColor(mktOpenStateLabel.getContext(), R.attr.colorAccent));
      mktOpenStateLabel.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View paramAnonymousView)
        {
          PricePanelViewModel4.this.onOvernightClick(paramAnonymousView);
        }
      });
    }
    else
    {
      mktOpenStateLabel.setTextColor(BaseUIUtil.getThemeColor(mktOpenStateLabel.getContext(), R.attr.fg_primary));
      mktOpenStateLabel.setOnClickListener(null);
    }
  }
  
  public void updatePrivacyToggle()
  {
    if (privacyToggle != null) {
      if (AppConfig.instance.shouldEnforcePrivacyMode())
      {
        privacyToggle.setChecked(isPrivacyMode());
        privacyToggle.setVisibility(0);
      }
      else
      {
        privacyToggle.setVisibility(8);
      }
    }
  }
  
  public void collapseMarketData()
  {
    setMarketDataExpanded(false);
  }
  
  public final void setMarketDataExpanded(boolean paramBoolean)
  {
    mktDataExpandIcon.setActivated(paramBoolean);
    mktDataExpandIcon.setRotation(paramBoolean ? 0.0F : 180.0F);
    if (expandListener != null) {
      expandListener.refreshHighlight(mktExpandHighlighter);
    }
    if (coordinatorLayout != null) {
      // Animates the layout change from the visibility toggle below, so the transition must begin
      // before the toggle.
      TransitionManager.beginDelayedTransition((ViewGroup)coordinatorLayout, new ChangeBounds());
    }
    BaseUIUtil.setVisibleOrGone(mktDataHolder, paramBoolean);
    
    PersistentSettingsApi localPersistentSettingsApi = UserPersistentStorage.getInstance();
    if (localPersistentSettingsApi != null) {
      // The expanded state persists per user, and addAppBarListener reads it back.
      localPersistentSettingsApi.setCdMktDataPanelExpanded(paramBoolean);
    }
  }
  
  public View getExtraHeaderView()
  {
    return null;
  }
  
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
  
  public CharSequence getCompanyDescription(Context paramContext)
  {
    return descriptionSuppressed ? null : BaseUIUtil.getTotalLabel(paramContext, currentRecord);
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
  
  public final void bindPriceText(CharSequence paramCharSequence, Record paramRecord, boolean paramBoolean, TextView paramTextView)
  {
    CharSequence localCharSequence1 = BaseUIUtil.formatSpanned(paramCharSequence, paramRecord.getPrecision());
    if (paramBoolean)
    {
      // "Mid" is a fixed literal rather than a resource. It is drawn as a half-size superscript
      // after the price.
      CharSequence localCharSequence2 = TextUtils.concat(new CharSequence[] { localCharSequence1, "Mid" });
      SpannableStringBuilder localSpannableStringBuilder = new SpannableStringBuilder(localCharSequence2);
      localSpannableStringBuilder.setSpan(new SuperscriptSpan(), localCharSequence1.length(), localCharSequence2.length(), 33);
      localSpannableStringBuilder.setSpan(new RelativeSizeSpan(0.5F), localCharSequence1.length(), localCharSequence2.length(), 33);
      setTextIfChanged(paramTextView, localSpannableStringBuilder, true);
    }
    else
    {
      setTextIfChanged(paramTextView, localCharSequence1, true);
    }
  }
  
  public final void onPrivacyToggleClick(CheckableImageView paramCheckableImageView, View paramView)
  {
    // Toggles from the activity's current privacy state, not from the checkbox, then broadcasts so
    // other privacy-aware text views refresh.
    boolean bool = !isPrivacyMode();
    
    privacyToggle.setChecked(bool);
    setPrivacyMode(bool);
    PrivacyModeTextView.sendBroadcast(paramCheckableImageView.getContext());
  }
  
  private void onExpandClick(View paramView)
  {
    setMarketDataExpanded(!mktDataExpandIcon.isActivated());
  }
  
  public final void onOvernightClick(View paramView)
  {
    navigationCallback.onOvernightStatusClick();
  }
  
  public final void onSnapshotClick(FragmentActivity paramFragmentActivity, View paramView)
  {
    SharedBaseFragment localSharedBaseFragment = fragment;
    // Opens the dialog only while the fragment still has a usable activity. The activity passed in
    // was captured at construction.
    if ((localSharedBaseFragment != null ? localSharedBaseFragment.getActivityIfSafe() : null) != null) {
      SnapshotDialog.show(paramFragmentActivity, currentRecord);
    }
  }
  
  private void onBondReportClick(View paramView)
  {
    BaseUIUtil.openUrl(paramView.getContext(), currentRecord.bondReportUrl());
  }
  
  public View getNotificationButton()
  {
    return notificationButton;
  }
  
  /**
   * Breaks the links back to the fragment and views when the screen goes away. Cancelling the
   * timer stops the background thread from keeping this object alive.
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
    snapshotRefreshIcon.setOnClickListener(null);
    snapshotDetailsIcon.setOnClickListener(null);
  }
  
  public static void bindRecordText(Record paramRecord, TextView paramTextView)
  {
    paramTextView.setText(paramRecord.currency());
  }
  
  public static void showPriceView(TextView paramTextView)
  {
    paramTextView.setVisibility(0);
  }
  
  public static void hidePriceView(TextView paramTextView)
  {
    paramTextView.setVisibility(8);
  }
  
  public static void showLabelView(TextView paramTextView)
  {
    paramTextView.setVisibility(0);
  }
  
  public static void hideLabelView(TextView paramTextView)
  {
    paramTextView.setVisibility(8);
  }
  
  public class AppbarOffsetChangeListener
    implements AppBarLayout.OnOffsetChangedListener
  {
    public float visibilityRatio = 1.0F;
    public boolean allowForwardAnimation = true;
    public int lastOffset = 0;
    public Rect visibleRect = new Rect();
    
    public AppbarOffsetChangeListener(Bundle paramBundle)
    {
      if (paramBundle != null)
      {
        visibilityRatio = paramBundle.getFloat("AppbarOffsetChangeListener.visibilityRatio", 1.0F);
        allowForwardAnimation = paramBundle.getBoolean("AppbarOffsetChangeListener.allowForwardAnimation", true);
        
        Rect localObject = (Rect)paramBundle.getParcelable("AppbarOffsetChangeListener.visibleRect");
        
        visibleRect = localObject == null ? new Rect() : localObject;
      }
    }
    
    /**
     * Compares how much of the big price row is still on screen with the last reading, and says
     * which way to animate. Returns true to fade the small header price in, false to fade it back
     * out, and null for no change. Example: top 30, bottom 100 gives a ratio of 0.7; if the last
     * ratio was 1.0, the row is shrinking but still over half visible, so the result is null.
     */
    public final Boolean computeVisibilityChange(Rect paramRect)
    {
      int bottom = paramRect.bottom;
      // A zero bottom means the big row has no visible height at all, so the header price is shown
      // without any ratio check. This also keeps the division below from dividing by zero.
      if (bottom == 0) {
        return Boolean.valueOf(true);
      }
      int top = paramRect.top;
      float f1 = 0.0F;
      // A negative top leaves the ratio at 0, so that case counts as fully scrolled away.
      if (top >= 0) {
        f1 = (float)(bottom - top) / bottom;
      }
      float f2 = f1 - visibilityRatio;
      Boolean localBoolean = null;
      // Fire only on a crossing of the 0.5 mark, in the direction that allowForwardAnimation still
      // permits. This stops small scroll jitter from restarting the fade on every offset tick.
      if ((f1 < 0.5F) && (f2 < 0.0F) && (allowForwardAnimation)) {
        localBoolean = Boolean.valueOf(true);
      } else if ((f1 > 0.5F) && (f2 > 0.0F) && (!allowForwardAnimation)) {
        localBoolean = Boolean.valueOf(false);
      }
      // Always store the latest ratio, even when nothing fires, so the next call measures the
      // direction of travel from this point.
      visibilityRatio = f1;
      return localBoolean;
    }
    
    public void saveState(Bundle paramBundle)
    {
      paramBundle.putFloat("AppbarOffsetChangeListener.visibilityRatio", visibilityRatio);
      paramBundle.putBoolean("AppbarOffsetChangeListener.allowForwardAnimation", allowForwardAnimation);
      paramBundle.putParcelable("AppbarOffsetChangeListener.visibleRect", visibleRect);
    }
    
    public final void animateVisibility(final boolean paramBoolean)
    {
      // Flip the allowed direction so the next change must go the other way. Showing the header
      // price allows only a hide next, and hiding allows only a show.
      allowForwardAnimation = (!paramBoolean);
      if (getPricesLayout(PricePanelViewModel4.this) != null)
      {
        // Reset the start alpha before animating, so an interrupted previous fade does not leave a
        // partial value behind.
        getPricesLayout(PricePanelViewModel4.this).setAlpha(paramBoolean ? 0.0F : 1.0F);
        getPricesLayout(PricePanelViewModel4.this).animate().alpha(paramBoolean ? 1.0F : 0.0F).setDuration(350L).setListener(new AnimatorListenerAdapter()
        {
          @Override
          public void onAnimationStart(Animator paramAnonymousAnimator)
          {
            // Make the view visible at the start so the fade-in can actually be seen. At the end
            // it becomes INVISIBLE rather than GONE, so the header layout keeps its size.
            getPricesLayout(PricePanelViewModel4.this).setVisibility(0);
          }
          
          @Override
          public void onAnimationEnd(Animator paramAnonymousAnimator)
          {
            int i = paramBoolean ? 0 : 4;
            
            getPricesLayout(PricePanelViewModel4.this).setVisibility(i);
          }
        });
      }
      if (getCompanyNameView(PricePanelViewModel4.this) != null)
      {
        // The company name fades the opposite way to the header price, so only one of the two is
        // shown in the collapsed header.
        getCompanyNameView(PricePanelViewModel4.this).setAlpha(paramBoolean ? 1.0F : 0.0F);
        getCompanyNameView(PricePanelViewModel4.this).animate().alpha(paramBoolean ? 0.0F : 1.0F).setDuration(350L).setListener(new AnimatorListenerAdapter()
        {
          @Override
          public void onAnimationStart(Animator paramAnonymousAnimator)
          {
            getCompanyNameView(PricePanelViewModel4.this).setVisibility(0);
          }
          
          @Override
          public void onAnimationEnd(Animator paramAnonymousAnimator)
          {
            int i = paramBoolean ? 4 : 0;
            
            getCompanyNameView(PricePanelViewModel4.this).setVisibility(i);
          }
        });
      }
    }
    
    @Override
    public void onOffsetChanged(AppBarLayout paramAppBarLayout, int paramInt)
    {
      // The app bar reports the same offset repeatedly, so repeated values are skipped before any
      // rect measuring happens.
      if (paramInt == lastOffset) {
        return;
      }
      lastOffset = paramInt;
      // Fills the reused visibleRect in place. That rect is also what saveState writes to the
      // bundle.
      getPricesLayoutBig(PricePanelViewModel4.this).getLocalVisibleRect(visibleRect);
      Boolean localBoolean = computeVisibilityChange(visibleRect);
      if (localBoolean != null) {
        animateVisibility(localBoolean.booleanValue());
      }
    }
  }
  
  public static TextView getCompanyNameView(PricePanelViewModel4 paramPricePanelViewModel4)
  {
    return paramPricePanelViewModel4.companyNameHeader;
  }
  
  public static TextView getMktOpenStateView2(PricePanelViewModel4 paramPricePanelViewModel4)
  {
    return paramPricePanelViewModel4.mktOpenStateLabel2;
  }
  
  public static Timer getRefreshTimer(PricePanelViewModel4 paramPricePanelViewModel4)
  {
    return paramPricePanelViewModel4.refreshTimer;
  }
  
  public static ViewGroup getPricesLayout(PricePanelViewModel4 paramPricePanelViewModel4)
  {
    return paramPricePanelViewModel4.pricesLayout;
  }
  
  public static ViewGroup getPricesLayoutBig(PricePanelViewModel4 paramPricePanelViewModel4)
  {
    return paramPricePanelViewModel4.pricesLayoutBig;
  }
  
  public static Record getRecord(PricePanelViewModel4 paramPricePanelViewModel4)
  {
    return paramPricePanelViewModel4.currentRecord;
  }
}
