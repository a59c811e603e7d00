/*
 * Keeps the data subscriptions behind one contract-details screen across activity changes, routing
 * bind, unbind and release so the screen's table is attached and detached around the base
 * subscription's own handling. Child subscriptions live in two maps keyed by section id: one for
 * native sections and a synchronized one for REST web-app sections. Alongside them are a jaltaVio
 * order list and performance and computation subscriptions that are created on first request.
 * startState subscribes the order list after the base starts. stopState unsubscribes it first,
 * then stops the base, then tears down the REST sections. It also reads the combo close legs from
 * the record and opens a closing order screen.
 */
package app.activity.contractdetails2;

import android.app.Activity;
import android.content.Intent;

import app.client.SubscriptionManager;

import app.compat.AndroidResources;

import app.config.AppServices;

import app.contract2.ContractDescriptor;
import app.contract2.SecType;

import app.contract.state.ContractSelectedParcelable;

import control.Control;
import control.Record;

import app.flags.MarketDataField;

import app.funds.MFundsWebPage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import orders.list.FilteredOrdersLogic;

import orders.OrdersStatusFilter;

import app.orders.ui.OrderRow;
import app.orders.ui.RefreshableList;

import org.json.JSONException;
import org.json.JSONObject;

import app.performance.PerformanceDetailsFragment;

import portfolio.PositionUtils;

import sab.gt.activity.melneno.restapiwebapp.RestWebAppSectionSubscription;
import sab.gt.activity.melneno.restapiwebapp.RestWebAppSectionView;
import sab.gt.app.R;
import app.shared.activity.base.ActivityStateHandler;
import app.shared.activity.base.BaseSubscription;
import app.shared.activity.base.ChartSubscription;
import app.shared.chart.ChartTraderModel;
import app.shared.chart.ChartView;
import app.shared.persistent.CdSectionWrapperId;

import text.CoreUtils;

import utils.BaseLogger;
import utils.MessageUtils;

import app.watchlist.QuotePersistentItem;

public abstract class ContractDetailsSubscription2 extends ContractDetailsSubscription
{
   public static final BaseLogger LOG = new BaseLogger("ContractDetailsSubscription2: ");
   /**
    * Market data field ids handed to the jaltaVio model; the constructor copies them into a new
    * ArrayList, since Arrays.asList gives a fixed-size list.
    */
   public static final List<Integer> SUBSCRIBED_FIELDS = Arrays.asList(
         MarketDataField.FieldId14,
         MarketDataField.FieldId15,
         MarketDataField.FieldId16,
         MarketDataField.FieldId19,
         MarketDataField.FieldId48,
         MarketDataField.FieldId51,
         MarketDataField.FieldId18,
         MarketDataField.FieldId565);
   /**
    * Native section subscriptions by section id, filled lazily by getOrCreateSection and emptied
    * by clearSections or removeSectionsWithoutGui.
    */
   public Map<String, SectionSubscription> sections = new HashMap<>();
   /**
    * REST web-app section subscriptions by section id; unsubscribeRestApiSections iterates only
    * over a copy of its values.
    */
   public final Map<String, RestWebAppSectionSubscription> restApiSections = Collections.synchronizedMap(new HashMap<>());

   public final RefreshableList jaltaVioModel;
   /**
    * The last combo close string parseConidEx saw; an equal string skips re-parsing.
    */
   public String lastConidEx;
   /**
    * Read from the CLSP key and used by closeComboPart when top is true; null after an empty close
    * string.
    */
   public String longCloseConid;
   /**
    * Read from the CLSC key and used by closeComboPart when top is false.
    */
   public String shortCloseConid;
   /**
    * Null until ensurePerformanceDetails creates it; detachActivity and updatePerformanceQty check
    * for null.
    */
   public PerformanceDetailsFragment performanceDetailsSubscription;
   /**
    * Null until ensureComputationSubscription creates it; detachActivity checks for null.
    */
   public MFundsWebPage computationSubscription;
   public OrderRow ordersModel;

   /**
    * Builds a key from the ContractDetailsActivity2 class name and the given id, looks up the
    * registered subscription, and returns its section from getSection. It returns null when
    * nothing is registered under that key.
    */
   public static ChartSubscription findSubscription(int id)
   {
      String activityName = ContractDetailsActivity2.class.getName();
      BaseSubscription.SubscriptionKey key = new BaseSubscription.SubscriptionKey(activityName, id);
      final ContractDetailsSubscription2 subscription = (ContractDetailsSubscription2)SubscriptionManager.getSubscription(key);
      return subscription != null ? subscription.getSection() : null;
   }

