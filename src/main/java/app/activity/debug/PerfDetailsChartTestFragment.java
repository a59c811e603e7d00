/*
 * Debug screen that asks for a price series for the entered conidex and draws it in a
 * PerformanceChartView. A button click reads the text field, shows a loading label and calls
 * loadChart on the subscription. The subscription sends the request through Control and keeps
 * either an error label or the returned points. It pushes that state to the fragment when a
 * response arrives while a fragment is bound, and again on every fragment binding, so a recreated
 * view shows the latest result.
 */
package app.activity.debug;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import text.CoreUtils;

import java.util.List;

import app.activity.base.ActivityHost;
import app.activity.base.BaseFragment;
import sab.gt.app.R;
import app.shared.activity.base.ActivityStateHost;
import app.shared.activity.base.BaseSubscription;
import sab.gt.shared.chart.profit.PerformanceChartView;

import app.compat.AndroidResources;
import app.geometry.ZeroCrossingSplitter;
import chart2.ChartPoint;
import chart2.ExchangeListener;
import chart2.OptionRequest;
import control.Control;
import utils.MessageUtils;

public class PerfDetailsChartTestFragment extends BaseFragment<PerfDetailsChartTestFragment.PerfDetailsChartSubscription>
{
  private PerformanceChartView m_performanceDetailsChart;

  @Override public void onCreateGuarded (Bundle savedInstanceState)
  {

  }

  @Override public PerfDetailsChartSubscription createSubscription (BaseSubscription.SubscriptionKey key, Object... args) {
    return new PerfDetailsChartSubscription(key);
  }

  @Override public View onCreateViewGuarded (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


    View layout = inflater.inflate(R.layout.performance_details_chart_test, container, false);

    m_performanceDetailsChart = layout.findViewById(R.id.performance_chart);

    layout.findViewById(R.id.request_chart).setOnClickListener(v -> requestChart());

    return layout;
  }

  @Override public void onResumeGuarded () {
    super.onResumeGuarded();
    // requestChart uses getSubscription(), so the subscription is created here on each resume,
    // before the button is normally pressed.
    getOrCreateSubscription();
  }

  private void requestChart () {
    String conidex = ((EditText)rootView().findViewById(R.id.conidex)).getText().toString().trim();

    // Input is trimmed first, so blank or whitespace-only text sends nothing and leaves the
    // current label or chart in place.
    if (CoreUtils.isNotEmpty(conidex)) {
      m_performanceDetailsChart.setLabel(AndroidResources.getString(R.string.LOADING));
      getSubscription().loadChart(conidex);
    }
  }

  private void setChartData (String label, List<ChartPoint> chartPoints) {
    // A non-empty label wins over any points. loadChart sets LOADING and clears the data,
    // onExchanges clears the label, and onError leaves the data null. When both are null nothing
    // changes.
    if (CoreUtils.isNotEmpty(label)) {
      m_performanceDetailsChart.setLabel(label);
    } else if (chartPoints != null) {
      m_performanceDetailsChart.setChartData(new ZeroCrossingSplitter(chartPoints));
    }
  }

  @Override public String toString () {
    return "PDChart";
  }

  public static class PerfDetailsChartSubscription extends ActivityStateHost
  {
    public String label;
    public List chartData;

    public PerfDetailsChartSubscription (BaseSubscription.SubscriptionKey key) {
      super(key);
    }

    @Override public void onSubscribe () {

    }

    public void loadChart (String conidex) {
      // Clearing the points before sending means a fragment that binds while the request is
      // pending sees only the loading label, not the previous chart.
      chartData = null;
      label = AndroidResources.getString(R.string.LOADING);
      OptionRequest request = OptionRequest.createPriceRequest(conidex, 1);
      Control.getInstance().sendAccountWatch(request, new ExchangeListener()
      {
        @Override
        public void
        onExchanges (List prices, String error)
        {
          label = null;
          chartData = prices;
          finishRequest();
        }
        
        @Override
        public void
        onError (String message)
        {
          MessageUtils.logError ("performanceChartRequest error: " + message);
          // The error text becomes the label, so setChartData shows it in place of a chart.
          label = message;
          finishRequest();
        }

        public final void
        finishRequest ()
        {
          // With no fragment bound the result is only kept in the fields; onFragmentBinding
          // delivers it later.
          ActivityHost host = activityHost();
            if (host != null) {
                notifyFragment(host);
            }
        }
      });
    }

    @Override public void onFragmentBinding (ActivityHost fragment) {
      super.onFragmentBinding(fragment);
      notifyFragment(fragment);
    }

    /**
     * The cast requires the bound host to be a PerfDetailsChartTestFragment.
     */
    public final void notifyFragment (ActivityHost fragment) {
      ((PerfDetailsChartTestFragment)fragment).setChartData(label, chartData);
    }

    @Override public void onUnsubscribe () {

    }
  }
}
