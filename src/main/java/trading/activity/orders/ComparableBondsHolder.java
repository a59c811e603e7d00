/*
 * Shows a panel listing comparable bond quotes from a MuniCompliance result, with one inflated row
 * per quote, and a tap on a row opens contract details for that bond. bindViews must run before
 * bindBonds, because it looks up the bondsHolder container that bindBonds fills. bindBonds clears
 * the container, shows or hides the panel by whether any comparables exist, and calls bindBondItem
 * for each quote. The two theme colors are resolved once in the constructor and reused for every
 * row.
 */
package trading.activity.orders;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.compat.AndroidResources;

import app.config.AppServices;

import app.contract2.ContractDescriptor;

import java.util.List;

import orders.MuniCompliance;

import sab.gt.app.R;
import app.shared.ui.CountBadge;
import app.shared.util.BaseUIUtil;

import app.contract.state.ContractSelectedParcelable;

import fix.tag.FieldTags;

import text.CoreUtils;

import app.watchlist.QuotePersistentItem;

public class ComparableBondsHolder extends CountBadge {
  public LinearLayout bondsHolder;
  public final Context context;
  public final LayoutInflater inflater;
  /**
   * Resolved once from the theme. bindBondItem colors the quote value red on the buy side and blue
   * on the sell side.
   */
  public final int redColor;
  public final int blueColor;

  public ComparableBondsHolder(Context context, View parent, int expandButtonId, int containerId, String title, boolean showTitle) {
    super(parent, expandButtonId, containerId, title, showTitle);
    this.context = context;
    inflater = LayoutInflater.from(context);
    redColor = BaseUIUtil.getThemeColor(context, R.attr.common_red_100);
    blueColor = BaseUIUtil.getThemeColor(context, R.attr.buy_blue_100);
  }

  @Override
  public void bindViews() {
    super.bindViews();
    // hide() runs before the container lookup. bindBonds later sets the panel's visibility itself.
    hide();
    bondsHolder = (LinearLayout) getPanel().findViewById(R.id.comparable_bonds_holder);
  }

  public final void bindBondItem(final MuniCompliance.ComparableQuote item, View view, char side) {
    // Only 'B' counts as buy. Any other char is treated as sell, so the row shows the bid instead
    // of the ask.
    boolean isBuy = 'B' == side;
    final TextView title = (TextView) view.findViewById(R.id.title);
    final TextView desc = (TextView) view.findViewById(R.id.description);
    final TextView last = (TextView) view.findViewById(R.id.last);
    final TextView bidAsc = (TextView) view.findViewById(R.id.bid_ask);

    // Symbol and suffix are joined with no separator.
    title.setText(CoreUtils.sanitize(item.getMdValue(FieldTags.SYMBOL)) + CoreUtils.sanitize(item.getMdValue(FieldTags.TITLE_SUFFIX)));

    desc.setText(item.getMdValue(FieldTags.DESCRIPTION));

    // Builds a line shaped like "Last: 101.5 (3.1) <trade date>". The parenthesised yield is
    // dropped when it is blank.
    StringBuilder lastBuilder = new StringBuilder();
    lastBuilder.append(AndroidResources.getString(R.string.LAST));
    lastBuilder.append(": ").append(CoreUtils.sanitize(item.getLast())).append(" ");

    // The yield is appended only when isNotBlank returns true for it.
    if (CoreUtils.isNotBlank(item.getLastYield())) {
      lastBuilder.append("(").append(CoreUtils.sanitize(item.getLastYield())).append(") ");
    }

    lastBuilder.append(CoreUtils.sanitize(item.getLastTradeDate()));
    last.setText(lastBuilder.toString());

    // Both price and size are required. If either is null, the row shows only the "no asks" or "no
    // bids" text.
    if (item.getPrice() != null && item.getSize() != null) {

      StringBuilder bidAscString = new StringBuilder();
      bidAscString.append(AndroidResources.getString(isBuy ? R.string.ASK : R.string.BID));
      bidAscString.append(": ");
      // Marks where the value starts, so the color span covers only "price@size (yield)" and not
      // the label. With label "Ask" the value starts at offset 5, after "Ask: ".
      int start = bidAscString.length();
      bidAscString
        .append(CoreUtils.sanitize(item.getPrice()))
        .append("@").append(CoreUtils.sanitize(item.getSize()));
      if (CoreUtils.isNotBlank(item.getYield())) {
        bidAscString.append(" (").append(CoreUtils.sanitize(item.getYield())).append(")");
      }
      final String askText = bidAscString.toString();
      SpannableString text = new SpannableString(askText);
      int bidAskColor = isBuy ? redColor : blueColor;
      int end = askText.length();
      text.setSpan(new ForegroundColorSpan(bidAskColor), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      bidAsc.setText(text);

    } else {
      bidAsc.setText(AndroidResources.getString(isBuy ? R.string.NO_ASKS : R.string.NO_BIDS));
    }

    // The click builds a minimal quote item from conId, sec type and symbol, and opens the
    // contract details activity with it under the extra key.
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {

        final QuotePersistentItem contractQuote =
          new QuotePersistentItem.QuotePersistentItemBuilder(new ContractDescriptor(item.getConId()))
            .withSecType(item.getMdValue(FieldTags.SEC_TYPE))
            .withDescriptions(item.getMdValue(FieldTags.SYMBOL), null, null, null).build();

        ContractSelectedParcelable contractData =
          new ContractSelectedParcelable(contractQuote);

        Intent intent = new Intent(context, AppServices.getInstance().contractDetailsActivity());
        intent.putExtra("sab.gt.contractdetails.data", contractData);
        context.startActivity(intent);


      }
    });

  }

  public void bindBonds(MuniCompliance compliance, char side) {
    if (compliance != null) {
      // Clears earlier rows so that rebinding doesn't duplicate them. A null compliance leaves the
      // panel unchanged.
      bondsHolder.removeAllViews();
      List<MuniCompliance.ComparableQuote> items = compliance.getComparables();
      // An empty comparables list hides the panel entirely (GONE).
      getPanel().setVisibility(items.size() > 0 ? View.VISIBLE : View.GONE);

      for (MuniCompliance.ComparableQuote item : items) {
        // Inflated with attachToRoot false, so that the row can be bound before it is added.
        View view = inflater.inflate(R.layout.comparable_bond_item, bondsHolder, false);
        bindBondItem(item, view, side);
        bondsHolder.addView(view);
      }
    }
  }
}
