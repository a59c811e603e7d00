/*
 * Shows a tooltip with a record's status and details, drawn inside a parent group and pointing at
 * an anchor view. show takes a snapshot of the anchor as a bitmap, builds a RecordTooltip from
 * that snapshot and the record, and passes it to Tooltip.show. While the tooltip is showing,
 * layout changes of the anchor reposition it. dismiss cancels the tooltip and clears the
 * reference, so a later show has to build a new one.
 */
package app.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.transition.TransitionManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.compat.AndroidResources;

import control.Record;

import res.ColorIds;
import res.DimenRes;
import res.LayoutIds;
import res.ViewIds;

import app.shared.util.TradeUtils;
import sab.gt.shared.ui.tooltip.Tooltip;
import app.shared.util.BaseUIUtil;

public class RecordTooltipController {

    public final ViewGroup parent;
    public final View anchor;
    /**
     * Null before the first show and after dismiss; isShowing checks for null as well as for the
     * SHOWING state.
     */
    public RecordTooltip tooltip;
    public Record record;

    public RecordTooltipController(ViewGroup parent, View anchor) {
        this.parent = parent;
        this.anchor = anchor;

        // Registered once, in the constructor, so every layout change of the anchor reaches
        // onAnchorLayoutChange; that method does nothing unless a tooltip is showing.
        anchor.addOnLayoutChangeListener(this::onAnchorLayoutChange);
    }

