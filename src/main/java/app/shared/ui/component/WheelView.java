/*
 * Vertical ScrollView that shows a fixed set of reused TextViews as a picker over an
 * IndexedDataSource. The scroll position stays near centerOffset: once a drag or fling moves past
 * one item height, updateItems changes the adapter's current index, shifts texts between views,
 * refills the others from the adapter and scrolls back near the centre. Touch handling moves
 * touchState among -1 (idle), 0 (down), 3 (dragging) and 4 (flinging), and setting scrollState to
 * 0 snaps to the nearest row and notifies listeners. Subclasses supply the item views, text paint,
 * selection drawing and selection offset, and setVisibleItems has to run before any item views
 * exist.
 */
package app.shared.ui.component;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.text.Layout;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Scroller;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import res.ColorRes;
import res.DimenRes;
import res.Drawables;
import res.LayoutIds;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import utils.NumberUtils;

public abstract class WheelView extends ScrollView {
    public GradientDrawable bottomShadow;
    public LinearLayout container;
    public int[] gradientColors;
    public Drawable highlightDrawable;
    public TextPaint measurePaint;
    public TextPaint textPaint;
    public int textPadding;
    public GradientDrawable topShadow;
    public int visibleItems;
    /**
     * scrollState is set to 1 when a drag starts, to 2 when a fling starts and to 0 when motion
     * ends.
     */
    public int backgroundRes, highlightRes, itemHeight, maxFlingVelocity, minFlingVelocity, paddingEnd, paddingStart, paddingEndExtra, scrollState;
    /**
     * touchOffset holds the movement at the moment a drag began, so scrolling starts from zero
     * instead of jumping by the touch slop. lastTouchY is Integer.MIN_VALUE when no move has been
     * handled yet.
     */
    public int touchDownY, touchOffset, touchSlop, touchState, lastTouchY;
    public IndexedDataSource adapter;
    /**
     * The scrollY at which the middle of the item stack lines up with the middle of the view; it
     * is recomputed on every updateItems call.
     */
    public int centerOffset;
    /**
     * itemCount is 0 until rebuildItems sets it to visibleItems + 2.
     */
    public int itemCount, textSize, textWidth;
    /**
     * Holds the item TextViews in the same order as the container's children; updateItems indexes
     * into it.
     */
    public ArrayList itemViews;
    public final List scrollListeners;

    public WheelView(Context context) {
        super(context);

        this.adapter = null;
        this.textWidth = 0;
        this.extraSpace = 0;
        this.visibleItems = 5;
        this.itemViews = new ArrayList();
        this.scrollState = 0;
        this.touchState = -1;
        this.scrollListeners = new LinkedList();
        this.highlightRes = 0;
        // init calls the overridable loadDimensions before any subclass constructor body runs, so
        // overrides must not depend on subclass instance fields.
        this.init(context);
    }

    /**
     * Measures the height for visibleItems rows and records the first child's measured height as
     * itemHeight. For example, rows 40 px tall with 5 visible items give 200, unless the suggested
     * minimum is larger.
     */
    private int getDesiredHeight() {
        int desiredHeight = 0;
        View child = this.container.getChildAt(0);
        if (null != child) {
            desiredHeight = child.getMeasuredHeight();
        }
        this.itemHeight = desiredHeight;
        return Math.max(this.itemHeight * this.visibleItems, this.getSuggestedMinimumHeight());
    }

    private int getMaxTextLength() {
        IndexedDataSource adapter = this.getAdapter();
        if (adapter == null) {
            return 0;
        }

        // Uses the adapter's own maximum length when it reports a positive value.
        int c = adapter.getMaxTextLength();
        if (c > 0)
            return c;

        // Otherwise use the longest text among the items around the current one
        String element = null;
        // Otherwise scans a window around the current index, clipped to the list. For example,
        // current 10 with 5 visible scans indexes 8 through 14.
        for (int i = Math.max(adapter.getCurrentIndex() - this.visibleItems / 2, 0); i < Math.min(adapter.getCurrentIndex() + this.visibleItems, adapter.getSize()); i++) {
            String item = adapter.getItem(i);
            if (item != null) {
                if (element == null) {
                    element = item;
                } else if (element.length() < item.length()) {
                    element = item;
                }
            }
        }

        return element != null ? element.length() : 0;
    }

    public List getItemViews() {
        return this.itemViews;
    }

