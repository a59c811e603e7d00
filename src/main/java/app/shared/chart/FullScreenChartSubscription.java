/*
 * Links a record to a RecordHolder for the full-screen chart. The constructor passes the record's
 * key to the host's ChartSubscription. setSubscription must supply the holder before subscribe,
 * startSubscription, onDetach or stopSubscription use it. startSubscription and stopSubscription
 * subscribe and unsubscribe that holder on the record.
 */
package app.shared.chart;

import android.app.Activity;

import control.Record;

import app.records.RecordHolder;
import app.records.RecordListener;
import app.shared.activity.base.ChartSubscription;
import app.shared.activity.base.StatefulActivityHolder;

import utils.MessageUtils;

public class FullScreenChartSubscription {
  public final StatefulActivityHolder host;
  public final Record record;
  public RecordHolder subscription;

  public FullScreenChartSubscription(StatefulActivityHolder host, Record record) {
    this.record = record;
    this.host = host;
    getHostCallback().setKeyData(this.record.getRecordKey(), record);
  }

  public void subscribe(RecordListener listener) {
    subscription.setListener(listener);
    subscription.setRecord(record);
  }

  public ChartSubscription getHostCallback() {
    // The host's state handler is cast, so it must implement ChartSubscription or this throws
    // ClassCastException.
    return (ChartSubscription) host.getStateHandler();
  }

  public RecordHolder getSubscription() {
    return subscription;
  }

  public void setSubscription(RecordHolder subscription) {
    this.subscription = subscription;
  }

  public void startSubscription() {
    record.subscribe(subscription);
    MessageUtils.logWithFlag("FullScreenChartSubscription subscribed", true);
  }

  public void onDetach(Activity activity) {
    subscription.setListener(null);
  }

  public void stopSubscription() {
    record.unsubscribe(subscription);
    MessageUtils.logWithFlag("FullScreenChartSubscription unsubscribed", true);
  }
}
