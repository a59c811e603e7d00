/*
 * Market-data section for options and futures options. It shows ask, bid, today's high and low,
 * volume and IV percentile as text, and today's range on a HighLowTodayBand. Each text field
 * changes only when its value is non-blank, so a missing field keeps its previous text. A missing
 * high or low reaches the band as Double.MAX_VALUE.
 */
package sab.gt.impact.contractdetails3.sections;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import control.Record;

import org.jetbrains.annotations.NonNls;
import org.json.JSONException;

import sab.gt.app.R;
import sab.gt.impact.contractdetails3.components.HighLowTodayBand;

import text.CoreUtils;

import app.compat.AndroidResources;
import app.contract2.SecType;
import app.flags.IntFlags;
import app.flags.MarketDataField;

public class MarketOptDataFragment extends BaseMarketDataFragment {
  private static final String TODAY = AndroidResources.getString(R.string.TODAY);
  /**
   * Market data fields this section requests through mktDataFlags.
   */
  private static final IntFlags MARKET_DATA_SECTION_FLAGS = new IntFlags(
                                                                         MarketDataField.FieldId7,
                                                                         MarketDataField.FieldId6,
                                                                         MarketDataField.FieldId4,
                                                                         MarketDataField.FieldId43,
                                                                         MarketDataField.FieldId9,
                                                                         MarketDataField.FieldId8,
                                                                         MarketDataField.FieldId0,
                                                                         MarketDataField.FieldId98
  );

  @Override public @NonNls String loggerName() {return "MarketOptDataFragment";}

  @Override public int getLayoutResId() { return R.layout.contract_details_3_mkt_data_option; }

  @Override public boolean isSectionHidden() {
    // Hidden for every security type other than options and futures options.
    return secType() != SecType.OPTIONS && secType() != SecType.FUTURES_OPTIONS;
  }

  @Override public IntFlags mktDataFlags() {
    return MARKET_DATA_SECTION_FLAGS;
  }

  private TextView m_low;
  private TextView m_high;
  private TextView m_volumeToday;
  private TextView m_ivPercentile;
  private TextView m_ask;
  private TextView m_bid;
  private HighLowTodayBand m_highLowToday;

  @Override public void onViewCreatedGuarded(@NonNull View view, @Nullable Bundle savedInstanceState)
      throws JSONException {
    super.onViewCreatedGuarded(view, savedInstanceState);
    m_low = (TextView)view.findViewById(R.id.low);
    m_high = (TextView)view.findViewById(R.id.high);
    m_ivPercentile = (TextView)view.findViewById(R.id.iv_percentile_value);
    m_volumeToday = (TextView)view.findViewById(R.id.volume_today_value);
    m_ask = (TextView)view.findViewById(R.id.ask_value);
    m_bid = (TextView)view.findViewById(R.id.bid_value);

    m_highLowToday = (HighLowTodayBand)view.findViewById(R.id.highLow_today);
  }

  /**
   * The views are assigned in onViewCreatedGuarded and used here without null checks, so this must
   * not run before the view exists.
   */
  @Override public void updateUiFromRecordImpl(Record record) {
    String data = record.getAsk();
    if (CoreUtils.isNotBlank(data)) {
      m_ask.setText(data);
    }
    data = record.getBid();
    if (CoreUtils.isNotBlank(data)) {
      m_bid.setText(data);
    }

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
    // Despite its name, currPrice is parsed from the open price. The band gets it both as the
    // current value and paired with the Open label.
    double currPrice = parsePrice(open);
    double lastPriceD;
    lastPriceD = parsePrice(last);
    String lastFormat = null;
    String openFormat = null;
    if (CoreUtils.isNotBlank(last)) {
      lastFormat = AndroidResources.getFormattedString(R.string.IMPACT_LAST_0,
                                                       last);
    }
    if (CoreUtils.isNotBlank(open)) {
      openFormat = AndroidResources.getFormattedString(R.string.IMPACT_OPEN_0,
                                                       open);
    }

    // lastFormat and openFormat are null when their raw strings are blank, so the band gets no
    // label for them.
    m_highLowToday.setValues(low, high, currPrice, lastPriceD, lastPriceD, lastFormat, currPrice, openFormat, false, TODAY);

    data = record.getVolume();
    if (CoreUtils.isNotBlank(data)) {
      m_volumeToday.setText(data);
    }

    // IV percentile text is shown as the record provides it, with no parsing or formatting.
    data = record.getIvPercentile();
    if (CoreUtils.isNotBlank(data)) {
      m_ivPercentile.setText(data);
    }
  }
}