    public final void scrollByDelta(int totalDelta, int delta) {
        int scrollY = this.getScrollY() - delta;
        // Pins the scroll to the centre when the first item is current and the move would go
        // beyond the top, or when the last full window is showing and the move would go beyond the
        // bottom.
        if (this.adapter.getCurrentIndex() == 0 && scrollY > this.centerOffset || this.adapter.getCurrentIndex() + this.visibleItems == this.adapter.getSize() && scrollY < this.centerOffset) {
            this.scrollTo(0, this.centerOffset);
        } else {

            int centerOffset = this.centerOffset - scrollY;
            // Moves within one item height are plain scrolls. Larger moves change the adapter
            // index and reuse the views instead.
            if (scrollY >= this.centerOffset + this.itemHeight || scrollY < this.centerOffset - this.itemHeight) {
                if (this.itemHeight > 0) {
                    // Example with itemHeight 40 and centerOffset 40: a delta of −45 gives scrollY
                    // 85 and a local offset of −45. The remainder is −(−45 % 40) = 5 and the step
                    // is −45 / 40 = −1, so updateItems(5, −1) ends at scrollY 45.
                    int remainder = -(centerOffset % this.itemHeight);
                    this.updateItems(remainder, centerOffset / this.itemHeight);
                }
            } else {
                this.scrollTo(0, scrollY);
            }
        }
    }

    public void setBackgroundRes(int resId) {
        this.backgroundRes = resId;
    }

    public void setHighlightRes(int resId) {
        this.highlightRes = resId;
    }

    /**
     * The view's typeface is copied into textPaint first, and then the whole paint is copied back
     * into the view. The row ends up with the size and colour from createTextPaint together with
     * its own typeface.
     */
    public void addItemView(ItemViewHolder viewHolder) {
        TextView textView = viewHolder.getTextView();
        this.itemViews.add(textView);
        this.textPaint.setTypeface(textView.getTypeface());
        textView.getPaint().set(this.textPaint);
        this.container.addView(viewHolder.getItemView());
    }

    public void addScrollListener(ItemPositionListener listener) {
        this.scrollListeners.add(listener);
    }

    public int getItemCount() {
        return this.itemCount;
    }

    public abstract int getSelectionOffset();

    public IndexedDataSource getAdapter() {
        return this.adapter;
    }

    /**
     * The text width is the character count times the rounded-up width of the digit "0", plus
     * textPadding. For example, 6 characters with "0" measuring 11.3 px gives 6 × 12 = 72 plus
     * padding.
     */
    public final int measureWidth(int widthSize, int widthMode) {
        this.updatePaints();
        boolean usedDynamicWidth = false;
        int maxTextLength = this.getMaxTextLength();
        if (maxTextLength > 0) {
            this.textWidth = (int) ((float) maxTextLength * (float) Math.ceil(Layout.getDesiredWidth("0", this.measurePaint)));
        } else {
            this.textWidth = 0;
        }

        this.textWidth += this.textPadding;

        this.extraSpace = 0;

        int maxWidth;
        // When the width is not exact, the wheel asks for the text width plus both end paddings,
        // or the suggested minimum if that is larger. It only falls back to the available width
        // when an AT_MOST limit is smaller than that.
        if (widthMode != MeasureSpec.EXACTLY) {
            maxWidth = Math.max(this.textWidth + this.paddingEnd + this.paddingEndExtra, this.getSuggestedMinimumWidth());

            if (widthMode == MeasureSpec.AT_MOST && widthSize < maxWidth) {
                usedDynamicWidth = true;
            } else {
                widthSize = maxWidth;
            }
        } else {
            usedDynamicWidth = true;
        }

        if (usedDynamicWidth) {
            // In the fitted case, textWidth becomes paddingStart plus whatever remains of the
            // given width after the start and end paddings.
            maxWidth = widthSize - this.paddingStart - this.paddingEnd - this.paddingEndExtra;
            if (maxWidth <= 0) {
                this.extraSpace = 0;
                this.textWidth = 0;
            }

            if (this.extraSpace > 0) {
                int currentWidth = this.textWidth;
                this.textWidth = (int) ((double) currentWidth * maxWidth / (currentWidth + this.extraSpace));
                this.extraSpace = maxWidth - this.textWidth;
            } else {
                this.textWidth = this.paddingStart + maxWidth;
            }
        }

        return widthSize;
    }