   public ContractDetailsSubscription2(ContractDetailsActivity2 activity, Record r)
   {
      super(BaseSubscription.createKey(activity), r);
      // Builds the order list for this contract over the fixed field list, overriding its model
      // name, empty text, search text and stable key, which gets extra bits ORed in.
      this.jaltaVioModel = new RefreshableList(r.getContractDescriptor(), new ArrayList<>(SUBSCRIBED_FIELDS))
      {
         @Override
         public String getModelName() {
            return "ContractDetailsSubscription2.ContractJaltaVioTableModel";
         }

         @Override
         public String getEmptyText() {
            return AndroidResources.getString(R.string.NO_ORDERS);
         }

         @Override
         public long getStableKey() {
            return super.getStableKey() | 0x1800000L;
         }

         @Override
         public String getSearchText() {
            return "cd";
         }
      };
      ((FilteredOrdersLogic)jaltaVioModel.getLogic()).setStatusFilter(OrdersStatusFilter.ALL);
      ((FilteredOrdersLogic)jaltaVioModel.getLogic()).setEnabled(false);

      // The section gets the model here only when chart trading is available for this record.
      if (ChartTraderModel.isChartTraderAvailable(r))
         getSection().setJaltaVioModel(jaltaVioModel);

      // Registers this subscription with SubscriptionManager, the registry findSubscription reads,
      // after the model is set up.
      SubscriptionManager.addSubscription(this);
   }

   @Override
   public ActivityStateHandler createStateHandler()
   {
      // The chart mode comes from the subclass through getChartMode.
      return new ChartSubscription(this, false, getChartMode());
   }

   @Override
   public SurvivalLevel getSurvivalLevel()
   {
      return SurvivalLevel.UNSUBSCRIBE_ON_DISCONNECT;
   }

   public abstract ChartView.Mode getChartMode();

   /**
    * Resets the order list, then unbinds the performance and computation subscriptions from the
    * activity and calls activateStateSubscription on each. Finally it releases the activity in the
    * base class. Calling super.releaseActivity rather than releaseActivity matters: the override
    * below calls this method, so the plain call would recurse without end.
    */
   public void detachActivity(ContractDetailsActivity2 activity)
   {
      if (jaltaVioModel != null)
         jaltaVioModel.reset();
      if (performanceDetailsSubscription != null)
      {
         performanceDetailsSubscription.unbindActivity(activity);
         performanceDetailsSubscription.activateStateSubscription();
      }
      if(computationSubscription != null)
      {
         computationSubscription.unbindActivity(activity);
         computationSubscription.activateStateSubscription();
      }
      super.releaseActivity(activity);
   }

   /**
    * Called with the record's new security type: reattaches the order list to the section and
    * passes the type to each native section.
    */
   public void onRecordUpdated(SecType recordType)
   {
      getSection().setJaltaVioModel(jaltaVioModel);
      for (SectionSubscription section : sections.values())
         section.setContractType(recordType);
   }

   /**
    * Each of the three activity hooks routes to a helper that finishes with the base class's own
    * method, so none of them loops back through these overrides.
    */
   @Override
   public void releaseActivity(Activity activity)
   {
      detachActivity((ContractDetailsActivity2)activity);
   }

   @Override
   public void unbindActivity(Activity activity)
   {
      detachTable((ContractDetailsActivity2)activity);
   }

   @Override
   public void bindActivity(Activity activity)
   {
      attachTable((ContractDetailsActivity2)activity);
   }

   /**
    * The activity's table is unbound first, and only when the activity has an adapter, before the
    * base subscription lets go of the activity.
    */
   public void detachTable(ContractDetailsActivity2 activity)
   {
      if (activity.adapter() != null)
         activity.unbindTable();
      super.unbindActivity(activity);
   }

   /**
    * Binds the table when an adapter exists, then attaches to the activity with its record
    * listenable.
    */
   public void attachTable(ContractDetailsActivity2 activity)
   {
      if (activity.adapter() != null)
         activity.bindTable();
      super.attachToActivity(activity, activity.recordListenable());
   }

