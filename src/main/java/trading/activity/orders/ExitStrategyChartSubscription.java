package trading.activity.orders;

import app.contract2.ContractDescriptor;

import control.Record;

import history.TimeSeriesPan;

import app.shared.activity.base.ChartSubscription;
import app.shared.activity.base.StatefulActivityHolder;
import app.shared.chart.ChartHelper;
import app.shared.chart.ChartTraderModel;
import app.shared.chart.ChartView;
import app.shared.persistent.AppConfig;

import app.study.ChartType;
import app.study.StudyCapabilities;
import app.study.TimeSeriesKey;

/**
 * Chart subscription controller for {@link ExitStrategyActivity}.
 */

public class ExitStrategyChartSubscription extends ChartSubscription {

    public ExitStrategyChartSubscription(StatefulActivityHolder host) {
        super(host, true, new ChartTraderModel(ChartView.Mode.exitStrategy));
    }

    @Override
    public String getLogName() {
        return "ExitStrategyChartSubscription";
    }

    @Override
    public TimeSeriesKey buildTimeSeriesKey(Record rec, ContractDescriptor descriptor) {
        // The key uses a fixed "2m" series and no pan. Orth is enabled only when both the config
        // flag and the record's studies allow it.
        String conId = rec.getConidText();
        StudyCapabilities study = rec.getStudies();
        boolean enableOrth = AppConfig.instance.getChartOrth() && study.isEnabled();
        String studyName = study.defaultKey(conId);

        // The user's chart type setting, else bars (the charts' own default, ChartSubscription).
        ChartType chartType = ChartType.fromName(AppConfig.instance.getChartType());
        return
                new TimeSeriesKey(descriptor, studyName, "2m", null, chartType != null ? chartType : ChartType.BAR,
                        null, null, null, Boolean.valueOf(enableOrth), ChartHelper.isPlatformEnabled(conId), TimeSeriesPan.NONE);
    }

    @Override
    public void saveChartKey(TimeSeriesKey key) {
        // The exit strategy chart does not save its key.
    }

    @Override
    public void saveTimeSeries(String currentSeries) {
        // The exit strategy chart does not save its time series.
    }
}
