package app.shared.chart;

import android.app.Activity;

import control.SecurityEventType;

import orders.OrderRecord2;

import records.RecordListener;

/**
 * Host of a chart: provides its activity, subscription and order editing.
 */
public interface ChartHost extends app.shared.activity.base.ChartSubscription.ChartPaintActivity, RecordListener {

   /**
    * Notifies the host(activity) on data.
    */
   void baseNotifyOnData();

   /**
    * Returns the activity which holds the chart.
    *
    * @return the activity
    */
   public abstract Activity getActivity();


   /**
    * Open new order edit activity.
    *
    * @param orderPrice order price
    * @param orderRec existing order record
    * @param  orderType order type
    */
   public void openOrderEditActivity(Double orderPrice, OrderRecord2 orderRec, SecurityEventType orderType);

   /**
    * Returns this package's ChartSubscription, not the one in activity.base.
    */
   public ChartSubscription getISubscription();

   public boolean darkTheme();
}
