/*
 * Fills a solid rectangle in the current colour behind a cell's text. When a TextMeasure supplies
 * a TextView, the bounds are first shrunk by that view's padding. They are then narrowed to the
 * measured text width on the side the view's gravity names, mirrored for right-to-left layouts.
 * The layout direction is read on the first draw and kept in rtl.
 */
package app.shared.ui.table;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Gravity;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.shared.ui.InflatableDrawable;
import app.shared.util.BaseUIUtil;

/**
 * a background drawn behind the text of a cell
 */
public class CellBackgroundDrawable extends InflatableDrawable  {

    public final TextMeasure measure;
    /**
     * A colour of 0 means no fill: draw paints nothing.
     */
    public int color;
    /**
     * Null until the first draw sets it; after that it is not read again.
     */
    public Boolean rtl;
    public final Rect bounds = new Rect();


    public void setColor(int color) {this.color = color;}


    public CellBackgroundDrawable(TextMeasure measure) {
        this.measure = measure;
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        //nothing is drawn while no color is set
        if (rtl == null) {
            rtl = BaseUIUtil.isRtlLayout();
        }
        if (color != 0) {
            // Works on the bounds field, a copy, so adjusting it leaves the drawable's own bounds
            // unchanged.
            copyBounds(bounds);
            {
                if (measure != null && measure.getTextViewForBg() != null) {

                    final TextView textView = measure.getTextViewForBg();
                    bounds.right -= textView.getPaddingRight();
                    bounds.left += textView.getPaddingLeft();
                    bounds.bottom -= textView.getPaddingBottom();
                    bounds.top += textView.getPaddingTop();
                    // Example: bounds 0..200, padding 10 on each side, text width 50, END gravity
                    // in a left-to-right layout gives left = max(190 - 50, 0) = 140, so 140..190
                    // is filled.
                    if ((textView.getGravity() & Gravity.END) == Gravity.END)  {
                        if (rtl) {
                            bounds.right = Math.max((int) (bounds.left + measure.textWidth()), 0);
                        } else {
                            bounds.left = Math.max((int) (bounds.right - measure.textWidth()), 0);
                        }
                    } else  if ((textView.getGravity() & Gravity.START)  == Gravity.START ) {
                        if (rtl) {
                            bounds.left = Math.max((int) (bounds.right - measure.textWidth()), 0);
                        } else {
                            bounds.right = Math.max((int) (bounds.left + measure.textWidth()), 0);
                        }
                    }
                    // These clamps collapse an inverted rectangle to zero size, for example when
                    // the padding is larger than the bounds.
                    if (bounds.right < bounds.left) {
                        bounds.right = bounds.left;
                    }
                    if (bounds.bottom < bounds.top) {
                        bounds.bottom = bounds.top;
                    }
                }
            }
            paint.setColor(color);
            canvas.drawRect(bounds, paint);
        }
    }

    /**
     * Supplies the text width and the TextView whose padding and gravity place the fill; a null
     * view leaves the full bounds filled.
     */
    public interface TextMeasure {
        float textWidth();

        @Nullable TextView getTextViewForBg();
    }
}
