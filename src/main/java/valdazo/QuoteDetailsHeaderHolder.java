/*
 * Fills a quote header from a Record. The symbol line joins the contract description with a total
 * label shown as a small suffix. The price block is hidden when the record's data value is blank.
 * The last price, change and change percent views are handed to the base binder as value, title
 * and detail views through the get...Views overrides.
 */
package valdazo;

import android.view.View;
import android.widget.TextView;

import app.contract2.ContractDescription2;

import control.Record;

import java.util.List;

import sab.gt.app.R;
import app.shared.ui.RecordTextBinder;
import app.shared.util.BaseUIUtil;

import text.CoreUtils;

public class QuoteDetailsHeaderHolder extends RecordTextBinder
{

   public final TextView symbolView;
   public final View pricesContainer;
   public final TextView lastPriceView;
   public final TextView changePriceView;
   public final TextView changePercentView;

   public QuoteDetailsHeaderHolder(View view)
   {
      super(view);
      symbolView = (TextView) BaseUIUtil.findView(view, R.id.symbol);
      pricesContainer = BaseUIUtil.findView(view, R.id.pricesContainer);
      lastPriceView = (TextView) BaseUIUtil.findView(view, R.id.last_price);
      changePriceView = (TextView) BaseUIUtil.findView(view, R.id.change_price);
      changePercentView = (TextView) BaseUIUtil.findView(view, R.id.change_percent);
   }

   @Override
   public String getLogTag()
   {
      return "QuoteDetailsHeaderHolder";
   }


   public final void bindSymbol(Record record)
   {
      String description = ContractDescription2.describeRecord(record);
      CharSequence totalLabel = BaseUIUtil.getTotalLabel(symbolView.getContext(), record);
      symbolView.setText(BaseUIUtil.formatWithSmallSuffix(description, totalLabel));
   }

   public final void bindPrices(Record record)
   {
      // With a blank data value the container becomes GONE, yet the base binder below still runs
      // for the record.
      boolean visibility = CoreUtils.isNotBlank(record.getDataValue());
      BaseUIUtil.setVisibleOrGone(pricesContainer, visibility);
      // super is required here: this class overrides updateFromRecord to call bindPrices, so an
      // unqualified call would recurse without end.
      super.updateFromRecord(record);
   }

   @Override
   public List getDetailViews()
   {
      return nonNullViews(changePercentView);
   }

   @Override
   public List getTitleViews()
   {
      return nonNullViews(changePriceView);
   }

   @Override
   public List getValueViews()
   {
      return nonNullViews(lastPriceView);
   }

   @Override
   public void updateFromRecord(final Record record)
   {
      bindSymbol(record);
      bindPrices(record);
   }
}
