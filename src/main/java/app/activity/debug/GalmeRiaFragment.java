/*
 * A debug screen for pinging through a GalmeRiaSubscription. Start sets a ping interval read from
 * the text field, Stop ends pinging, and statsUpdated and status write what they are given into
 * the view. The subscription is created in onCreateGuarded, before the view exists, so the button
 * handlers can use getSubscription. Both update methods need the view to have been created.
 */
package app.activity.debug;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.galmeria.GalmeRiaSubscription;

import app.activity.base.BaseFragment;
import sab.gt.app.R;
import app.shared.activity.base.BaseSubscription;

public class GalmeRiaFragment extends BaseFragment<GalmeRiaSubscription> {
  private TextView m_status;
  private TextView m_stats;
  private EditText m_pingInterval;

  /**
   * Builds a multi-line summary from the PingStats getters, with a count first and then four
   * latencies marked in milliseconds.
   */
  private String formatStats(GalmeRiaSubscription.PingStats stats) {
    return "Msg processed: " + stats.getCount() + "\n\n"
        + "Average time: " + stats.getAverage() + " ms\n"
        + "Fastest time: " + stats.getMinLatency() + " ms\n"
        + "Slowest time: " + stats.getMaxLatency() + " ms \n"
        + "Last time: " + stats.getLastLatency() + " ms \n";
  }

  @Override
  public GalmeRiaSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... extraData) {
    return new GalmeRiaSubscription();
  }

  @Override
  public void onCreateGuarded(Bundle savedInstanceState) {
    getOrCreateSubscription();
  }

  @Override
  public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.debug_ping_fragment, container, false);
    Button startButton = (Button)v.findViewById(R.id.start);
    startButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The field is read as seconds and turned into milliseconds. A blank or non-numeric entry
        // keeps 2000 ms, and any result under 1000 is raised to 1000. For example, "3.5" gives
        // 3500, and "0.25" gives 250, which becomes 1000.
        long interval = 2000;
        try {
          interval = (long) (Double.parseDouble(GalmeRiaFragment.this.m_pingInterval.getText().toString()) * 1000);
        } catch (NumberFormatException exc) {
          // Just initialize with default
        }
        getSubscription().setInterval(Math.max(interval, 1000));
      }
    });

    Button stopButton = (Button)v.findViewById(R.id.stop);
    stopButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        getSubscription().stopPinging();
      }
    });

    m_status = (TextView)v.findViewById(R.id.status);
    m_stats = (TextView)v.findViewById(R.id.stats_data);
    m_pingInterval = (v.findViewById(R.id.ping_interval_text));

    return v;
  }

  public void statsUpdated(GalmeRiaSubscription.PingStats stats) {
      m_stats.setText(formatStats(stats));
  }

  public void status(String newText) {
    m_status.setText(newText);
  }

  /**
   * Used as the tab title "Ping" by DebugActivity's pager.
   */
  @Override
  public String toString() {
    return "Ping";
  }
}
