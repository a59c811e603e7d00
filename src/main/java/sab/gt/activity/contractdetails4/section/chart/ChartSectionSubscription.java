package sab.gt.activity.contractdetails4.section.chart;

import app.shared.activity.base.ChartSubscription;

/**
 * A contract details chart section's subscription as the full-screen chart sees it: it hands over
 * the section's chart so the full-screen chart can reuse its model, orders and saved state.
 */
public interface ChartSectionSubscription {
  ChartSubscription chartSubscription();
}