   /**
    * Drops every native section whose id the activity no longer shows. Sections are collected in a
    * first pass because removing from the HashMap while iterating its values would throw
    * ConcurrentModificationException. Each dropped section syncs its record quotes, leaves the map
    * and is unsubscribed for good.
    */
   public void removeSectionsWithoutGui(ContractDetailsActivity2 activity)
   {
      List<SectionSubscription> removeSectionList = new ArrayList<>();
      for (SectionSubscription section : sections.values())
         if (activity.getSection(section.getSectionId()) == null)
            removeSectionList.add(section);
      for (SectionSubscription section : removeSectionList)
      {
         getLogger().warning(String.format(".unsubscribeSectionSubscriptionWithoutUI: %s has no GUI, destroying", section.toString()));
         section.syncRecordQuotes(true);
         sections.remove(section.getSectionId());  // remove the section from the section list
         unsubscribeSection(section);     // and destroy it
      }
   }

   @Override
   public void startState()
   {
      // The base state starts before the order list is subscribed.
      super.startState();
      subscribeJaltaVio();
      LOG.log("CDSubscription2  subscribed", true);
   }

   /**
    * The activity has built its sections: subscriptions of sections it no longer shows are dropped, and every shown
    * section gets its subscription (created on first use, see BaseCdSectionWrapper.getOrCreateSubscription).
    */
   public void bindSections(ContractDetailsActivity2 activity)
   {
      removeSectionsWithoutGui(activity);
      for (BaseCdSectionWrapper section : activity.sections())
         section.getOrCreateSubscription();
   }

   /** A section's subscription joins this one as a child subscription. */
   public void addSection(BaseSubscription section)
   {
      addChildSubscription(section);
   }

   /** Unsubscribes the section for good; it does not subscribe again. */
   public void unsubscribeSection(BaseSubscription section)
   {
      section.unsubscribe(true);
   }

   /** The rows of a section table hold record subscriptions only while this one is subscribed. */
   public boolean shouldRefreshRows()
   {
      return isSubscribed();
   }

   public RestWebAppSectionSubscription getRestApiSection(CdSectionWrapperId sectionType)
   {
      return restApiSections.get(sectionType.getSectionId());
   }

   /**
    * Returns the one subscription kept per section id, creating it on first request. The
    * underlying, contract details, market data and combo margin ids each get their own type, and
    * any other id gets a plain SectionSubscription. For example, two calls with the market data id
    * return the same SubscriptionSectionWrapper, which was added as a child only on the first
    * call.
    */
   public SectionSubscription getOrCreateSection(Activity activity, String sectionId)
   {
      SectionSubscription element = sections.get(sectionId);
      if (element == null)
      {
         if (CdSectionWrapperId.UNDERLYING.getSectionId().equals(sectionId))
            element = new RelatedPositionsController(activity);
         else if (CdSectionWrapperId.CONTRACT_DETAILS.getSectionId().equals(sectionId))
            element = new ContractDetailsPanel(activity);
         else if (CdSectionWrapperId.MKT_DATA.getSectionId().equals(sectionId))
            element = new SubscriptionSectionWrapper(activity);
         else  if (CdSectionWrapperId.COMBO_MARGIN.getSectionId().equals(sectionId))
            element = new CdSectionSubscription(activity);
         else
            element = new SectionSubscription(activity, sectionId);
         sections.put(sectionId, element);
         addSection(element);
      }
      return element;
   }

   @Override
   public void stopState()
   {
      // Teardown order: the order list first, then the base state, then every REST section.
      unsubscribeJaltaVio();
      super.stopState();
      unsubscribeRestApiSections();
      LOG.log("CDSubscription2  unsubscribed", true);
   }

   @Override
   public String loggerName() {
      return "ContractDetailsSubscription2";
   }

   public RefreshableList getJaltaVioModel() {
      return jaltaVioModel;
   }

