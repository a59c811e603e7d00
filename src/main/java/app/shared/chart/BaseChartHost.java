/*
 * Hosts a chart adapter inside a view container. attach reads the selected contract from the
 * activity's intent, stores its record, asks the subclass for an adapter through createChartView,
 * and adds the adapter's root view to the container. After the container's first layout, the host
 * subscribes through getBaseActivity and sizes the chart to the container. destroyChart clears the
 * adapter, and later size and record calls then do nothing.
 */
package app.shared.chart;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import app.contract.state.ContractSelectedParcelable;

import control.Record;

import res.ViewIds;

import app.shared.activity.base.ChartSubscription;

import app.contract2.ContractDescription2;

public abstract class BaseChartHost {
    private Record record;
    private View rootView;
    private ChartAdapter chartView;
    private ViewGroup container;

    public ChartAdapter getChartView() {
        return this.chartView;
    }

    public abstract ChartAdapter createChartView(ViewGroup viewGroup);

    public View findView(int id) {
        return this.rootView.findViewById(id);
    }

    public ChartAdapter getChartHolder() {
        return getChartView();
    }

    public abstract ChartSubscription getBaseActivity();

    /**
     * Must run before findView, getRecord or updateChartSize, since it sets rootView, record and
     * container. createChartView is called from here, so any state a subclass reads there must
     * already be set. Returns the contract's quote description to the caller.
     */
    public ContractDescription2 attach(Activity activity, View rootView) {
        this.rootView = rootView;
        ContractSelectedParcelable contractSelected = ContractSelectedParcelable.fromIntentNonNull(activity.getIntent());
        this.record = contractSelected.getRecord();
        this.container = (ViewGroup) findView(ViewIds.chart_container);
        ChartAdapter chartAdapter = createChartView(this.container);
        this.chartView = chartAdapter;
        if (chartAdapter != null) {
            View chartRootView = chartAdapter.getRootView();
            this.container.addView(chartRootView);
            // Subscribe and size the chart once the container has been laid out
            this.container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself first, so this block runs for a single layout
                    // pass. Posting after requestLayout lets the subscribe and size step read the
                    // container's laid-out width and height rather than zero.
                    container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (chartView == null) {
                        return;
                    }
                    container.requestLayout();
                    container.post(new Runnable() {
                        @Override
                        public void run() {
                            getBaseActivity().subscribeToChart();
                            updateChartSize();
                        }
                    });
                }
            });
        }
        return contractSelected.getQuote();
    }

    public void destroyChart() {
        ChartAdapter chartAdapter = this.chartView;
        if (chartAdapter != null) {
            chartAdapter.destroy();
            this.chartView = null;
        }
    }

    public Record getRecord() {
        return this.record;
    }

    public void updateChartSize() {
        // Returns early when no adapter exists or after destroyChart has cleared it.
        if (this.chartView == null) {
            return;
        }
        int width = this.container.getWidth();
        int height = this.container.getHeight();
        this.chartView.setChartSize(width, height);
    }

    /**
     * Only forwards the record to the adapter; the record stored by attach is not replaced.
     */
    public void setRecord(Record record) {
        ChartAdapter chartAdapter = this.chartView;
        if (chartAdapter != null) {
            chartAdapter.onRecordChanged(record);
        }
    }
}