    public void stopScrolling() {
        // Cancels any pending fling frame and resets the touch and scroll state. The following
        // updateItems(0, 0) refills the texts and recentres the scroll.
        if (this.flingRunnable != null) {
            Handler handler = this.getHandler();
            if (handler != null)
                handler.removeCallbacks(this.flingRunnable);
            this.flingRunnable.stopFling();
        }

        this.updateItems(0, 0);
    }

    public Drawable getHighlightDrawable() {
        return this.highlightDrawable;
    }

    public LinearLayout getContainer() {
        return this.container;
    }

    public abstract ItemViewHolder createItemView(LayoutInflater inflater);

    public abstract TextPaint createTextPaint(int textSize);

    public abstract void drawSelection(Canvas canvas);

    public abstract void drawOverlay(Canvas canvas);

    @Override
    public void onDraw(Canvas canvas) {
        // The selection is drawn over the scrolled content that super draws, and only when a
        // highlight drawable was loaded; the overlay is drawn last so it sits on top.
        super.onDraw(canvas);

        if (this.highlightDrawable != null) {
            this.drawSelection(canvas);
        }

        this.drawOverlay(canvas);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The action codes are MotionEvent constants: 0 is down, 1 is up, 2 is move. A move steals
        // the gesture from the child rows only once it passes the touch slop.
        int action = ev.getAction();
        int currentY = (int) ev.getY();
        switch (action) {
            case 0:
                // During a fling the down position is left as it was; onTouchEvent catches that
                // fling instead.
                if (this.touchState != 4) {
                    this.touchDownY = currentY;
                    this.touchState = 0;
                }

                this.lastTouchY = Integer.MIN_VALUE;
                break;
            case 1:
                this.touchState = -1;
                this.setScrollState(0);
                break;
            case 2:
                if (this.touchState == 0) {
                    int deltaY = currentY - this.touchDownY;
                    if (this.checkStartDrag(deltaY)) {
                        return true;
                    }
                }
                break;
        }

        return false;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int width = this.measureWidth(widthSize, widthMode);
        this.container.setMinimumWidth(width);
        // The scroll content is measured at exactly the computed width, so the rows fill it.
        widthSize = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        this.measureChild(this.container, widthSize, heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int oldHeight = this.itemHeight;
        // When the height is not exact, it is the desired height, capped by an AT_MOST limit.
        if (heightMode != MeasureSpec.EXACTLY) {
            int desiredHeight = this.getDesiredHeight();
            if (heightMode == MeasureSpec.AT_MOST) {
                heightSize = Math.min(desiredHeight, heightSize);
            } else {
                heightSize = desiredHeight;
            }
        }

        this.setMeasuredDimension(width, heightSize);
        // A change in row height alters centerOffset, so the texts and the scroll position are
        // rebuilt.
        if (oldHeight != this.itemHeight) {
            this.updateItems(0, 0);
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // centerOffset depends on getHeight, so a resize stops any fling and recentres.
        this.stopScrolling();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        ev.getX();
        int currentY = (int) ev.getY();

        // The tracker is obtained lazily and recycled on up and cancel, so each gesture starts
        // with a new one.
        if (this.velocityTracker == null) {
            this.velocityTracker = VelocityTracker.obtain();
        }

        this.velocityTracker.addMovement(ev);
        switch (action) {
            case 0:
                if (this.touchState != 4) {
                    this.touchState = 0;
                    if (this.tapRunnable == null)
                        this.tapRunnable = new TapRunnable();

                    // After the tap timeout, TapRunnable moves a still-pressed touch out of state
                    // 0.
                    this.postDelayed(this.tapRunnable, ViewConfiguration.getTapTimeout());
                } else {
                    // A down that lands while a fling is running stops it and starts a drag at
                    // once, with no slop check. Edge touches are refused.
                    if (ev.getEdgeFlags() != 0) {
                        return false;
                    }

                    // Setting touchState to 3 makes FlingRunnable.run return on its next frame
                    // without reposting.
                    this.touchState = 3;
                    this.touchOffset = 0;
                    this.setScrollState(1);
                }

                this.touchDownY = currentY;
                this.lastTouchY = Integer.MIN_VALUE;
                break;
            case 1:
                // Releasing before a drag started just returns to idle.
                if (this.touchState == 0 || this.touchState == 1 || this.touchState == 2) {
                    this.touchState = -1;
                } else if (this.touchState == 3) {
                    VelocityTracker velocityTracker = this.velocityTracker;
                    // The velocity is in pixels per second, capped at maxFlingVelocity.
                    velocityTracker.computeCurrentVelocity(1000, this.maxFlingVelocity);
                    int yVelocity = (int) velocityTracker.getYVelocity();
                    // A fast enough release starts a fling with the velocity negated. Slower
                    // releases go straight to state 0, which snaps to the nearest row.
                    if (Math.abs(yVelocity) > this.minFlingVelocity) {
                        if (this.flingRunnable == null)
                            this.flingRunnable = new FlingRunnable();

                        this.flingRunnable.startFling(-yVelocity);
                        this.setScrollState(2);
                    } else {
                        this.touchState = -1;
                        this.setScrollState(0);
                    }
                }

                if (this.velocityTracker != null) {
                    this.velocityTracker.recycle();
                    this.velocityTracker = null;
                }
                break;
            case 2:
                int totalDeltaY = currentY - this.touchDownY;
                if (this.touchState == 0 || this.touchState == 1 || this.touchState == 2) {
                    this.checkStartDrag(totalDeltaY);
                } else if (this.touchState == 3 && currentY != this.lastTouchY) {
                    // Distance since the drag began, minus the slop that was already used up.
                    int delta = totalDeltaY - this.touchOffset;
                    // The movement since the last event drives the scroll. On the first move of a
                    // drag, the whole distance since the drag began is used instead.
                    this.scrollByDelta(delta, this.lastTouchY != Integer.MIN_VALUE ? currentY - this.lastTouchY : delta);
                    this.lastTouchY = currentY;
                }
                break;
            case 3:
                this.touchState = -1;
                this.setScrollState(0);
                if (this.velocityTracker != null) {
                    this.velocityTracker.recycle();
                    this.velocityTracker = null;
                }
                break;
        }

        // Every event is consumed, so the wheel keeps receiving the rest of the gesture.
        return true;
    }

    public void init(Context context) {
        ViewConfiguration viewConfig = ViewConfiguration.get(context);
        this.touchSlop = viewConfig.getScaledTouchSlop();
        this.minFlingVelocity = viewConfig.getScaledMinimumFlingVelocity();
        // Flings are capped at one sixth of the system maximum velocity.
        this.maxFlingVelocity = viewConfig.getScaledMaximumFlingVelocity() / 6;
        // Dimensions have to load before updatePaints, which reads textSize, gradientColors,
        // highlightRes and backgroundRes.
        this.loadDimensions(context.getResources());
        // The container is the ScrollView's single child and holds every item view.
        this.container = (LinearLayout) ((LayoutInflater) context.getSystemService("layout_inflater")).inflate(LayoutIds.wheel_container, null, false);
        this.setFocusable(false);
        this.setFadingEdgeLength(0);
        this.addView(this.container);
        this.setVerticalScrollBarEnabled(false);
        this.updatePaints();
        this.setFillViewport(true);
    }

    public final void rebuildItems() {
        this.container.removeAllViews();
        this.itemViews.clear();
        LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService("layout_inflater");
        // Two more views than visible rows. For example, 5 visible items give 7 views; with height
        // equal to 5 rows, centerOffset works out to one row height.
        this.itemCount = this.visibleItems + 2;

        for (int i = 0; i < this.itemCount; i++) {
            ItemViewHolder viewHolder = this.createItemView(inflater);
            addItemView(viewHolder);
        }
    }

    public void loadDimensions(Resources resources) {
        this.setWheelTextSize((int) resources.getDimension(DimenRes.wheel_text_size));
        this.textPadding = (int) resources.getDimension(DimenRes.wheel_text_padding);
        this.paddingEndExtra = this.paddingEnd = (int) resources.getDimension(DimenRes.wheel_padding_end);
        this.paddingStart = (int) resources.getDimension(DimenRes.wheel_padding_start);
        // The end colour is listed twice, so each gradient reaches its end colour halfway and
        // stays there.
        int[] colors = new int[]{resources.getColor(ColorRes.wheel_fade_start), resources.getColor(ColorRes.wheel_fade_end), resources.getColor(ColorRes.wheel_fade_end)};
        this.gradientColors = colors;
        this.setBackgroundRes(Drawables.wheel_background);
        this.setHighlightRes(Drawables.wheel_highlight);
    }

    /**
     * Each object is created only once. Later calls to setWheelTextSize or setHighlightRes do not
     * change paints or drawables that already exist.
     */
    public final void updatePaints() {
        if (this.measurePaint == null) {
            this.measurePaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | TextPaint.FAKE_BOLD_TEXT_FLAG);
            this.measurePaint.setTextSize(this.textSize);
        }

        if (this.textPaint == null) {
            this.textPaint = this.createTextPaint(this.textSize);
        }

        if (this.highlightDrawable == null && this.highlightRes != 0) {
            this.highlightDrawable = AppCompatResources.getDrawable(this.getContext(), this.highlightRes);
        }

        if (this.topShadow == null) {
            this.topShadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, this.gradientColors);
        }

        if (this.bottomShadow == null) {
            this.bottomShadow = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, this.gradientColors);
        }

