/*
 * Shows a floating bubble with a triangular arrow inside a full-size FrameLayout that is added on
 * top of a host ViewGroup and placed against an anchor view. show and showWhenLaidOut wait for the
 * host's next layout when the anchor is not yet laid out, and showDelayed can post the work for
 * later. showInternal measures the bubble, lets buildLayoutParams choose margins and perhaps flip
 * the vertical side, then attaches the arrow and the bubble. state moves from NEW to SHOWING, then
 * to SHOWED on dismiss or CANCELLED on cancel, and showInternal refuses to run while SHOWING or
 * after CANCELLED. Subclasses supply the anchor's highlight rect and may override the width,
 * offset and touch hooks.
 */
package sab.gt.shared.ui.tooltip;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.compat.AndroidResources;
import res.DimenRes;
import res.LayoutIds;
import res.ViewIds;
import app.shared.ui.component.TriangleDrawable;
import app.shared.util.BaseUIUtil;
import utils.MessageUtils;

public abstract class Tooltip {
  /**
   * default arrow size in pixels
   */
  public static final int ARROW_SIZE = AndroidResources.getDimensionPixels(DimenRes.tooltipArrowSize);
  public final View contentView;
  public final int arrowColor;
  public final boolean fullWidth;
  public final TooltipType type;
  public final FrameLayout container;
  public Integer anchorOffset;
  /**
   * Not final: buildLayoutParams rewrites it when it flips the bubble above or below the anchor,
   * or when it switches a centered bubble to left or right alignment.
   */
  public int gravity;
  public Drawable background;
  /**
   * Replaced by buildLayoutParams whenever the vertical side flips, so the current instance must
   * be attached after that call.
   */
  public View arrowView;
  public Runnable dismissAction;
  public State state;

  public Tooltip(Context ctx, int layout, Drawable background, int arrowColor, int gravity,
                 boolean fullWidth, TooltipType type, boolean dismissOnTouch) {
    this(ctx, layout, background, arrowColor, gravity, fullWidth, type, dismissOnTouch, null);
  }

  public Tooltip(Context ctx, int layout, Drawable background, int arrowColor, int gravity,
                 boolean fullWidth, TooltipType type, boolean dismissOnTouch,
                 Integer anchorOffset) {
    this.background = background;
    this.arrowColor = arrowColor;
    this.anchorOffset = anchorOffset;

    FrameLayout.LayoutParams containerLp =
        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT);
    container = new FrameLayout(ctx);
    container.setLayoutParams(containerLp);
    // Called during construction, so any override runs before the subclass's own fields are set.
    if (isDismissOnTouch()) {
      // The listener returns dismissOnTouch: true consumes the touch, while false lets the host
      // try the views beneath the overlay.
      container.setOnTouchListener((v, event) -> onTouchDismiss(dismissOnTouch, v, event));
    }

    contentView = createView(ctx, layout);
    // consume events on the bubble by default
    contentView.setClickable(true);

    arrowView = createArrowLayout(ctx, background, arrowColor, gravity, anchorOffset);

    this.fullWidth = fullWidth;
    this.gravity = gravity;
    this.type = type;

