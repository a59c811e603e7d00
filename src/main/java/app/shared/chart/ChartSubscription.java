/*
 * Declares what a chart subscription exposes: a settable RecordHolder data listener, a stateful
 * activity holder as chart context, and a subscription provider.
 */
package app.shared.chart;

import app.records.RecordHolder;

import app.shared.activity.base.StatefulActivityHolder;

public interface ChartSubscription {

    void setDataListener(RecordHolder dataListener);

    public RecordHolder getDataListener();

    public StatefulActivityHolder getChartContext();

    public app.shared.activity.base.ChartSubscription getSubscriptionProvider();
}
