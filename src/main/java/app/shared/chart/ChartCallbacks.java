/*
 * Events from chart labels, overlay and toolbar back to the host.
 */
package app.shared.chart;

import app.study.ChartType;

public interface ChartCallbacks {

  void onMenuAction(String tag);

  void showSettingsDialog();

  void onRefresh();

  ChartType getSubscription();
}
