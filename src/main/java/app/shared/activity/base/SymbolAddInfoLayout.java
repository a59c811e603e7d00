/*
 * A ShrinkedLinearLayout that handles overflow by cutting width from flexible children, starting
 * with the last one, instead of scaling them all by one ratio. Each cut child is clamped to
 * minChildWidth, which is read in dips from the min_child_width_dip attribute and converted to
 * pixels. Any overflow the clamp leaves over moves on to earlier children.
 */
package app.shared.activity.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import res.LabelKeys;

import app.shared.util.BaseUIUtil;

public class SymbolAddInfoLayout extends ShrinkedLinearLayout {

    public SymbolAddInfoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readMinChildWidth(attrs);
    }
    
    @Override
    public void applyShrinkRatio(int heightMeasureSpec, int childWidth, int availableWidth, int fixedSize) {
        // dw is the overflow still to remove. Example: 30 over and a 100-wide last child leave
        // that child 70 and dw 0; flexible children before it then have their tags cleared.
        int dw = childWidth - availableWidth;
        int count = getChildCount();
        for (int i = count - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            ViewGroup.LayoutParams params = child.getLayoutParams();
            if (isFlexible(params.width)) {
                int w = child.getMeasuredWidth();
                if (dw == 0) {
                    child.setTag(LabelKeys.shrinked_width, null);
                } else {

                    int newWidth = w - dw;
                    // Example: child 40, dw 60, minimum 10: the child becomes 10 and dw falls by
                    // 30 to 30 for the next child.
                    newWidth = Math.max(newWidth, minChildWidth);

                    child.setTag(LabelKeys.shrinked_width, newWidth);
                    child.measure(View.MeasureSpec.makeMeasureSpec(newWidth, View.MeasureSpec.EXACTLY), heightMeasureSpec);
                    getBaselineCache().remove(i);
                    dw -= (w - newWidth);
                    // A scale of 0 marks that a shrink happened, so a later expand clears these
                    // tags.
                    setScale(0d);
                }
            }
        }
    }

    public final void readMinChildWidth(AttributeSet attrs) {
        if (attrs == null) return;
        
        float value = minChildWidth;

        int count = attrs.getAttributeCount();
        for (int i = 0; i < count; i++) {
            if (emptyIfNull(attrs.getAttributeName(i)).equals("min_child_width_dip")) {
                value = attrs.getAttributeFloatValue(i, value);
            }
        }
        
        float density = BaseUIUtil.getDensity();
        // The default of 10 is also taken as dips. Example: 10 dip at density 2 gives 20 px.
        minChildWidth = (int) ( (value * density) + 0.5f ); // rounding
    }

    public static String emptyIfNull(String s) {
        return s == null ? "" : s;
    }

    public int minChildWidth = 10;

}
