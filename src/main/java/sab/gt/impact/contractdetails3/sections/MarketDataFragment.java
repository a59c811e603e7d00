/*
 * Market-data section for all non-fund contracts. Views are looked up once in
 * onViewCreatedGuarded, and updateUiFromRecordImpl must run after that because it uses them
 * unchecked. Each update fills text fields and three HighLowTodayBand gauges: today's range, the
 * 52-week range and volume. A text field changes only when its new value is non-blank, so the last
 * shown value stays when a field is missing. A missing high or low is passed to the bands as
 * Double.MAX_VALUE.
 */
package sab.gt.impact.contractdetails3.sections;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Group;

import control.AllowedFeatures;
import control.Record;

import org.jetbrains.annotations.NonNls;
import org.json.JSONException;

import sab.gt.app.R;
import sab.gt.impact.contractdetails3.components.HighLowTodayBand;
import sab.gt.impact.dividends.DividendsActivity;
import app.shared.util.BaseUIUtil;

import text.CoreUtils;

import utils.NumberUtils;

import app.contract.state.ContractSelectedParcelable;
import app.contract2.SecType;

import app.flags.IntFlags;
import app.flags.MarketDataField;

import app.compat.AndroidResources;

public class MarketDataFragment extends BaseMarketDataFragment {
  private static final String TODAY = AndroidResources.getString(R.string.TODAY);
  private static final String WEEKS_52 = AndroidResources.getString(R.string.IMPACT_WEEKS_52);

  /**
   * Market data fields this section requests through mktDataFlags.
   */
  private static final IntFlags MARKET_DATA_SECTION_FLAGS = new IntFlags(
                                                                         MarketDataField.FieldId43,
                                                                         MarketDataField.FieldId8,
                                                                         MarketDataField.FieldId9,
                                                                         MarketDataField.FieldId0, MarketDataField.FieldId456,
                                                                         MarketDataField.FieldId41, MarketDataField.FieldId42,
                                                                         MarketDataField.FieldId7,
                                                                         MarketDataField.FieldId30,
                                                                         MarketDataField.FieldId37,
                                                                         MarketDataField.FieldId32,
                                                                         MarketDataField.FieldId39, MarketDataField.FieldId88,
                                                                         MarketDataField.FieldId38,
                                                                         MarketDataField.FieldId35,
                                                                         MarketDataField.FieldId34
  );

  @Override public @NonNls String loggerName() {return "MarketDataFragment";}

  @Override public int getLayoutResId() { return R.layout.contract_details_3_mkt_data; }

  @Override public boolean isSectionHidden() {
    // Market data section is not shown for funds
    return secType() == SecType.FUND;
  }

  @Override public IntFlags mktDataFlags() {
    return MARKET_DATA_SECTION_FLAGS;
  }

  private TextView m_low;
  private TextView m_low52;
  private TextView m_high;
  private TextView m_high52;
  private TextView m_max;
  private TextView m_marketCapValue;
  private TextView m_histVolat;
  private TextView m_eps;
  private TextView m_iv;
  private TextView m_pe;
  private TextView m_divYield;
  private View m_dividendHistoryButton;
  private Group    m_dividendHistoryGroup;
  private Group    m_dividendGroup;
  private HighLowTodayBand m_highLowToday;
  private HighLowTodayBand m_highLow52weeks;
  private HighLowTodayBand m_volume;

  @Override public void onViewCreatedGuarded(@NonNull View view, @Nullable Bundle savedInstanceState)
      throws JSONException {
    super.onViewCreatedGuarded(view, savedInstanceState);
    m_low = (TextView)view.findViewById(R.id.low);
    m_high = (TextView)view.findViewById(R.id.high);
    m_low52 = (TextView)view.findViewById(R.id.low2);
    m_high52 = (TextView)view.findViewById(R.id.high2);
    m_max = (TextView)view.findViewById(R.id.max);
    m_marketCapValue = (TextView)view.findViewById(R.id.marketCap_value);
    m_histVolat = (TextView)view.findViewById(R.id.histVolat);
    m_eps = (TextView)view.findViewById(R.id.eps);
    m_iv = (TextView)view.findViewById(R.id.iv);
    m_pe = (TextView)view.findViewById(R.id.pe);

    m_dividendGroup = (Group)view.findViewById(R.id.dividend_group);
    m_divYield = (TextView)view.findViewById(R.id.div_yield);
    m_dividendHistoryGroup = (Group)view.findViewById(R.id.dividend_history_group);
    m_dividendHistoryButton = view.findViewById(R.id.dividend_history);
    // Copies the conidExchange string and the contract parcel from the fragment arguments into the
    // DividendsActivity intent under the same keys. requireArguments throws if the fragment has no
    // arguments, and nothing starts when the fragment is detached from its activity.
    m_dividendHistoryButton.setOnClickListener(view1 -> {
      Bundle args = requireArguments();
      final String conidExchange = args
          .getString("sab.gt.activity.conidExchange");
      final ContractSelectedParcelable contract = args
          .getParcelable("sab.gt.contractdetails.data");
      // open activity

      final Intent intent = new Intent(view.getContext(), DividendsActivity.class)
          .putExtra("sab.gt.activity.conidExchange", conidExchange)
          .putExtra("sab.gt.contractdetails.data", contract);
      final Activity activity = getActivity();
      if (activity != null) {
        activity.startActivity(intent);
      }
    });

    m_highLowToday = (HighLowTodayBand)view.findViewById(R.id.highLow_today);
    m_highLow52weeks = (HighLowTodayBand)view.findViewById(R.id.highLow_52weeks);
    m_volume = (HighLowTodayBand)view.findViewById(R.id.volume);
  }

