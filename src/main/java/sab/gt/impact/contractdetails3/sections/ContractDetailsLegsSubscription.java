/*
 * Listens for market data on each leg of a contract and redraws the bound fragment from the parent
 * record. subscribe and unsubscribe walk the same L1 list, adding or removing the one shared
 * listener on every leg and requesting a snapshot when that call returns true. Binding stores the
 * host and draws it at once; unbinding clears it so later updates are dropped. Listener callbacks
 * move to the UI thread before they touch the fragment.
 */
package sab.gt.impact.contractdetails3.sections;

import control.Control;
import control.ControlProvider;
import control.Record;

import app.flags.IntFlags;
import app.flags.MarketDataField;

import java.util.List;

import org.jetbrains.annotations.NonNls;

import app.activity.base.ActivityHost;
import app.shared.activity.base.ActivityStateHost;
import app.shared.activity.base.BaseSubscription;
import shared.app.BaseTwsPlatform;

/**
 * Subscription that listens to the leg records of a contract and updates the bound fragment.
 */
public class ContractDetailsLegsSubscription extends ActivityStateHost {
  /**
   * Parent contract record. The fragment is always redrawn from this record, never from the leg
   * record that triggered the update.
   */
  public final Record record;

  public BaseMarketDataFragment fragment;
  public ContractDetailsLegsSubscription(Record record, BaseSubscription.SubscriptionKey subKey) {
    super(subKey);
    this.record = record;
  }

  @Override public @NonNls String loggerName() {return "ContractDetailsLegsSubscription";}

  @Override public void subscribe() {
    for (Record cr : record.getL1List()) {
      if (cr.subscribeListener(listener, true)) {
        Control.getInstance().sendRecordSnapshot(cr);
      }
    }
  }

    @Override
    public void unsubscribe() {
      for (Record cr : record.getL1List()) {
        if (cr.unsubscribeListener(listener, true)) {
          Control.getInstance().sendRecordSnapshot(cr);
        }
      }
  }

  @Override public void onFragmentUnbound(ActivityHost host) {
    // Cleared before the superclass unbinds, so a refresh already queued on the UI thread finds
    // null and does nothing.
    this.fragment = null;
    super.onFragmentUnbound(host);
  }

  @Override public void onFragmentBinding(ActivityHost host) {
    super.onFragmentBinding(host);
    // The cast requires the host to be a BaseMarketDataFragment; any other host would throw
    // ClassCastException here.
    this.fragment = (BaseMarketDataFragment)host;
    this.fragment.updateUiFromRecordImpl(record);
  }

  public final ControlProvider listener = new ControlProvider() {
    @Override public IntFlags getConnection() {
      // Field set requested for each leg; a new IntFlags is built on every call.
      return new IntFlags(
                          MarketDataField.FieldId15,
                          MarketDataField.FieldId16,
                          MarketDataField.FieldId51, MarketDataField.FieldId17,
                          MarketDataField.FieldId18,
                          MarketDataField.FieldId14);
    }
    @Override public void onRecord(Record record) {
      BaseTwsPlatform.runOnUiThread(this::refresh);
    }
    private void refresh() {
      if (fragment != null) {
        // refresh takes no parameter, so record here is the subscription's parent record, not the
        // leg record passed to onRecord.
        fragment.updateUiFromRecordImpl(record);
      }
    }
  };
}
