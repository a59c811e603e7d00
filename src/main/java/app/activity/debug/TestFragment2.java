/*
 * Debug screen for checking tooltip placement. Five buttons each build a TextTooltip with the same
 * title, message, highlight mode and type. They differ only in the gravity passed, which pairs
 * START, CENTER_HORIZONTAL or END with TOP or BOTTOM. The tooltip is handed to the hosting
 * BaseActivity together with the clicked view.
 */
package app.activity.debug;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.activity.base.BaseActivity;
import app.activity.base.BaseFragment;
import sab.gt.app.R;
import app.shared.activity.base.BaseSubscription;
import sab.gt.shared.ui.tooltip.TextTooltip;
import sab.gt.shared.ui.tooltip.TooltipType;

import app.compat.AndroidResources;

public class TestFragment2 extends BaseFragment
{

  @Override public void onCreateGuarded (Bundle savedInstanceState) {

  }

  @Override public View onCreateViewGuarded (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View layout = inflater.inflate(R.layout.test2, container, false);

    // Uses START | TOP. A new tooltip is built on every click rather than kept in a field.
    layout.findViewById(R.id.leftBelowButton).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // getActivity() must be a BaseActivity, since the next statement casts it to one to show
        // the tooltip.
        TextTooltip tooltip = new TextTooltip(getActivity(), AndroidResources.getString(R.string.WATCHLIST_LIBRARY),
                AndroidResources.getString(R.string.WATCHLIST_TOOLTIP_MESSAGE), Gravity.START | Gravity.TOP,
                TextTooltip.HighlightMode.RECTANGULAR, TooltipType.DUMMY, false);
        ((BaseActivity)getActivity()).showTooltip(tooltip, v);
      }
    });

    // Uses START | BOTTOM, differing from the handler above only in the vertical gravity.
    layout.findViewById(R.id.leftAboveButton).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        TextTooltip tooltip = new TextTooltip(getActivity(), AndroidResources.getString(R.string.WATCHLIST_LIBRARY),
                AndroidResources.getString(R.string.WATCHLIST_TOOLTIP_MESSAGE), Gravity.START | Gravity.BOTTOM,
                TextTooltip.HighlightMode.RECTANGULAR, TooltipType.DUMMY, false);
        ((BaseActivity)getActivity()).showTooltip(tooltip, v);
      }
    });

    // Uses CENTER_HORIZONTAL | BOTTOM; the next handler pairs the same horizontal gravity with
    // TOP.
    layout.findViewById(R.id.centerAboveButton).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        TextTooltip tooltip = new TextTooltip(getActivity(), AndroidResources.getString(R.string.WATCHLIST_LIBRARY),
                AndroidResources.getString(R.string.WATCHLIST_TOOLTIP_MESSAGE), Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM,
                TextTooltip.HighlightMode.RECTANGULAR, TooltipType.DUMMY, false);
        ((BaseActivity)getActivity()).showTooltip(tooltip, v);
      }
    });

    layout.findViewById(R.id.centerBelowButton).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        TextTooltip tooltip = new TextTooltip(getActivity(), AndroidResources.getString(R.string.WATCHLIST_LIBRARY),
                AndroidResources.getString(R.string.WATCHLIST_TOOLTIP_MESSAGE), Gravity.CENTER_HORIZONTAL | Gravity.TOP,
                TextTooltip.HighlightMode.RECTANGULAR, TooltipType.DUMMY, false);
        ((BaseActivity)getActivity()).showTooltip(tooltip, v);
      }
    });

    // Uses END | TOP; this is the only handler that uses END.
    layout.findViewById(R.id.rightBelowButton).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        TextTooltip tooltip = new TextTooltip(getActivity(), AndroidResources.getString(R.string.WATCHLIST_LIBRARY),
                AndroidResources.getString(R.string.WATCHLIST_TOOLTIP_MESSAGE), Gravity.END | Gravity.TOP,
                TextTooltip.HighlightMode.RECTANGULAR, TooltipType.DUMMY, false);
        ((BaseActivity)getActivity()).showTooltip(tooltip, v);
      }
    });
    return layout;
  }

  @Override public BaseSubscription createSubscription (BaseSubscription.SubscriptionKey key, Object... args) {
    // No subscription state is needed, so the shared empty subscription is returned.
    return BaseSubscription.EMPTY;
  }

  @Override
  public String toString() {
    return "Tooltips";
  }
}
