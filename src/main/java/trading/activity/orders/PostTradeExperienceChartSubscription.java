/*
 * Chart subscription for the post-trade experience mode. It never saves interval or key choices,
 * since both save hooks are empty. It builds a line-chart time-series key and prefers the "1m"
 * interval.
 */
package trading.activity.orders;

import app.contract2.ContractDescriptor;

import control.Record;

import history.TimeSeriesPan;

import java.util.List;

import app.shared.activity.base.ChartSubscription;
import app.shared.activity.base.StatefulActivityHolder;
import app.shared.chart.ChartHelper;
import app.shared.chart.ChartView;
import app.shared.persistent.AppConfig;
import app.shared.util.BaseUIUtil;

import app.study.ChartType;
import app.study.StudyCapabilities;
import app.study.TimeSeriesKey;

import text.CoreUtils;

import utils.BulletinPredicate;
import utils.MessageUtils;
import utils.StringVector;

public class PostTradeExperienceChartSubscription extends ChartSubscription {
  /**
   * Accepts only the exact string "1m".
   */
  public static BulletinPredicate INTERVAL_FILTER = new BulletinPredicate() {

    public boolean matches(String item) {
      return CoreUtils.stringsEqual("1m", item);
    }

    @Override
    public boolean accept(Object item) {
      return matches((String) item);
    }
  };

  public PostTradeExperienceChartSubscription(StatefulActivityHolder holder) {
    super(holder, true, ChartView.Mode.postTradeExperience);
  }

  @Override
  public void saveTimeSeries(String interval) {
  }

  @Override
  public void saveChartKey(TimeSeriesKey seriesKey) {
  }

  @Override
  public String getLogName() {
    return "PostTradeExperienceChartSubscription";
  }

  @Override
  public TimeSeriesKey buildTimeSeriesKey(Record item, ContractDescriptor cDescriptor) {
    String symbol = item.symbol();
    StudyCapabilities sC = item.studyCapabilities();
    // Orth is on only when both the app config and the symbol's study capabilities enable it.
    boolean orthEnabled = AppConfig.instance.getChartOrth() && sC.isEnabled();
    String defaultKey = sC.defaultKey(symbol);
    StringVector keys = sC.getKeys(symbol);
    List intervals = BaseUIUtil.filterList(keys, INTERVAL_FILTER);
    String defaultInterval;
    // prefer the one-minute interval, else the last available one
    if (!MessageUtils.isEmptyCollection(intervals)) {
      defaultInterval = (String) intervals.get(0);
    } else if (!MessageUtils.isEmptyCollection(keys)) {
      // Example: keys ["1d", "5m"] contain no "1m", so "5m", the last key, is chosen.
      defaultInterval = keys.getItem(keys.size() - 1);
    } else {
      // With no keys at all, "1m" is still requested.
      defaultInterval = "1m";
    }

    // The key is always a line chart with no pan. The remaining optional slots are null.
    return new TimeSeriesKey(cDescriptor, defaultKey, defaultInterval, null, ChartType.LINE, null, null, null, orthEnabled, ChartHelper.isPlatformEnabled(symbol), TimeSeriesPan.NONE);
  }
}
