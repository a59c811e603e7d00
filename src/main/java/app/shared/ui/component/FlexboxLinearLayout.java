/*
 * Flips between horizontal and vertical when the children do not fit along the current axis, and
 * tries the first axis again once more room is offered. onMeasure measures normally, then
 * measureFit compares the summed child sizes with the space along the axis and switches
 * orientation when they do not fit. reoriented marks that switch, and maxSize holds the space that
 * was too small. While reoriented, measureExpanded switches back only when the offered size
 * exceeds maxSize, then checks the fit again. onLayout then sets the gravity of TextView children
 * for the orientation.
 */
package app.shared.ui.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import res.StyleableAttrs;

/**
 * LinearLayout which re-orientates itself when the width / height exceeds. Supports gravity for TextViews when rendered vertically.
 */
public class FlexboxLinearLayout extends LinearLayout {

    public int gravity;
    /**
     * True after measureFit has flipped the orientation. It makes the next onMeasure call
     * measureExpanded instead of measureFit.
     */
    public boolean reoriented = false;
    /**
     * The available size along the first axis that last proved too small. Zero means any offered
     * size is large enough to try the first axis again.
     */
    public int maxSize = 0;

    public FlexboxLinearLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    /**
     * Sum of the measured heights plus vertical margins of the children that are not GONE. It is
     * only meaningful right after super.onMeasure.
     */
    private int getChildrenMeasuredHeight(){
        int height = 0;

        for(int i=0; i<getChildCount(); i++){
            View v = getChildAt(i);
            if(v.getVisibility() == GONE){
                continue;
            }
            LayoutParams params = (LayoutParams) v.getLayoutParams();
            height += v.getMeasuredHeight() + params.topMargin + params.bottomMargin;
        }
        return height;
    }

    private int getChildrenMeasuredWidth(){
        int width = 0;

        for(int i=0; i<getChildCount(); i++){
            View v = getChildAt(i);
            if(v.getVisibility() == GONE){
                continue;
            }
            LayoutParams params = (LayoutParams) v.getLayoutParams();
            width += v.getMeasuredWidth() + params.leftMargin + params.rightMargin;
        }
        return width;
    }

    /**
     * The size is taken along the axis used before the flip: the height while horizontal, the
     * width while vertical. Example: after a vertical layout with 250px of children failed at
     * 200px, a height of 180 keeps it horizontal, while a height of 300 exceeds maxSize, so it
     * switches back to vertical, remeasures, and measureFit finds that 250 fits and resets maxSize
     * to 0.
     */
    public final void measureExpanded(int widthMeasureSpec, int heightMeasureSpec){
        final boolean isHorizontal = getOrientation() == HORIZONTAL;
        final int measuredWidth;
        final int targetOrientation;
        if(isHorizontal){
            measuredWidth = MeasureSpec.getSize(heightMeasureSpec);
            targetOrientation = VERTICAL;
        }else{
            measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
            targetOrientation = HORIZONTAL;
        }

        if(measuredWidth > maxSize){
            maxSize = measuredWidth;
            reoriented = false;
            setOrientation(targetOrientation);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            measureFit(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public final void measureFit(int widthMeasureSpec, int heightMeasureSpec){
        final boolean isHorizontal = getOrientation() == HORIZONTAL;
        if(isHorizontal){
            final int layoutWidth = MeasureSpec.getSize(widthMeasureSpec) - (getPaddingStart() + getPaddingEnd());
            final int measuredWidth = getChildrenMeasuredWidth();

            // A total exactly equal to the space counts as not fitting, unless a child has weight,
            // because weighted children stretch to fill the leftover space and so make equality
            // normal even when the content fits. Example: 300px of children in 280px of content
            // width switches to vertical and records 280 in maxSize.
            if(measuredWidth > layoutWidth || (measuredWidth == layoutWidth && !hasWeightedChild())){
                maxSize = Math.max(maxSize, layoutWidth);
                reoriented = true;
                setOrientation(VERTICAL);
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }else{
                // The children fit, so nothing is remembered and a later overflow is judged
                // afresh.
                maxSize = 0;
            }
        }else{
            final int layoutHeight = MeasureSpec.getSize(heightMeasureSpec) - (getPaddingTop() + getPaddingBottom());
            final int measuredHeight = getChildrenMeasuredHeight();

            if(measuredHeight > layoutHeight || (measuredHeight == layoutHeight && !hasWeightedChild())){
                maxSize = Math.max(maxSize, layoutHeight);
                reoriented = true;
                setOrientation(HORIZONTAL);
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }else{
                maxSize = 0;
            }
        }
    }

    /**
     * Only children that are not GONE count. The cast is valid because a LinearLayout gives its
     * children LinearLayout.LayoutParams.
     */
    public final boolean hasWeightedChild(){
        for(int i=0; i<getChildCount(); i++){
            View v = getChildAt(i);
            if(v.getVisibility() == GONE){
                continue;
            }
            MarginLayoutParams params = (MarginLayoutParams) v.getLayoutParams();
            if(((LayoutParams) params).weight != 0){
                return true;
            }
        }
        return false;
    }

    public final void readAttributes(Context context, AttributeSet attrs){
        TypedArray styledAttributes = context.obtainStyledAttributes(attrs, StyleableAttrs.FlexboxLinearLayout, 0, 0);
        try{
            this.gravity = toGravity(styledAttributes.getInt(StyleableAttrs.FlexboxLinearLayout_textGravity, -1));
        }catch (Exception ex){
            // A failed read keeps the default gravity.
        }finally{
            // The TypedArray is recycled whether or not reading throws.
            styledAttributes.recycle();
        }
    }

    /**
     * Maps the textGravity attribute: 0 is CENTER, 1 is START, 2 is END, and anything else,
     * including the missing-attribute default −1, is END with vertical centring.
     */
    public final int toGravity(int gravity){
        return switch (gravity) {
            case 0 -> Gravity.CENTER;
            case 1 -> Gravity.START;
            case 2 -> Gravity.END;
            default -> Gravity.END | Gravity.CENTER_VERTICAL;
        };

    }

    /**
     * A child waiting for layout may have changed size, so maxSize is cleared, and measureExpanded
     * will then retry the first orientation for any positive size.
     */
    public final void checkLayoutRequested(){
        for(int i=0; i<getChildCount(); i++){
            if(getChildAt(i).isLayoutRequested()){
                maxSize = 0;
                break;
            }
        }
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        final boolean horizontal = getOrientation() == HORIZONTAL;
        for(int i=0; i<getChildCount(); i++){
            View v = getChildAt(i);
            // Horizontal rows centre their text, while vertical stacks use the gravity from the
            // attribute. This runs after super.onLayout on every layout pass.
            if(v instanceof TextView) {
                ((TextView) v).setGravity(horizontal ? Gravity.CENTER : gravity);
            }
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        checkLayoutRequested();

        if(reoriented){
            measureExpanded(widthMeasureSpec, heightMeasureSpec);
        }else{
            measureFit(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