  @Override public void updateUiFromRecordImpl(Record record) {
    String data;

    data = record.getMarketCap();
    if (CoreUtils.isNotBlank(data)) {
      m_marketCapValue.setText(data);
    }
    data = record.getHistoricalVolatility();
    if (CoreUtils.isNotBlank(data)) {
      m_histVolat.setText(data);
    }
    // Double.MAX_VALUE stands in for a blank high here and for a blank low below, and the same
    // marker fills the unused slots in the other setValues calls.
    final double high;
    data = record.getHigh();
    if (CoreUtils.isNotBlank(data)) {
      m_high.setText(data);
      high = parsePrice(data);
    } else {
      high = Double.MAX_VALUE;
    }

    final double low;
    data = record.getLow();
    if (CoreUtils.isNotBlank(data)) {
      m_low.setText(data);
      low = parsePrice(data);
    } else {
      low = Double.MAX_VALUE;
    }

    String open;
    open = record.getOpen();
    String last;
    last = record.getLastPrice();

    double openD;
    openD = parsePrice(open);
    double lastD;
    lastD = parsePrice(last);
    // The labels stay null when the raw strings are blank, so the band gets no Last or Open text
    // for them.
    String lastFmt = null;
    String openFmt = null;
    if (CoreUtils.isNotBlank(last)) {
      lastFmt = AndroidResources.getFormattedString(R.string.IMPACT_LAST_0,
                                                    last);
    }
    if (CoreUtils.isNotBlank(open)) {
      openFmt = AndroidResources.getFormattedString(R.string.IMPACT_OPEN_0,
                                                    open);
    }
    // open is passed both as a plain value and together with its label, and last is passed twice
    // and then with its label.
    m_highLowToday.setValues(low, high, openD, lastD, lastD, lastFmt, openD, openFmt, false,
                                    TODAY);

    final double high52;
    final double low52;
    final double currPrice;
    currPrice = parsePrice(record.getCurrentPrice());
    data = record.getHigh52Weeks();
    if (CoreUtils.isNotBlank(data)) {
      m_high52.setText(data);
      high52 = parsePrice(data);
    } else {
      high52 = Double.MAX_VALUE;
    }

    data = record.getLow52Weeks();
    if (CoreUtils.isNotBlank(data)) {
      m_low52.setText(data);
      low52 = parsePrice(data);
    } else {
      low52 = Double.MAX_VALUE;
    }

    // The 52-week band gets today's high and the last price along with the current price. The slot
    // that takes open in the today band gets MAX_VALUE with no label here.
    m_highLow52weeks.setValues(low52, high52, currPrice, high, lastD, null, Double.MAX_VALUE, null, false, WEEKS_52);

    // The empty string stays as the volume band title when the record has no volume.
    String volumeFmt = "";
    String maxFmt = null;
    Double volume = null;
    final String volumeStr = record.getVolume();
    if (CoreUtils.isNotBlank(volumeStr)) {
      volumeFmt = AndroidResources.getFormattedString(R.string.IMPACT_VOLUME_0, volumeStr);
      volume = NumberUtils.parseAmount(volumeStr);
    }
    Double maxVolume = null;

    data = record.getAverageVolume();
    if (CoreUtils.isNotBlank(data)) {
      Double volumePrev = NumberUtils.parseAmount(data);

      if (volumePrev != null) {
        // The scale top is twice the average volume. With an average of 1,000,000 the top is
        // 2,000,000: a volume of 500,000 uses 2,000,000 as range and its compact form as the max
        // label, while a volume of 3,000,000 is not below the top, so it becomes the range and the
        // raw volume string the label.
        maxVolume = 2 * volumePrev;
      }
    }

    // If either volume or average volume is missing or unparsable, the max label and the volume
    // band keep their previous values.
    if (volume != null && maxVolume != null) {
      double maxRange = volume;
      maxFmt = volumeStr;
      if (volume < maxVolume) {
        maxRange = maxVolume;
        maxFmt = NumberUtils.formatCompact(maxVolume, null);
      }

      m_max.setText(maxFmt);
      m_volume.setValues(0.0, maxRange, 0.0, volume,
                           Double.MAX_VALUE, null, Double.MAX_VALUE, null, true, volumeFmt);
    }
    data = record.getEps();
    if (CoreUtils.isNotBlank(data)) {
      m_eps.setText(data);
    }

    data = record.getImpliedVolatility();
    if (CoreUtils.isNotBlank(data)) {
      m_iv.setText(data);
    }

    data = record.getPeRatio();
    if (CoreUtils.isNotBlank(data)) {
      m_pe.setText(data);
    }

    data = record.getDividendYield();
    // Despite its name, dataDate holds the dividend amount; the row reads as amount / yield.
    String dataDate = record.getDividendAmount();
    // The dividend row needs a stock and both values non-blank. Its history button also needs the
    // dividend-history feature to be enabled.
    if (SecType.isStock(secType()) &&
        CoreUtils.isNotBlank(data) && CoreUtils.isNotBlank(dataDate)) {
      m_divYield.setText(dataDate + " / " + data);
      m_dividendGroup.setVisibility(View.VISIBLE);
      BaseUIUtil.setVisibleOrGone(m_dividendHistoryGroup,
                                  AllowedFeatures.isDividendHistoryEnabled());
    } else {
      // Both groups are hidden explicitly so a row shown by an earlier update disappears when the
      // data or security type no longer qualify.
      m_dividendHistoryGroup.setVisibility(View.GONE);
      m_dividendGroup.setVisibility(View.GONE);
    }
  }
}
