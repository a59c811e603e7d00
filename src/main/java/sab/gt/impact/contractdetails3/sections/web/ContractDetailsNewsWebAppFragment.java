/*
 * News section of the contract details screen, backed by a NewsSubscription. It requests one extra
 * market data field. It hides itself when there is no record, when the security type is unknown,
 * or when the type is hinted or BAG and getOrCreateO0 gives an empty value. It copies the contract
 * id into the subscription the first time a record carries one.
 */
package sab.gt.impact.contractdetails3.sections.web;

import account.Account;

import app.contract2.ContractDescriptor;
import app.contract2.SecType;

import app.flags.IntFlags;
import app.flags.MarketDataField;

import app.shared.activity.base.BaseSubscription;
import app.shared.web.WebAppParams;

import control.Record;

import text.CoreUtils;

/**
 * The implementation of webapp-driven contract details news section. 
 */
public class ContractDetailsNewsWebAppFragment extends ContractDetailsWebappFragment<NewsSubscription> {

   private static final IntFlags MKT_FLAGS = new IntFlags(MarketDataField.FieldId447);

   @Override public NewsSubscription newSubscriptionInstance(final BaseSubscription.SubscriptionKey key,
         final WebAppParams initData) {
      // Null init data is replaced with empty params because the NewsSubscription constructor
      // calls setRelUrl on it.
      return new NewsSubscription(key, initData == null ? new WebAppParams() : initData);
   }

   @Override
   public boolean canBeVisible() {
      final Record r = record();
      if (r == null)
         return false;

      final SecType secType = SecType.fromCode(r.getSecTypeCode());
      if (secType == SecType.UNKNOWN)
         return false;
      // For these types, visibility depends only on that record value being non-empty. For
      // example, a BAG record with an empty value is hidden, while any other known type is shown.
      if (secType.isInHintList() || secType == SecType.BAG) {
         return CoreUtils.isNotEmpty(r.getOrCreateO0());
      }
      return true;
   }

   @Override public String loggerName() {
      return "ContractDetailsNewsWebAppFragment";
   }

   @Override
   public IntFlags mktDataFlags() {
      return MKT_FLAGS;
   }

   @Override public void onAccountChanged(final Account account) {
      NewsSubscription subscription = getSubscription();
      if (subscription == null) {
         logger().err(".onAccountChanged webapp will not reloaded. Subscription was not found");
      } else {
         subscription.resubscribe();
      }
   }


   @Override
   public void updateUiFromRecord(final Record record) {
      super.updateUiFromRecord(record);
      // Unlike onAccountChanged, this creates the subscription if it is missing. The record must
      // not be null, because its value is read directly.
      NewsSubscription subscription = getOrCreateSubscription();
      final String conidEx = record.getOrCreateO0();
      // the conid is taken from the record only once, when the subscription has none yet
      if (subscription.getConId() == null && CoreUtils.isNotEmpty(conidEx)) {
         // The string is parsed by ContractDescriptor and only the resulting conid is kept.
         subscription.setConId(new ContractDescriptor(conidEx).getConId());
      }
   }
}