    /**
     * Needs an anchor that has been laid out, because Bitmap.createBitmap rejects a zero width or
     * height; the bitmap matches the anchor's size exactly.
     */
    public final BitmapDrawable captureAnchorDrawable(){
        Context ctx = parent.getContext();
        Bitmap bitmap = Bitmap.createBitmap(anchor.getWidth(), anchor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        BitmapDrawable drawable = new BitmapDrawable(ctx.getResources(), bitmap);
        // Drawing after the drawable is created still works, because the BitmapDrawable wraps the
        // same bitmap that the canvas paints into.
        anchor.draw(canvas);
        return drawable;
    }

    /**
     * Does nothing when no tooltip exists, so it can be called any number of times.
     */
    public void dismiss(){
        if (tooltip != null) {
            tooltip.cancel();
            tooltip = null;
        }
    }

    public final boolean isShowing() {
        return tooltip != null && tooltip.getState() == Tooltip.State.SHOWING;
    }

    /**
     * The parameter list matches View.OnLayoutChangeListener so the method can be registered as a
     * method reference; the coordinates are ignored, and reposition measures parent and anchor
     * again instead.
     */
    public final void onAnchorLayoutChange(View view, int left, int top, int right, int bottom,
                                      int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (isShowing()) {
            tooltip.reposition(parent, anchor);
        }
    }

    /**
     * Returns true only when a tooltip in the SHOWING state was closed; a tooltip in any other
     * state is left in place. Callers can use the result to tell whether the call closed something
     * visible.
     */
    public boolean dismissIfShowing() {
        if (isShowing()){
            dismiss();
            return true;
        } else {
            return false;
        }
    }

    public void show(Record record){
        this.record = record;
        // Begins a delayed transition on parent before the tooltip is added, so that the layout
        // changes that follow in this frame are animated.
        TransitionManager.beginDelayedTransition(parent);


        BitmapDrawable anchorDrawable = captureAnchorDrawable();
        tooltip = new RecordTooltip(parent.getContext(), anchorDrawable, this.record);
        Tooltip.show(parent, tooltip, anchor);
    }

    public static class RecordTooltip extends Tooltip {
        /**
         * Computed once when the class is initialised. It is used both as the arrow offset and to
         * extend the highlight rectangle.
         */
        public static final int margin = AndroidResources.getDimensionPixels(DimenRes.tooltipMargin);

        public RecordTooltip(Context context, Drawable anchorDrawable, Record record) {
            // The gravity is LEFT|TOP in left-to-right layouts and RIGHT|TOP in right-to-left
            // layouts.
            super(context, LayoutIds.recordTooltip, anchorDrawable, BaseUIUtil.getThemeColor(context, ColorIds.tooltipBackground),
                    (BaseUIUtil.isRtlLayout() ? Gravity.RIGHT:Gravity.LEFT)
                            | Gravity.TOP, false, null, true);

            View contentView = this.getContentView();
            View iconFrame = contentView.findViewById(ViewIds.tooltipStatusFrame);
            ImageView icon = contentView.findViewById(ViewIds.tooltipStatusIcon);
            TextView labelText = contentView.findViewById(ViewIds.tooltipStatusLabel);

            // The icon and the label both come from one status string id. The icon frame is shown
            // only when both resources resolve; if either one is Resources.ID_NULL, the whole
            // frame is hidden.
            int l1StringId = BaseUIUtil.formattedStatusStringIdForStatusChar(record, record.getStatusChar(), true);
            int iconRes = BaseUIUtil.getTradeIconRes(l1StringId);
            int typeRes = BaseUIUtil.getOrderTypeColorRes(l1StringId);
            if (iconRes != Resources.ID_NULL && typeRes != Resources.ID_NULL) {
                icon.setImageResource(iconRes);
                labelText.setText(typeRes);
            } else {
                iconFrame.setVisibility(View.GONE);
            }

            View bodyGroup = contentView.findViewById(ViewIds.tooltipDetailsGroup);
            // The details group is hidden when the record has no details, and its text is filled
            // only when the group is visible.
            boolean hasDetails = TradeUtils.hasDetails(record);
            BaseUIUtil.setVisibleOrGone(bodyGroup, hasDetails);
            if (hasDetails) {
                TextView tv = contentView.findViewById(ViewIds.tooltipDetailsText);
                tv.setText(TradeUtils.joinHtmlLines(record.getDetailLines()));
            }
        }

        @Override
        public int getArrowOffset() {
            return margin;
        }

        @Override
        public int getLeftOffset(Rect anchorRect, Rect alignRect) {
            // In left-to-right layouts the left edge uses the fixed side-offset dimension; in
            // right-to-left layouts it uses the base class's right offset instead.
            return BaseUIUtil.isRtlLayout() ? super.getRightOffset(anchorRect, alignRect): AndroidResources.getDimensionPixels(DimenRes.tooltipSideOffset);
        }

        @Override
        public int getRightOffset(Rect anchorRect, Rect alignRect) {
            // Mirrors getLeftOffset: the fixed side offset moves to the right edge in
            // right-to-left layouts, and the base calculation applies otherwise.
            return BaseUIUtil.isRtlLayout() ? AndroidResources.getDimensionPixels(DimenRes.tooltipSideOffset): super.getRightOffset(anchorRect, alignRect);
        }

        @Override
        public int getMaxWidth(int availableWidth) {
            // Ignores availableWidth and returns WRAP_CONTENT, so the tooltip's content decides
            // its width.
            return ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        @Override
        public Rect getHighlightRect(View anchor) {
            // Starts from the anchor's visible area in window coordinates and extends it by
            // ARROW_SIZE plus margin on the side named by the vertical gravity. For example, TOP
            // moves rect.bottom down by that amount and BOTTOM moves rect.top up by it; any other
            // vertical gravity leaves the rectangle unchanged.
            Rect rect = new Rect();
            anchor.getGlobalVisibleRect(rect);
            // Resolves relative START and END values against the content's layout direction, so
            // the switch only has to handle absolute values.
            final int absoluteGravity = Gravity.getAbsoluteGravity(getGravity(), this.getContentView().getLayoutDirection());
            switch (absoluteGravity & Gravity.VERTICAL_GRAVITY_MASK) {
                case Gravity.BOTTOM:
                    rect.top -= Tooltip.ARROW_SIZE + margin;
                    break;
                case Gravity.TOP:
                    rect.bottom += Tooltip.ARROW_SIZE + margin;
                    break;
            }
            return rect;
        }

        @Override
        public void onPrepare(FrameLayout contentParent) {
            LayoutInflater inflater = LayoutInflater.from(contentParent.getContext());
            // Inflated with no root and then added with explicit MATCH_PARENT params, so the
            // blocker covers the whole content parent.
            View blocker = inflater.inflate(LayoutIds.tooltipBlocker, null);
            contentParent.addView(blocker, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
    }
}
