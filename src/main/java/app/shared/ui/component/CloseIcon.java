/*
 * Custom View that draws an X as two diagonal lines across its measured size, less an inset on the
 * far edges. The constructor sets defaults (a resource color and a stroke width of 2), and init
 * lets styled attributes override them before copying both into the paint. Later changes to color
 * or strokeWidth reach the paint only through applyPaint. When attached outside edit mode, it
 * widens its touch area within the parent.
 */
package app.shared.ui.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import res.ColorRes;
import res.DimenRes;
import res.StyleableAttrs;

import app.compat.AndroidResources;
import app.shared.util.BaseUIUtil;
import utils.MessageUtils;

public class CloseIcon extends View {

    public int color;
    public int strokeWidth;
    public Paint paint = new Paint();
    /**
     * Field initializers run after super(context, attrs) has returned, so getResources() is usable
     * here.
     */
    public final float inset = getResources().getDimension(DimenRes.close_icon_inset);

    public CloseIcon(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        color = AndroidResources.getColor(ColorRes.close_icon_color);
        // Paint stroke width is in pixels, so this default is 2px.
        strokeWidth = 2;

        init(context, attrs);
    }

    public final void init(Context context, AttributeSet attrs){
        readAttributes(context, attrs);
        applyPaint();
    }

    public final void applyPaint(){
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);
    }

    public final void readAttributes(Context context, AttributeSet attrs){
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, StyleableAttrs.CloseIcon, 0, 0);
        try {
            loadAttributes(typedArray);
        }catch (Exception ex){
            MessageUtils.logException(ex);
        }finally {
            typedArray.recycle();
        }
    }

    public void loadAttributes(TypedArray typedArray){
        // The current values are the defaults, so missing attributes keep what the constructor
        // set. The stroke width is read as a plain int, not as a dimension.
        color = typedArray.getColor(StyleableAttrs.CloseIcon_color, color);
        strokeWidth = typedArray.getInt(StyleableAttrs.CloseIcon_strokeWidth, strokeWidth);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Edit mode is the layout-editor preview, where the parent-based touch expansion is
        // skipped.
        if(!isInEditMode()) {
            BaseUIUtil.expandTouchArea(this, (View) getParent(), -5, -15, 5, 15);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // xValue is derived from the height and yValue from the width, so each line spans (0,0) to
        // (width−inset, height−inset). Example: a 48x48 view with inset 8 draws (0,0)–(40,40) and
        // (40,0)–(0,40).
        final float xValue = getMeasuredHeight() - inset;
        final float yValue = getMeasuredWidth() - inset;

        canvas.drawLine(0, 0, yValue, xValue, paint);
        canvas.drawLine(yValue, 0, 0, xValue, paint);
    }
}
