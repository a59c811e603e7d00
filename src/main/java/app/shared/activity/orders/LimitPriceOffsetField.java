/*
 * Price entry field for a limit-price offset, built from the limitOffset view ids. It takes its
 * price rule from the base class and always allows fractions. When the order is a price-cap type,
 * the field is read-only, fixed and may not be empty. Otherwise its default is the side-aware
 * difference between the reference price and the limit price.
 */
package app.shared.activity.orders;

import control.Price;
import control.PriceRule;

import orders.CodeLabel;
import orders.OrderDisplayModel;

import res.ViewIds;

import utils.MessageUtils;

public class LimitPriceOffsetField extends PriceEntryController {
   public final OrderEntryDataHolder holder;

   public LimitPriceOffsetField(AlgoHost host, OrderEntryBase.ValueChangeListener listener, OrderEntryDataHolder holder) {
      super(holder, host, null, host.findViewById(ViewIds.limitOffsetContainer), ViewIds.limitOffsetLabel, ViewIds.limitOffsetValue, listener, ViewIds.limitOffsetDecrease, ViewIds.limitOffsetIncrease, ViewIds.limitOffsetEditor, ViewIds.limitOffsetHint);
      this.holder = holder;
   }

   @Override
   public void applyValue(Object value) {
      // The value must be an OrderDisplayModel; its limit price offset is parsed into the field.
      this.setParsedValue(((OrderDisplayModel)value).getLimitPriceOffset());
   }

   @Override
   public CodeLabel getDefaultEntryData() {
      return BaseOrderEntryDataHolder.TYPE_13;
   }

   @Override
   public PriceRule getPriceRuleSet() {
      // Works on PriceRule.copyOf's result, or on a new default rule when none is inherited. In
      // both cases fractions are allowed.
      PriceRule rule = super.getPriceRuleSet();
      if(rule != null) {
         rule = PriceRule.copyOf(rule);
      } else {
         rule = PriceRule.createDefault();
      }

      rule.setFractionAllowed(true);
      return rule;
   }

   @Override
   public void reset() {
      // Reads the price-cap type from the holder field, while isFixed and allowsEmpty ask
      // getDataHolder().
      this.setReadOnly(this.holder.isPriceCapType());
   }

   @Override
   public Double computeDefault() {
      Double referencePrice = this.getDataHolder().getReferencePrice();
      Double limitPrice = this.getDataHolder().getLimitPrice();
      // For example, a null or zero limit price gives 0.0. Only when both prices are present,
      // non-zero and non-max does Price.computeDifference use the side to compute the offset.
      return !MessageUtils.isNullOrZeroOrMax(referencePrice) && !MessageUtils.isNullOrZeroOrMax(limitPrice)?Price.computeDifference(this.getDataHolder().side(), referencePrice, limitPrice):Double.valueOf(0.0D);
   }

   @Override
   public int getLayoutResId() {
      return ViewIds.limitOffsetRow;
   }

   @Override
   public String toString() {
      return "limitPriceOffset[OrderParamItemPrice]";
   }

   @Override
   public boolean isFixed() {
      return this.getDataHolder().isPriceCapType();
   }

   @Override
   public boolean allowsEmpty() {
      // The exact inverse of isFixed: an offset can be left empty only when it is not fixed.
      return !this.getDataHolder().isPriceCapType();
   }
}