   public void closeComboPart(boolean top) {
      // Re-parses the record's combo close info only when it has changed since the last call.
      parseConidEx(getRecord().getComboCloseInfo());
      String position = top ? longCloseConid : shortCloseConid;
      // optString yields an empty string for a missing key, so close info without the needed side
      // also ends here.
      if (CoreUtils.isEmpty(position)) {
         LOG.err("Unable to close part of combo due to missing legs info !");
         return;
      }
      openCloseComboOrder(position);
   }
   // the JSON holds the conidEx used to close each side of the combo
   public final void parseConidEx(String conidEx) {
      // An empty value clears both sides. A parse failure is logged and leaves the previous sides
      // in place, but lastConidEx is still updated, so the same bad string is not parsed again.
      // For example, {"CLSP":"1","CLSC":"2"} gives longCloseConid 1 and shortCloseConid 2.
      if (!CoreUtils.stringsEqual(lastConidEx, conidEx)) {
         if (CoreUtils.isEmpty(conidEx)) {
            shortCloseConid = null;
            longCloseConid = null;
         } else {
            try {
               JSONObject o = new JSONObject(conidEx);
               shortCloseConid = o.optString("CLSC");
               longCloseConid = o.optString("CLSP");
            } catch (JSONException ex) {
               getLogger().err("PositionAdapter: cannot parse conidEx " + ex);
            }
         }
         lastConidEx = conidEx;
      }
   }
   /**
    * Opens the order screen to close the combo side given by conidEx, and does nothing when no
    * activity is attached.
    */
   public final void openCloseComboOrder(String conidEx) {
      ContractDetailsActivity2 activity = (ContractDetailsActivity2)activity();
      if(activity == null)
         return;
      final double position = activity.getPosition();
      // A long position closes with a sell, and anything else, zero included, closes with a buy.
      // The signed position itself goes out as the order size, so 3 gives side S and size 3, and
      // -2 gives side B and size -2.
      final char side = position > 0 ? 'S' : 'B';
      QuotePersistentItem item = new QuotePersistentItem.QuotePersistentItemBuilder(new ContractDescriptor(conidEx))
            .withUnderlying(getRecord().getUnderlyingSymbol())
            .withSecType(SecType.BAG.getCode())
            .build();
      ContractSelectedParcelable data = new ContractSelectedParcelable(item);
      Intent intent;
      intent = new Intent(activity.getBaseContext(), AppServices.getInstance().getOrderActivityClass());
      intent.putExtra("sab.gt.contractdetails.data", data);
      intent.putExtra("sab.gt.act.contractdetails.orderSize", position);
      intent.putExtra("sab.gt.act.contractdetails.orderSide", side );
      intent.putExtra("sab.gt.activity.orders.sameRecord", true);
      intent.putExtra("sab.gt.activity.order.open.combo.conid", getRecord().getConidEx());
      intent.putExtra("sab.gt.act.contractdetails.orderCloseSide", true);
      // Marked for refresh before the order screen is started.
      setRefreshPending(true);
      activity.startActivity(intent);
   }

   public OrderRow getOrdersModel()
   {
      return ordersModel;
   }
   public void setOrdersModel(OrderRow orderRow)
   {
      ordersModel = orderRow;
   }

   /**
    * Does nothing when the record has no contract descriptor. The subscription is created and
    * added as a child once, and its conidEx is refreshed on every call. On the first call, the
    * conidEx is set before the subscription is bound and subscribed.
    */
   public void ensureComputationSubscription()
   {
      final ContractDescriptor cd = getRecord().getContractDescriptor();
      if(cd == null)
         return;
      boolean needsStart = false;
      if(computationSubscription == null)
      {
         needsStart = true;
         computationSubscription = new MFundsWebPage();
         addSection(computationSubscription);
      }
      computationSubscription.setConidEx(cd.getConidEx());

      if(needsStart)
      {
         computationSubscription.bindActivity(activity());
         computationSubscription.setSubscribed(true);
      }
   }
   /**
    * Follows the pattern of ensureComputationSubscription, but first checks that performance
    * details are available for the record's asset type. It binds to the activity passed in rather
    * than activity().
    */
   public void ensurePerformanceDetails(ContractDetailsActivity2 activity)
   {
      if(!PerformanceDetailsFragment.isAvailableFor(getRecord().getAssetType()))
         return;

      final ContractDescriptor cd = getRecord().getContractDescriptor();
      if(cd == null)
         return;

      // if we've just created this subscription - start it
      boolean needsStart = false;

      if(performanceDetailsSubscription == null)
      {
         performanceDetailsSubscription = new PerformanceDetailsFragment();
         addSection(performanceDetailsSubscription);
         needsStart = true;
      }

      performanceDetailsSubscription.setConidEx(cd.getConidEx());

      if(needsStart)
      {
         performanceDetailsSubscription.bindActivity(activity);
         performanceDetailsSubscription.setSubscribed(true);
      }
   }

