/*
 * Text tooltip with a title, body, optional icon and optional close button, shown over an optional
 * circular or rectangular highlight of the anchor. Its getHighlightRect squares the anchor rect
 * for circular highlights and stretches it by the arrow's length on the side where the bubble
 * opens. The base Tooltip uses that rect to size and place the arrow and bubble.
 */
package sab.gt.shared.ui.tooltip;

import android.content.Context;
import android.graphics.Rect;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.compat.AndroidResources;
import res.ColorIds;
import res.DimenRes;
import res.Drawables;
import res.LayoutIds;
import res.ViewIds;
import app.shared.util.BaseUIUtil;

public class TextTooltip extends Tooltip {
  public final HighlightMode highlightMode;

  public enum HighlightMode {
    CIRCULAR, RECTANGULAR, NONE;
  }

  public TextTooltip(Context ctx, int iconRes, String title, String body,
                     int gravity, HighlightMode highlightMode,
                     TooltipType type, boolean dismissOnTouch) {
    // The layout must contain the icon view, which is made visible only in this constructor.
    this(ctx, title, body, gravity, highlightMode, type, dismissOnTouch);

    // apply icon
    ImageView view = getContentView().findViewById(ViewIds.icon);
    view.setImageResource(iconRes);
    view.setVisibility(View.VISIBLE);
  }

  public TextTooltip(Context ctx, String title, String body, int gravity,
                     HighlightMode highlightMode, TooltipType type, boolean dismissOnTouch) {
    // Uses the standard text tooltip layout and the theme's tooltip background as the arrow color,
    // with no styled body and no arrow offset.
    this(ctx, title, body, null, gravity, highlightMode, type, LayoutIds.textTooltip,
        BaseUIUtil.getThemeColor(ctx, ColorIds.tooltipBackground), null, dismissOnTouch);
  }

  public TextTooltip(Context ctx, String title, String body, Spanned bodyRef, int gravity,
                     HighlightMode highlightMode, TooltipType type, int layout, int arrowColor,
                     Integer arrowOffset, boolean dismissOnTouch) {
    // NONE passes no highlight drawable; CIRCULAR picks the circle and any other mode the
    // rectangle. The bubble is never full width here.
    super(ctx, layout, highlightMode == HighlightMode.NONE ? null
                           : AndroidResources.getDrawable(highlightMode == HighlightMode.CIRCULAR ?
                                             Drawables.highlightCircle : Drawables.highlightRect), arrowColor, gravity, false,
        type, dismissOnTouch, arrowOffset);

    this.highlightMode = highlightMode;

    // apply content
    TextView view = getContentView().findViewById(ViewIds.title);
    if (view != null) {
      view.setText(title);
    }
    view = getContentView().findViewById(ViewIds.body);
    if (view != null) {
      if (bodyRef != null) {
        view.setText(bodyRef);
      } else {
        view.setText(body);
      }
    }

    // register close handler
    View close = getContentView().findViewById(ViewIds.close);
    if (close != null) {
      close.setOnClickListener(this::onCloseClicked);
    }
  }

  public final void onCloseClicked(View src) {
    dismiss();
  }

  @Override
  public Rect getHighlightRect(View view) {
    Rect rect = new Rect();
    view.getGlobalVisibleRect(rect);
    if (highlightMode == HighlightMode.CIRCULAR) {
      // Example: a 100 x 40 rect has a diff of 60, so each side moves in by 30, leaving a 40 x 40
      // square. An odd diff of 1 halves to 0, so a 41 x 40 rect stays as it is.
      if (rect.height() > rect.width()) {
        final int diff = rect.height() - rect.width();
        rect.top = rect.top + diff / 2;
        rect.bottom = rect.bottom - diff / 2;
      } else if (rect.width() > rect.height()) {
        final int diff = rect.width() - rect.height();
        rect.left = rect.left + diff / 2;
        rect.right = rect.right - diff / 2;
      }
    }

    // TOP opens the bubble below the anchor, so the rect grows down by twice ARROW_SIZE, while
    // BOTTOM grows it up by the same amount.
    switch (getGravity() & Gravity.VERTICAL_GRAVITY_MASK) {
      case Gravity.TOP:
        rect.bottom = rect.bottom + ARROW_SIZE * 2;
        break;
      case Gravity.BOTTOM:
        rect.top = rect.top - ARROW_SIZE * 2;
        break;
    }

    return rect;
  }

  @Override
  public View createView(Context ctx, int layout) {
    // Runs inside the Tooltip constructor before highlightMode is assigned, so it must not depend
    // on fields of this class.
    View res = super.createView(ctx, layout);
    res.setElevation(AndroidResources.getDimensionPixels(DimenRes.tooltipElevation));
    return res;
  }
}