        // Integer.MAX_VALUE means no background resource is applied.
        if (this.backgroundRes != Integer.MAX_VALUE) {
            this.setBackgroundResource(this.backgroundRes);
        }
    }

    /**
     * Only redraws; the item texts show the new adapter's data after the next updateItems call.
     */
    public void setAdapter(IndexedDataSource adapter) {
        this.adapter = adapter;
        this.invalidate();
    }

    /**
     * Replaces all item views with new empty ones; their texts are filled by the next updateItems.
     */
    public void setVisibleItems(int count) {
        this.visibleItems = count;
        this.rebuildItems();
        this.invalidate();
    }

    public void notifyScroll(int x, int y) {
        for (Iterator iterator = this.scrollListeners.iterator(); iterator.hasNext(); ) {
            ItemPositionListener listener = (ItemPositionListener) iterator.next();
            listener.onItemPositionChanged(this, x, y);
        }
    }

    public void setPaddingEndExtra(int paddingEndExtra) {
        this.paddingEndExtra = paddingEndExtra;
    }

    /**
     * Snap example with itemHeight 40 and centerOffset 40: at scrollY 65 the distance is 25, more
     * than 20. The direction is −1, so updateItems(−15, −1) moves one row and scrolls to 25, and
     * smoothScrollTo then glides to 40.
     */
    public final void setScrollState(int newState) {
        if (newState != this.scrollState) {
            if (newState == 0) {
                // Snap to the nearest item when scrolling stops
                int abs = Math.abs(this.getScrollY() - this.centerOffset);
                if (abs > this.itemHeight >> 1) {
                    int direction = this.getScrollY() > this.centerOffset ? -1 : 1;
                    this.updateItems(direction * (this.itemHeight - abs), direction);
                }

                // Listeners are notified only when the state changes to 0, and always with (0, 0).
                this.notifyScroll(0, 0);
                this.smoothScrollTo(0, this.centerOffset);
            }

            this.scrollState = newState;
        }
    }

    public final void updateItems(int delta, int scrollDirection) {
        // The stack of rows is centred in the view. For example, 7 rows of 40 in a 200-pixel view
        // gives (280 − 200) / 2 = 40.
        this.centerOffset = (this.itemHeight * this.itemCount - this.getHeight()) / 2;
        int firstItemCount = 0;
        int lastItemCount = this.itemCount;

        if (scrollDirection != 0) {
            // The upper clamp bound is the last valid index, and shift may come out smaller than
            // requested near the ends.
            int newIndex = NumberUtils.clamp(this.adapter.getCurrentIndex() + scrollDirection, 0, Math.max(0, this.adapter.getSize() - 1));
            int shift = newIndex - this.adapter.getCurrentIndex();
            this.adapter.setSelection(newIndex);
            if (shift > 0) {
                // For a positive shift, views from shift onward take the text of the view shift
                // places before them. Only views 0 to shift − 1 are then filled from the adapter.
                lastItemCount = Math.min(shift, this.itemCount);

                // Reuse the texts that stay visible, moved by the shift
                for (int i = this.itemCount - 1; i >= lastItemCount; --i) {
                    TextView textView = (TextView) this.itemViews.get(i);
                    textView.getText();
                    TextView previousTextView = (TextView) this.itemViews.get(i - shift);
                    textView.setText(previousTextView.getText());
                    textView.requestLayout();
                }
            } else if (shift < 0) {
                // For a negative shift, views 0 to itemCount + shift − 1 take the text of the view
                // shift places after them. The trailing views are refilled from the adapter.
                firstItemCount = Math.max(0, this.itemCount + shift);

                for (int i = 0; i < firstItemCount; ++i) {
                    TextView textView = (TextView) this.itemViews.get(i);
                    textView.getText();
                    TextView previousTextView = (TextView) this.itemViews.get(i - shift);
                    textView.setText(previousTextView.getText());
                    textView.requestLayout();
                }
            }
        }

        int centerItemIndex = this.adapter.getCurrentIndex();
        int selectionOffset = this.getSelectionOffset();

        // Fill the remaining views from the adapter, empty outside its range
        for (int i = firstItemCount; i < lastItemCount; ++i) {
            // Views run in reverse index order from the selection offset. For example, with offset
            // 5 and current 10, view 0 shows index 15 and view 5 shows index 10.
            int itemIndex = centerItemIndex - i + selectionOffset;

            // Rows that fall outside the adapter's range show an empty string.
            CharSequence charSequence = itemIndex >= 0 && itemIndex < this.adapter.getSize() ? this.adapter.getItem(itemIndex) : "";

            TextView textView = (TextView) this.itemViews.get(i);
            textView.getText();

            textView.setText(charSequence);
            textView.requestLayout();
        }

        // Leaves the scroll at centerOffset plus the leftover part of a row, so the content does
        // not jump after the texts shift.
        this.scrollTo(0, this.centerOffset + delta);
    }

    /**
     * Starts a drag once the movement passes the system touch slop. It also stops ancestors from
     * intercepting the rest of the gesture.
     */
    public final boolean checkStartDrag(int eventDeltaY) {
        if (Math.abs(eventDeltaY) > this.touchSlop) {
            this.touchState = 3;
            this.touchOffset = eventDeltaY;
            this.setScrollState(1);
            this.requestDisallowInterceptTouchEvent(true);
            return true;
        }

        return false;
    }

    public void setWheelTextSize(int textSize) {
        this.textSize = textSize;
    }

    public VelocityTracker velocityTracker;
    public FlingRunnable flingRunnable;
    public Runnable tapRunnable;
    public int extraSpace;

    /**
     * Moves a still-pressed touch from state 0 to state 2. onTouchEvent treats state 2 like state
     * 0, both for starting a drag and for release.
     */
    public final class TapRunnable implements Runnable {
        @Override
        public void run() {
            if (WheelView.this.touchState == 0) {
                WheelView.this.touchState = 1;
                WheelView.this.touchState = 2;
            }
        }
    }

    /**
     * Steps a Scroller one frame at a time, turning each frame's change into a scrollByDelta call
     * and reposting itself until the fling ends or touchState leaves 4.
     */
    public class FlingRunnable implements Runnable {
        public int lastFlingY;
        public Scroller scroller = new Scroller(WheelView.this.getContext());

        public final void stopFling() {
            WheelView.this.touchState = -1;
            WheelView.this.setScrollState(0);
        }

        public void startFling(int velocityY) {
            // A negative velocity starts at Integer.MAX_VALUE, so the Scroller has room to
            // decrease within its 0 to max bounds; a positive one starts at 0.
            this.lastFlingY = velocityY < 0 ? 2147483647 : 0;
            this.scroller.fling(0, this.lastFlingY, 0, velocityY, 0, 2147483647, 0, 2147483647);
            WheelView.this.touchState = 4;
            WheelView.this.post(this);
        }

        @Override
        public void run() {
            if (WheelView.this.touchState != 4) {
                return;
            }

            Scroller scroller = this.scroller;
            boolean moreScroll = scroller.computeScrollOffset();
            int currentY = scroller.getCurrY();
            // The change since the last frame. Its sign is flipped relative to the Scroller so
            // that it matches the drag deltas.
            int delta = this.lastFlingY - currentY;

            if (delta > 0) {
                // Each frame moves at most one view height, which keeps a single scrollByDelta
                // call to a bounded number of row shifts.
                delta = Math.min(WheelView.this.getHeight(), delta);
            } else {
                delta = Math.max(-WheelView.this.getHeight(), delta);
            }

            WheelView.this.scrollByDelta(delta, delta);
            if (moreScroll) {
                WheelView.this.invalidate();
                this.lastFlingY = currentY;
                WheelView.this.post(this);
            } else {
                // When the Scroller finishes, the fling stops, and setting the state to 0 snaps to
                // the nearest row.
                this.stopFling();
            }
        }
    }

    /**
     * Pairs the view added to the container with the TextView whose text is set. The one-argument
     * constructor covers rows that are just a TextView.
     */
    public static class ItemViewHolder {
        public final TextView textView;
        public final View itemView;

        public ItemViewHolder(TextView textView) {
            this(textView, textView);
        }

        public ItemViewHolder(TextView textView, View view) {
            this.textView = textView;
            this.itemView = view;
        }

        public View getItemView() {
            return this.itemView;
        }

        public TextView getTextView() {
            return this.textView;
        }
    }
}