    state = State.NEW;
  }

  public static void showDelayed(ViewGroup contentView, View anchorView, Tooltip tooltip,
      long delayMillis) {
    // Only the delayed path checks that the host is still attached, because it may have left the
    // window while waiting; a zero or negative delay shows at once. new Handler() binds to the
    // calling thread's looper.
    if (delayMillis > 0) {
      new Handler().postDelayed(() -> showIfAttached(contentView, tooltip, anchorView),
          delayMillis);
    } else {
      tooltip.showInternal(contentView, anchorView);
    }
  }

  public static void show(ViewGroup contentView, Tooltip tooltip, View anchorView) {
    showWhenLaidOut(contentView, tooltip, anchorView, 0);
  }

  public static void showWhenLaidOut(ViewGroup contentView, Tooltip tooltip, View anchorView,
                                     long delayMillis) {
    if ((tooltip != null) && (anchorView != null)) {
      if (anchorView.isLaidOut()) {
        showDelayed(contentView, anchorView, tooltip, delayMillis);
      } else {
        // wait until view is laid out
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
          @Override
          public void onGlobalLayout() {
            // Removed on the first callback so the tooltip is shown once, not after every later
            // layout pass.
            contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            final long delay = Math.max(0, delayMillis);
            showDelayed(contentView, anchorView, tooltip, delay);
          }
        });
      }
    }
  }

  public static void showIfAttached(ViewGroup contentView, Tooltip tooltip, View anchorView) {
    if (contentView.isAttachedToWindow()) {
      tooltip.showInternal(contentView, anchorView);
    }
  }

  public State getState() {
    return state;
  }

  public void reposition(ViewGroup contentView, View anchorView) {
    // The contentView parameter is the host, while this.contentView is the bubble.
    Rect rectOuter = getHighlightRect(anchorView);
    Rect rectInner = getAnchorRect(contentView);
    View oldArrow = arrowView;

    ViewGroup.LayoutParams contentLp =
        buildLayoutParams(contentView, rectOuter, rectInner, anchorView);
    if (arrowView != oldArrow) {
      // gravity flipped, so attach the new arrow in place of the old one
      container.removeView(oldArrow);
      // Read again because it may depend on the gravity that buildLayoutParams just changed.
      rectOuter = getHighlightRect(anchorView);
      container.addView(arrowView, 0,
          new FrameLayout.LayoutParams(rectOuter.width(), rectOuter.height()));
    }

    // update arrow position as well
    FrameLayout.LayoutParams arrowLp = (FrameLayout.LayoutParams) arrowView.getLayoutParams();
    // When the side did not flip, the arrow keeps its earlier size and only its margins change.
    applyMargins(rectOuter, rectInner, arrowLp);
    arrowView.setLayoutParams(arrowLp);

    this.contentView.setLayoutParams(contentLp);
    container.requestLayout();
    contentView.requestLayout();
  }

  public final View getContentView() {
    return contentView;
  }

  public boolean isDismissOnTouch() {
    return true;
  }

  public final void cancel() {
    // Unlike dismiss, this neither marks the tooltip type as shown nor runs the dismiss action,
    // and showInternal refuses a CANCELLED tooltip.
    ViewParent parent = container.getParent();
    if (parent != null) {
      // remove view from parent
      ((ViewGroup) parent).removeView(container);
    }

    state = State.CANCELLED;
  }

  /**
   * Returns the host group's global visible rect, the frame that all margins are measured from.
   */
  public final Rect getAnchorRect(ViewGroup contentView) {
    Rect contentRect;
    contentRect = new Rect();
    contentView.getGlobalVisibleRect(contentRect);

    return contentRect;
  }

  public final View inflateArrow(Context ctx, Drawable border) {
    LayoutInflater infla =
        (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View view = infla.inflate(LayoutIds.tooltipArrow, null);
    ImageView clip = view.findViewById(ViewIds.arrowImage);

    if (border != null) {
      clip.setImageDrawable(border);
    }

    return view;
  }

  public final FrameLayout.LayoutParams buildLayoutParams(ViewGroup contentView, Rect rectOuter,
                                                          Rect rectInner, View anchorView) {
    FrameLayout.LayoutParams contentLp;

    // measure the content view within the available width
    final int maxWidth = contentView.getWidth();
    final int maxHeight = contentView.getHeight();
    int contentWidthSpec =
        View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST);
    this.contentView.measure(contentWidthSpec, View.MeasureSpec.UNSPECIFIED);
    final int contentViewHeight = this.contentView.getMeasuredHeight();
    final int contentViewWidth = this.contentView.getMeasuredWidth();

    // getMaxWidth gives two thirds of the host width, for example 666 for a 1000-pixel host, or
    // MATCH_PARENT for full-width bubbles.
    contentLp = new FrameLayout.LayoutParams(getMaxWidth(maxWidth),
        fullWidth ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT);

    // Full-width bubbles fill the host and get no margins or gravity here.
    if (!fullWidth) {
      final int layoutDirection = contentView.getLayoutDirection();
      int horGravity = Gravity.getAbsoluteGravity(gravity, layoutDirection) & Gravity.HORIZONTAL_GRAVITY_MASK;
      int verGravity = Gravity.getAbsoluteGravity(gravity, layoutDirection) & Gravity.VERTICAL_GRAVITY_MASK;

      Rect rectNew = rectOuter;

      // TOP puts the bubble below the anchor, its top at the highlight's bottom minus the arrow
      // height, and BOTTOM puts it above. Example flip: with a host height of 1000, an anchor top
      // of 850, an anchor bottom of 900 and a bubble height of 200, 1100 >= 1000 and 650 >= 0, so
      // the gravity becomes BOTTOM.
      switch (verGravity) {
        case Gravity.TOP:
          // if bubble does not fit on screen below, render it above
          if (rectOuter.bottom + contentViewHeight >= maxHeight
                  && rectOuter.top - contentViewHeight >= 0) {
            gravity = horGravity | Gravity.BOTTOM;
            verGravity = Gravity.BOTTOM;
            rectNew = getHighlightRect(anchorView);
            // Replaces arrowView only; showInternal and reposition attach it afterwards.
            arrowView = createArrowLayout(container.getContext(), background, arrowColor, gravity, anchorOffset);
          }
          break;
        case Gravity.BOTTOM:
          // if bubble does not fit on screen above its position, render it below
          if (rectOuter.top - contentViewHeight <= 0
              && rectOuter.bottom + contentViewHeight <= maxHeight) {
            verGravity = Gravity.TOP;
            gravity = horGravity | Gravity.TOP;
            rectNew = getHighlightRect(anchorView);
            arrowView = createArrowLayout(container.getContext(), background, arrowColor, gravity, anchorOffset);
          }
          break;
      }

      switch (verGravity) {
        case Gravity.TOP:
          contentLp.topMargin = rectNew.bottom - getArrowHeight()
                                    - rectInner.top;
          break;
        case Gravity.BOTTOM:
          // Example: with a host top of 0, a height of 1000, a highlight top of 650 and an arrow
          // height of 26, the bottom margin is 1000 - 676 = 324.
          contentLp.bottomMargin = maxHeight - (rectNew.top + getArrowHeight()
                                                    - rectInner.top);
          break;
      }

      // try to apply cur gravity
      switch (horGravity) {
        case Gravity.LEFT:
          contentLp.leftMargin = (getLeftOffset(rectNew, rectInner));
          break;
        case Gravity.CENTER_HORIZONTAL:
          int desiredWidth = -1;
          // Positive when the anchor's center lies right of the host's center. The margins shift a
          // centered child so its center lands on the anchor's, and the width cap keeps it inside
          // the host. Example: a host 1000 wide with an anchor center at 300 gives an offset of
          // -200, a leftMargin of -200 and a cap of (500 - 200) * 2 = 600, so a 666-wide bubble
          // shrinks to 600 and spans 0 to 600.
          final int xCenterOffset = rectNew.centerX() - rectInner.centerX();
          // limit the width so the bubble stays centered on the anchor
          if (xCenterOffset < 0) {
            contentLp.leftMargin = xCenterOffset;
            desiredWidth = (rectInner.width() / 2 + xCenterOffset) * 2;
            if (contentLp.width > desiredWidth) {
              contentLp.width = desiredWidth;
            }
          } else if (xCenterOffset > 0) {
            contentLp.rightMargin = -xCenterOffset;
            desiredWidth = (rectInner.width() / 2 - xCenterOffset) * 2;
            if (contentLp.width > desiredWidth) {
              contentLp.width = desiredWidth;
            }
          }

          // A subclass's fixed width wider than the current width replaces centering with edge
          // alignment: anchors left of center align left, and all others align right.
          if (getFixedWidth() != -1) {
            desiredWidth = getFixedWidth();
            if (desiredWidth > contentLp.width) {
              contentLp.width = desiredWidth;
              if (xCenterOffset < 0) {
                contentLp.leftMargin = getLeftOffset(rectNew, rectInner);
                gravity = verGravity | Gravity.LEFT;
              } else {
                contentLp.rightMargin = getRightOffset(rectInner, rectNew);
                gravity = verGravity | Gravity.RIGHT;
              }
            }
          }

          break;
        case Gravity.RIGHT:
          contentLp.rightMargin = getRightOffset(rectInner, rectNew);
          break;
      }

      // If the bubble (its set width, or its measured width when wrapping) is wider than the host
      // minus both margins, it is narrowed to one pixel less than that space.
      int availableWidth = maxWidth - contentLp.leftMargin
                               - contentLp.rightMargin;
      int currentWidth = contentLp.width != ViewGroup.LayoutParams.WRAP_CONTENT ? contentLp.width : contentViewWidth;
      if (availableWidth < currentWidth) {
        contentLp.width = availableWidth - 1;
      }

      contentLp.gravity = gravity;
    }

    return contentLp;
  }

  public final void dismiss() {
    ViewParent parent = container.getParent();
    if (parent != null) {
      // remove view from parent
      ((ViewGroup) parent).removeView(container);
      if (type != null) {
        // save dialog has been shown
        type.saveAsShown();
      }
      // Only an attached tooltip is marked SHOWED and has its type saved; a SHOWED tooltip can be
      // shown again, since showInternal blocks only SHOWING and CANCELLED.
      state = State.SHOWED;
    }

    // The dismiss action runs on every call, even when the tooltip was not attached.
    if (dismissAction != null) {
      // run custom action due dismiss
      dismissAction.run();
    }
  }

  public void setDismissListener(Runnable dismissAction) {
    this.dismissAction = dismissAction;
  }

  public int getArrowOffset() {
    return 0;
  }

  public int getLeftOffset(Rect rFrame, Rect rLayout) {
    // Left edge of the anchor relative to the host, minus a fixed 8 pixels; getRightOffset mirrors
    // this for the right edges.
    return rFrame.left - rLayout.left - 8;
  }

  public int getRightOffset(Rect rLayout, Rect rFrame) {
    return rLayout.right - rFrame.right - 8;
  }

  public int getMaxWidth(int width) {
    return fullWidth ? ViewGroup.LayoutParams.MATCH_PARENT : width * 2 / 3;
  }

  public abstract Rect getHighlightRect(View anchorView);

  public int getGravity() {
    return gravity;
  }

  public int getFixedWidth() {
    return -1;
  }

  /**
   * 1.3 times ARROW_SIZE, truncated; for example, an arrow size of 20 gives 26.
   */
  public int getArrowHeight() {
    return (int) (ARROW_SIZE * 1.3);
  }

  public void onPrepare(FrameLayout container) {

  }

  public final View createArrowLayout(Context ctx, Drawable border, int triangleBg, int gravity,
                                      Integer arrowOffset) {
    TriangleDrawable triangle = new TriangleDrawable(triangleBg, arrowOffset);
    LinearLayout arrowView = (LinearLayout) inflateArrow(ctx, border);
    // check whether the arrow points up
    final boolean up = (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP;

    // Builds a column ARROW_SIZE wide and twice as tall, made of the triangle square and a square
    // of solid arrow color. For an upward arrow the triangle sits on top with the color block
    // below it; for a downward arrow the color block comes first.
    LinearLayout linearLayout = new LinearLayout(ctx);
    linearLayout.setOrientation(LinearLayout.VERTICAL);

    ImageView imageView = new ImageView(ctx);
    if (up) {
      triangle.setDirection(TriangleDrawable.Direction.NORTH);
    } else {
      triangle.setDirection(TriangleDrawable.Direction.SOUTH);
    }
    imageView.setImageDrawable(triangle);

    LinearLayout.LayoutParams imageLp = new LinearLayout.LayoutParams(ARROW_SIZE, ARROW_SIZE);
    linearLayout.addView(imageView, imageLp);

    View colorView = new View(ctx);
    colorView.setBackgroundColor(triangleBg);
    linearLayout.addView(colorView, up ? 1 : 0, imageLp);
    LinearLayout.LayoutParams linearLp =
        new LinearLayout.LayoutParams(ARROW_SIZE, ARROW_SIZE * 2);

    if (up) {
      // getArrowOffset pads the column on the side the triangle points to.
      linearLp.setMargins(0, getArrowOffset(), 0, 0);
    } else {
      linearLp.setMargins(0, 0, 0, getArrowOffset());
    }
    // The column goes after the first child of the inflated layout for an upward arrow and before
    // all its children for a downward one.
    arrowView.addView(linearLayout, up ? 1 : 0, linearLp);
    arrowView.setElevation(AndroidResources.getDimensionPixels(DimenRes.tooltipElevation));

    return arrowView;
  }

  public View createView(Context ctx, int layout) {
    LayoutInflater infla = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View contentView = infla.inflate(layout, null);

    return contentView;
  }

  public final void applyMargins(Rect rectOuter, Rect rectInner, FrameLayout.LayoutParams arrowLp) {
    if (BaseUIUtil.isRtlLayout()) {
      // apply right margin in layout direction
      arrowLp.rightMargin = rectInner.right - rectOuter.right;
    } else {
      // apply default left margin
      arrowLp.leftMargin = rectOuter.left - rectInner.left;
    }
    arrowLp.topMargin = rectOuter.top - rectInner.top;
  }

  public final boolean onTouchDismiss(boolean dismissOnTouch, View v, MotionEvent event) {
    final int action = event.getAction();
    // Other actions, such as ACTION_DOWN, leave the tooltip showing but are still consumed or
    // passed on according to dismissOnTouch.
    if (action == MotionEvent.ACTION_UP) {
      // dismiss on simple click action
      dismiss();
    }

    return dismissOnTouch;
  }

  public final void showInternal(ViewGroup contentView, View anchorView) {
    // A second show while SHOWING only logs a warning; the NEW and SHOWED states go ahead.
    if ((state != State.CANCELLED) && (state != State.SHOWING)) {
      // Clearing first stops a repeat show from adding the arrow and the bubble a second time.
      container.removeAllViews();

      onPrepare(container);

      Rect rectOuter = getHighlightRect(anchorView);
      Rect rectInner = getAnchorRect(contentView);
      ViewGroup.LayoutParams contentLp =
          buildLayoutParams(contentView, rectOuter, rectInner, anchorView);

      // Read again after buildLayoutParams, which may have flipped the side and replaced
      // arrowView, so the arrow is sized for the final side.
      rectOuter = getHighlightRect(anchorView);
      FrameLayout.LayoutParams arrowLp =
          new FrameLayout.LayoutParams(rectOuter.width(), rectOuter.height());
      applyMargins(rectOuter, getAnchorRect(contentView), arrowLp);
      // The arrow is added before the bubble, so the bubble draws above it when their elevations
      // are equal.
      container.addView(arrowView, arrowLp);
      container.addView(this.contentView, contentLp);

      contentView.addView(container);
      state = State.SHOWING;
    } else {
      MessageUtils.logWarning("ignored Tooltip.show(...) - state.ordinal() = " + state.ordinal());
    }
  }

  public enum State {
    NEW, SHOWING, SHOWED, CANCELLED
  }
}