   /**
    * On first request, creates the REST section through the view's newSubscription, passing
    * whether the view is opened. The section is then stored, added as a child and bound to the
    * activity.
    */
   public void subscribeRestApiSection(CdSectionWrapperId sectionType, RestWebAppSectionView gui)
   {
      Record record = getRecord();
      RestWebAppSectionSubscription section = restApiSections.get(sectionType.getSectionId());
      if(section == null)
      {
         section = gui.newSubscription(sectionType, gui.isOpened(), record);
         restApiSections.put(sectionType.getSectionId(), section);
         addSection(section);
         section.bindActivity(activity());
      }
      // A conid is filled in only when the section has none or zero. Types outside the hint list,
      // other than BAG, take the descriptor's conId. Hint-list types and BAG parse the record's
      // conid string, falling back to Integer.MAX_VALUE when it is empty or not a number, so a BAG
      // record with conid string 12345 gets 12345 and one with abc gets Integer.MAX_VALUE.
      // setConId runs only when CoreUtils.isUnset returns false for the value.
      if (MessageUtils.isNullOrZero(section.getConId()))
      {
         final SecType contractType = SecType.fromCode(record.getSecType());
         int defaultId;
         if (!contractType.isInHintList() && contractType != SecType.BAG)
            defaultId = record.getContractDescriptor().getConId();
         else
         {
            String conid = record.getConidString();
            if (CoreUtils.isNotEmpty(conid))
            {
               try
               {
                  defaultId = Integer.parseInt(conid);
               }
               catch (NumberFormatException e)
               {
                  getLogger().err(".subscribeForRestApiWebappSections. Conid parse error. Conid value = " + conid);
                  defaultId = Integer.MAX_VALUE;
               }
            }
            else
               defaultId = Integer.MAX_VALUE;
         }
         if (!CoreUtils.isUnset(defaultId))
            section.setConId(defaultId);
      }
      if(CoreUtils.isEmpty(section.getConidEx()))
         section.setConidEx(record.getConidEx()); // CONID_EX
      //If the layout has been started and the section has the gui subscribe for it.
      if(isSubscribed() && !section.isSubscribed() && section.getGui() != null)
         section.setSubscribed(true);
   }

   public final void subscribeJaltaVio()
   {
      // The isStarted check turns a repeated call into a no-op; unsubscribeJaltaVio mirrors it.
      if (jaltaVioModel != null && !jaltaVioModel.isStarted())
         jaltaVioModel.subscribe();
   }

   /**
    * Syncs and permanently unsubscribes every native section, empties the map, and then has
    * Control send null legs.
    */
   public void clearSections()
   {
      for(SectionSubscription section : sections.values())
      {
         section.syncRecordQuotes(true);
         unsubscribeSection(section);
      }
      sections.clear();
      Control.getInstance().sendNullLegs();
   }

   public final void unsubscribeJaltaVio()
   {
      if (jaltaVioModel != null && jaltaVioModel.isStarted())
         jaltaVioModel.unsubscribe();
   }

   public final void unsubscribeRestApiSections()
   {
      // Loops over a copy of the synchronized map's values. Each section stops its state before it
      // is unsubscribed, and the map is cleared last.
      List<RestWebAppSectionSubscription> sectionList = new ArrayList<>(restApiSections.values());
      for(RestWebAppSectionSubscription section : sectionList)
      {
         section.stopState();
         unsubscribeSection(section);
      }
      restApiSections.clear();
   }

   /**
    * Sets the performance details quantity from the record's position, defaulting to 1. A position
    * that passes the validity check but fails Integer.parseInt, such as 2.5, is logged and leaves
    * 1. With no subscription, the method only logs a warning.
    */
   public void updatePerformanceQty(Record r)
   {
      if(performanceDetailsSubscription == null)
      {
         getLogger().warning(".updateQtyForPerformanceDetails can't update qty. Performance details subscription is null");
         return;
      }
      int qty = 1;
      String pos = r.getPosition();
      if(PositionUtils.isValidPosition(pos))
      {
         try
         {
            qty = Integer.parseInt(pos);
         }
         catch (NumberFormatException e)
         {
            getLogger().err(".subscribeForPerformanceDetailsIfNeeded can't parse position to int. Position: " + pos);
         }
      }
      performanceDetailsSubscription.setQuantity(qty);
   }
}
