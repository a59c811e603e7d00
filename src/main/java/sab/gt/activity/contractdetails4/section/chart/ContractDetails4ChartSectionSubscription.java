/*
 * Holds the chart section's subscription state. It registers itself with the section registry and
 * keeps a market-data controller for the contract record plus a ChartSubscription state handler
 * keyed to that record. Attaching and detaching a host moves market data between this holder and
 * the contract details fragment, and detaching also passes the orders section's live orders to the
 * chart. Starting and stopping the state registers and unregisters the market-data listener.
 */
package sab.gt.activity.contractdetails4.section.chart;

import control.Record;

import app.contractdetails.orders.ContractJaltaVioSubscription;
import app.orders.ui.RefreshableList;

import app.activity.base.ActivityHost;
import app.activity.contractdetails.ContractDetailsState;
import app.activity.contractdetails.SubscriptionRegistry;
import sab.gt.activity.contractdetails4.ContractDetails4Fragment;
import sab.gt.activity.contractdetails4.RecordFragmentController;
import sab.gt.activity.contractdetails4.config.ContractDetails4SectionDescriptor;
import sab.gt.activity.contractdetails4.section.ContractDetails4SectionFragLogic;
import app.shared.activity.base.ActivityStateHandler;
import app.shared.activity.base.BaseSubscription;
import app.shared.activity.base.ChartSubscription;
import app.shared.activity.base.StatefulActivityHolder;
import app.shared.chart.ChartView;

/**
 * Subscription of the contract details chart section.
 */
public class ContractDetails4ChartSectionSubscription extends StatefulActivityHolder implements ChartSectionSubscription {
  public final RecordFragmentController marketData;

  /**
   * With a null handler, only the keyed handler below exists; chartSubscription() casts whatever
   * getStateHandler returns.
   */
  @Override
  public ActivityStateHandler createStateHandler() {
    return null;
  }

  @Override
  public ActivityStateHandler createStateHandlerForKey( BaseSubscription.SubscriptionKey key) {
    return new ChartSubscription( this, false, ChartView.Mode.contractDetails4, true);
  }

  /**
   * A registration failure is only logged, so construction still succeeds. chartSubscription() is
   * dereferenced here, so getStateHandler must already return the keyed ChartSubscription.
   */
  public ContractDetails4ChartSectionSubscription(BaseSubscription.SubscriptionKey key, ContractDetails4SectionFragLogic fragmentLogic, ContractDetails4SectionDescriptor subscriptionDescriptor, ContractDetailsState detailsState) {
    super(key);

    SubscriptionRegistry subscriptionRegistry = fragmentLogic.getSubscriptionManager();

    if (subscriptionRegistry != null) {
      subscriptionRegistry.registerSubscription( this, fragmentLogic.getCarouselIndex());
    } else {
      logger().err( ".constructor can't register subscription. CD subscription manager was not found");
    }

    Record record = detailsState.getRecord();
    marketData = new RecordFragmentController( record, subscriptionDescriptor.sectionMktDataFlags(detailsState));

    chartSubscription().setKeyData( record.getRecordKey(), record);
  }

  @Override
  public ChartSubscription chartSubscription() {
    return (ChartSubscription) getStateHandler();
  }

  @Override
  public String loggerName() {
    return "ContractDetails4ChartSectionSubscription";
  }

  /**
   * When attached to the contract details fragment, the market-data controller lets go of the
   * fragment; detachHost reattaches it.
   */
  @Override
  public void attachHost( ActivityHost activityHost) {
    super.attachHost(activityHost);
    if (activityHost instanceof ContractDetails4Fragment) {
      marketData.detachFragment();
    }
  }

  /**
   * Expects a ContractDetails4Fragment host, since the cast comes before any check. The orders
   * model is passed to the chart only when the orders subscription exists and is a
   * ContractJaltaVioSubscription.
   */
  @Override
  public void detachHost(ActivityHost activityHost) {
    ContractDetails4Fragment __host = (ContractDetails4Fragment) activityHost;
    // hand the live orders of the orders section over to the chart
    SubscriptionRegistry subscriptionRegistry = __host.subscriptionManager();
    if (subscriptionRegistry != null) {
      BaseSubscription ordersSubscription = subscriptionRegistry.locateSubscription( ContractDetails4SectionDescriptor.ORDERS);
      if (ordersSubscription instanceof ContractJaltaVioSubscription) {
        RefreshableList orderModel = ((ContractJaltaVioSubscription) ordersSubscription).getJaltaVio();
        ChartSubscription chartSubscription = (ChartSubscription) getStateHandler();
        if (chartSubscription != null) {
          chartSubscription.setOrdersModel( orderModel);
        }
      }
    }

    super.detachHost(activityHost);
    if (activityHost instanceof ContractDetails4Fragment) {
      marketData.attachFragment(__host);
    }
  }

  /**
   * The market-data listener follows the state: it is registered after the base start and removed
   * after the base stop.
   */
  @Override
  public void startState() {
    super.startState();
    marketData.registerListener();
  }

  @Override
  public void stopState() {
    super.stopState();
    marketData.unregisterListener();
  }
}
