/*
 * Custom View that draws a horizontal range band with rounded ends. On the band it can show a
 * colored segment with end dots between a start value and a current value, an optional midline, a
 * marker, and up to two text callouts. setValues stores the numbers and labels and invalidates the
 * view. onDraw maps each value to an x position with valueToX over the band's inner span, and
 * drawCallout builds a pointer-and-box shape for a label above or below the band. Colors and flags
 * are read from styled attributes once, in the constructor. Clicks toggle expanded, which reveals
 * the lower callout and hides the left-aligned title.
 */
package sab.gt.impact.contractdetails3.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.graphics.ColorUtils;

import text.CoreUtils;

import res.StyleableAttrs;

import sab.gt.app.R;
import app.shared.util.BaseUIUtil;

import utils.MessageUtils;

import app.compat.AndroidResources;

import control.AllowedFeatures;

public class HighLowTodayBand extends View {

    /**
     * All dimensions are in pixels, scaled by BaseUIUtil.getDensity() once when the class loads.
     */
    public static final float SectionGap = 8.f * BaseUIUtil.getDensity();
    public static final float SmallGap = 2.f * BaseUIUtil.getDensity();
    public static final float MediumGap = 5.f * BaseUIUtil.getDensity();
    public static final float LabelTextSize = 12.f * BaseUIUtil.getDensity();
    public static final float LabelPadding = 5.f * BaseUIUtil.getDensity();
    public static final float TextPad = 3.f * BaseUIUtil.getDensity();
    public static final float BarGap = 3.f * BaseUIUtil.getDensity();
    public static final float FooterHeight = 10.f * BaseUIUtil.getDensity();
    public static final float TodayOffset = 1.f * BaseUIUtil.getDensity();
    public static final float ExtraHeight = 5.f * BaseUIUtil.getDensity();
    public static final float LineWidth = 1.f * BaseUIUtil.getDensity();
    /**
     * Part of this width is density-scaled and the 16 is not: at density 2 it is (2*4)*1.5 + 16 =
     * 28 pixels.
     */
    public static final float TodayWidth = (2.f * SmallGap) * 1.5f + 8f * 2;

    /**
     * minValue and maxValue bound the band; startValue and value are the two dots joined by the
     * colored segment; markerValue places the marker and secondaryValue places the lower callout.
     */
    public double minValue;
    public double maxValue;
    public double startValue;
    public double value;
    public double markerValue;
    public double secondaryValue;
    public CharSequence leftLabel;
    public CharSequence rightLabel;
    public String label;
    public boolean showMidline;
    public int backgroundColor;
    public int barColor;
    public int stripColor;

    public final Paint paint = new Paint();

    public final Paint bandPaint = new Paint();

    public final TextPaint labelPaint = new TextPaint();

    public final Rect textBounds = new Rect();

    public int primaryTextColor;
    public int positiveColor;

    public int negativeColor;
    public int labelTextColor;
    public float labelTextSize;

    public int accentColor;

    public int labelAlignment;

    /**
     * When true, the lower callout is drawn and the left-aligned title is skipped.
     */
    public boolean expanded = false;

    /**
     * Single-line layout for a callout label; drawCallout passes the measured text width as
     * maxWidth, so the text fits on one line.
     */
    public StaticLayout.Builder buildLayout(final CharSequence label, final int maxWidth, final TextPaint textPaint) {
        return StaticLayout.Builder.obtain(label, 0, label.length(), textPaint, maxWidth)
                .setMaxLines(1);
    }

    public boolean usesTriangleMarker() {
        // The triangle marker is used exactly when the subtitle flag is set; otherwise onDraw
        // draws the ring marker with its upper callout.
        return hasSubtitle;
    }

    public boolean todayMarked;

    public boolean hasSubtitle;

    public boolean dimWhenInverted;

    /**
     * Always false here, so the constructor installs the plain click toggle; a subclass returning
     * true gets long-press to expand and click to collapse instead.
     */
    public boolean isInteractive() {
        return false;
    }

    public HighLowTodayBand(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (isInteractive()) {
            setOnLongClickListener(this::handleLongClick);
            setOnClickListener(this::handleClickWhenExpanded);
        } else {
            // Any click flips expanded and redraws.
            setOnClickListener(HighLowTodayBand.this::handleClick);
        }
        readAttributes(context, attrs);
    }

    public final void readAttributes(Context context, AttributeSet attrs) {
        // The numeric indices are positions in StyleableAttrs.highlowtoday; each must match that
        // array's order, or values land in the wrong fields.
        final TypedArray a =
                context.getTheme().obtainStyledAttributes(
                        attrs,
                        StyleableAttrs.highlowtoday,
                        0, 0);
        try {
            barColor = a.getColor(
                    1,
                    BaseUIUtil.getThemeColor(context, R.attr.icon_tint));
            stripColor = a.getColor(
                    2,
                    Color.rgb(112, 134, 149));

            labelTextColor = a.getColor(
                    3,
                    Color.WHITE
            );
            backgroundColor = a.getColor(
                    0,
                    BaseUIUtil.getThemeColor(context, R.attr.windowTitleBG));
            primaryTextColor = a.getColor(
                    6,
                    BaseUIUtil.getThemeColor(context, R.attr.primary_text)
            );
            positiveColor = a.getColor(
                    10,
                    BaseUIUtil.getThemeColor(context, R.attr.positive)
            );
            negativeColor = a.getColor(
                    9,
                    BaseUIUtil.getThemeColor(context, R.attr.negative)
            );
            // The cast truncates the dimension to whole pixels before it is stored in the float
            // field.
            labelTextSize = (int) a.getDimension(8,
                    AndroidResources.getDimensionWithSystemFallback(R.dimen.impact_paragraph_body2_text_size));

            hasSubtitle = a.getBoolean(5, false);
            dimWhenInverted = a.getBoolean(11, true);
            todayMarked = a.getBoolean(4, true);
            labelAlignment = a.getInt(7, 0);

        } finally {
            // Recycling in finally releases the TypedArray even when a getter throws.
            a.recycle();
        }
        accentColor = BaseUIUtil.getThemeColor(context, R.attr.colorAccent);

        bandPaint.setAntiAlias(true);
        bandPaint.setStrokeWidth(4);
        // The callout shadow and fill are derived from primaryTextColor, so these calls must come
        // after that color is read above.
        bandPaint.setShadowLayer(16, 0, BarGap, BaseUIUtil.withAlpha(primaryTextColor, 80));
        bandPaint.setColor(BaseUIUtil.withAlpha(primaryTextColor, 110));
        bandPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        Typeface facePrimary = null;
        // The custom font is used only in internal builds; otherwise both paints keep their
        // default typeface.
        if (AllowedFeatures.isInternalBuild()) {
            facePrimary = BaseUIUtil.resolveFontAttr(context, R.attr.impact_font_medium);
        }
        paint.setAntiAlias(true);
        paint.setTextSize(LabelTextSize);
        if (facePrimary != null) {
            paint.setTypeface(facePrimary);
        }

        labelPaint.setAntiAlias(true);
        labelPaint.setTextSize(LabelTextSize);
        if (facePrimary != null) {
            labelPaint.setTypeface(facePrimary);
        }
    }

    public final boolean isTodayMarked() {
        return todayMarked;
    }

    public final boolean hasSubtitleFlag() {
        return hasSubtitle;
    }

    public final int primaryTextColor() {
        return primaryTextColor;
    }

    public void setValues(double minValue, double maxValue, double startValue, double value, double markerValue,
                        CharSequence leftLabel, double secondaryValue, CharSequence rightLabel, boolean showMidline, final String name) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.startValue = startValue;
        this.value = value;
        this.markerValue = markerValue;
        this.leftLabel = leftLabel;
        this.secondaryValue = secondaryValue;
        this.rightLabel = rightLabel;
        this.showMidline = showMidline;
        this.label = name;
        // Null labels become empty text through nullToEmpty before the accessibility description
        // is joined.
        setContentDescription(name + " " + MessageUtils.nullToEmpty(leftLabel) + " " + MessageUtils.nullToEmpty(rightLabel));
        invalidate();
    }

    public final boolean isExpanded() {
        return expanded;
    }

    /**
     * Returns true, consuming the long press, only when it expands the band; when the band is
     * already expanded it returns false.
     */
    public final boolean handleLongClick(View view) {
        if (!expanded) {
            toggleExpanded();
            return true;
        }
        return false;
    }

    public final void handleClickWhenExpanded(View view) {
        if (expanded) {
            toggleExpanded();
        }
    }

    public final void handleClick(View view) {
        toggleExpanded();
    }

    public final Path path = new Path();

    public Paint extraPaint = null;

    /**
     * Returns leftLabel, not label; getBaseline and onMeasure use it to decide whether the upper
     * callout row takes space.
     */
    public final CharSequence getLabel() {
        return leftLabel;
    }

    @Override
    public void onDraw(final Canvas canvas) {

        super.onDraw(canvas);

        final int layoutWidth = getWidth();

        final float textHeight;
        {
            paint.setTextSize(LabelTextSize);
            // Row text height is the text size minus the font descent, plus TextPad above and
            // below.
            textHeight = paint.getTextSize() - paint.getFontMetrics().descent + TextPad * 2;
        }
        final Paint paint = this.paint;
        final float rowHeight = SmallGap + MediumGap + 2f * BarGap + textHeight;

        // y coordinates of the bottom and top edges of the band
        final float bottomY = (isTodayMarked() ? TodayOffset : 0f)
                + ((isTodayMarked() || CoreUtils.isNotEmpty(leftLabel)) ? rowHeight : 0f)
                + (hasSubtitleFlag() ? MediumGap : 0f)
                + (SectionGap + SmallGap) - SmallGap / 2;
        // Example at density 2 with today marked, no subtitle and textHeight 30: rowHeight =
        // 4+10+12+30 = 56, bottomY = 2+56+(16+4)-2 = 76, so topY = 60 and the band is 16 pixels
        // tall.
        final float topY = bottomY - SectionGap;

        final float gap = MediumGap;

        final float leftBandLeftX;
        final float leftBandRightX;
        final float rightX;

        // When today is marked, the band is inset by TodayWidth on both sides; rightX is the
        // band's center, used for the midline and for the unlimited marker.
        leftBandLeftX = isTodayMarked() ? TodayWidth : 0f;
        leftBandRightX = isTodayMarked() ? layoutWidth - TodayWidth : layoutWidth;
        rightX = (leftBandLeftX + leftBandRightX) / 2;

        // The corner radius is half the band height, so the ends are semicircles; the same radius
        // sizes the dots and the ring marker.
        final float rx = SectionGap / 2;
        final float ry = rx;
        paint.setColor(barColor);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        canvas.drawRoundRect(leftBandLeftX, topY, leftBandRightX, bottomY,
                rx, ry, paint);

        final boolean isRtl = BaseUIUtil.isRtlLayout();

        // overall label for non-expanded display mode
        if (CoreUtils.isNotEmpty(label)) {
            // getBaseline reads paint's current text size, so it is called before the size
            // switches to labelTextSize.
            final int y = getBaseline();
            paint.setTextSize(labelTextSize);
            paint.getTextBounds(label, 0,
                    label.length(), textBounds);
            int textWidth = textBounds.width();
            final int textHeight2 = textBounds.height();
            paint.setColor(primaryTextColor());
            // Alignment 0 centers the title at the baseline; 1 draws it at the band's start edge
            // above the band, mirrored in RTL and only while collapsed; any other value draws no
            // title.
            switch (labelAlignment) {
                case 0: {
                    paint.setStyle(Paint.Style.FILL_AND_STROKE);
                    canvas.drawText(label, (layoutWidth - textWidth) / 2f, y, paint);
                    break;
                }
                case 1: {
                    if (!expanded) {
                        paint.setStyle(Paint.Style.FILL);
                        float x = isTodayMarked() ? TodayWidth : 0;
                        if (isRtl) {
                            x = layoutWidth - textWidth - x;
                        }
                        canvas.drawText(label, x, topY - textHeight2, paint);
                    }
                    break;
                }
            }
            // Restored because getBaseline and onMeasure derive heights from this paint's text
            // size.
            paint.setTextSize(LabelTextSize);
        }

        final float initialX;
        final float finalX;
        {
            // Dot centers are inset by the corner radius, so a dot at minValue or maxValue sits
            // inside the rounded end; in RTL the ends swap and larger values lie further left.
            final float startBandX = leftBandLeftX + ry;
            final float endBandX = leftBandRightX - ry;

            if (isRtl) {
                initialX = endBandX;
                finalX = startBandX;
            } else {
                initialX = startBandX;
                finalX = endBandX;
            }
        }

        // Each element is drawn only when its value lies in [minValue, maxValue]; out-of-range
        // values are skipped, not clamped.
        final boolean initialInBounds = minValue <= startValue && startValue <= maxValue;
        final boolean finalInBounds = minValue <= value && value <= maxValue;
        // Double.MAX_VALUE in either bound marks the range as unlimited; the marker is then always
        // shown, at the band center.
        final boolean unlimited = minValue == Double.MAX_VALUE || maxValue == Double.MAX_VALUE;
        final boolean markerInBounds = unlimited || (minValue <= markerValue && markerValue <= maxValue);
        final boolean secondaryInBounds = minValue <= secondaryValue && secondaryValue <= maxValue;

        final boolean bothInBounds = initialInBounds && finalInBounds;


        final float initialCX = valueToX(initialX, finalX, startValue);
        final float initialCY = topY + ry;

        final float finalCX = valueToX(initialX, finalX, value);
        final float finalCY = topY + ry;


        paint.setStyle(Paint.Style.FILL_AND_STROKE);

        // Uses the positive color only when value is strictly above startValue, so equal values
        // use the negative color.
        final int connectorColor = value > startValue ?
                positiveColor :
                negativeColor;

        // The segment is drawn only when both ends are in range and spans the band height between
        // the two dot centers.
        if (bothInBounds) {
            paint.setColor(connectorColor);

            canvas.drawRect(initialCX, topY,
                    finalCX, bottomY, paint);
        }
        // dimWhenInverted selects the darkened dot color, which blends 75% of the connector color
        // with 25% black.
        final boolean shouldDim = dimWhenInverted;
        final int dimmedColor = dimmedColor(value > startValue ?
                positiveColor :
                negativeColor);
        // beginning and end points of distance
        paint.setColor(shouldDim ? dimmedColor : connectorColor);
        if (initialInBounds) {
            canvas.drawOval(
                    initialCX - ry,
                    initialCY - ry,
                    initialCX + ry,
                    initialCY + ry,
                    paint);
        }
        if (finalInBounds) {
            canvas.drawOval(
                    finalCX - ry,
                    finalCY - ry,
                    finalCX + ry,
                    finalCY + ry,
                    paint);
        }

        if (showMidline) {
            paint.setColor(primaryTextColor());
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(LineWidth);
            canvas.drawLine(rightX,
                    topY - SmallGap,
                    rightX,
                    bottomY + SmallGap,
                    paint);
            // Resets the stroke width because later steps draw with this same shared paint.
            paint.setStrokeWidth(1);
        }

        // marker; placed in the middle when the range is unlimited
        if (markerInBounds) {
            final float fullMarkerX;
            final boolean useTriangleMarker = usesTriangleMarker();
            if (unlimited) {
                fullMarkerX = rightX;
            } else {
                fullMarkerX = valueToX(initialX, finalX, markerValue);
            }
            // The triangle points down to the band top; its half-width and height are both
            // MediumGap.
            if (useTriangleMarker) {
                paint.setColor(primaryTextColor());
                final float height2 = gap;
                final float levelY = topY - height2;
                path.reset();
                path.moveTo(fullMarkerX, topY);
                path.lineTo(fullMarkerX - height2, levelY);
                path.lineTo(fullMarkerX + height2, levelY);
                path.close();
                canvas.drawPath(path, paint);
            } else {
                // Ring marker: a background fill first hides the band and segment beneath it, then
                // an accent outline is drawn, and the upper callout points up from it.
                paint.setColor(backgroundColor);
                canvas.drawOval(fullMarkerX - ry, finalCY - ry, fullMarkerX + ry, finalCY + ry, paint);
                paint.setColor(accentColor);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(SmallGap);
                canvas.drawOval(fullMarkerX - ry, finalCY - ry, fullMarkerX + ry, finalCY + ry, paint);
                paint.setStrokeWidth(1);
                if (CoreUtils.isNotEmpty(leftLabel)) {
                    drawCallout(canvas, true, topY, fullMarkerX, leftLabel, layoutWidth, textHeight);
                }
            }

        }

        // The lower callout appears only when expanded, for an in-range secondaryValue with a
        // non-empty rightLabel, and hangs below bottomY.
        if (secondaryInBounds && expanded && CoreUtils.isNotEmpty(rightLabel)) {
            final float markerX = valueToX(initialX, finalX, secondaryValue);
            drawCallout(canvas, false, bottomY, markerX, rightLabel, layoutWidth, textHeight);
        }
    }

    public final void drawCallout(Canvas canvas, boolean markerUp, float topY, float markerX, CharSequence title, int layoutWidth, float textHeight) {
        final Paint paint = this.paint;
        final Path path = this.path;
        // Measured with labelPaint, the paint that draws the text, so the box matches the rendered
        // text width.
        final int textWidth = (int) Math.ceil(labelPaint.measureText(title, 0, title.length()));

        final float width = textWidth / 2f + LabelPadding;
        final float halfWidth = width;
        final float padding = LabelPadding;

        // 1 points the callout up from the band, -1 points it down
        final int gravity = markerUp ? 1 : -1;
        // The pointer base lies MediumGap either side of markerX; rightBoxStart is the box's left
        // edge and leftBoxStart its right edge, each half the text width plus LabelPadding from
        // the marker.
        final float leftMarkerX = markerX - MediumGap;
        final float rightBoxStart = markerX - halfWidth;
        final float rightMarkerX = markerX + MediumGap;
        final float leftBoxStart = markerX + halfWidth;


        // Vertical offsets are multiplied by gravity, so one set of formulas builds the box above
        // or below the anchor y.
        final float markerY = topY - SmallGap * gravity;
        final float verticalBoxY = markerY - MediumGap * gravity;
        final float joinY1 = verticalBoxY - BarGap * gravity;
        final float innerVerticalBoxY = joinY1 - BarGap * gravity;

        // The box body spans the text height plus two BarGap between verticalBoxY and topJoinY.
        final float topJoinY = verticalBoxY - (textHeight + 2 * BarGap) * gravity;

        final float topJoinInnerY = topJoinY + BarGap * gravity;

        final float topJoinOuterY = BarGap * gravity + topJoinInnerY;


        // Swapping by markerUp keeps each arc oval's top below its bottom in value when gravity
        // flips; for markerUp, innerVerticalBoxY is verticalBoxY minus 2*BarGap, and otherwise it
        // is plus.
        final float startArc = markerUp ? innerVerticalBoxY : verticalBoxY;
        final float endArc = markerUp ? verticalBoxY : innerVerticalBoxY;

        final float startTopArc = markerUp ? topJoinY : topJoinOuterY;
        final float endTopArc = markerUp ? topJoinOuterY : topJoinY;

        final float topLeftX = rightBoxStart - BarGap;
        final float topLeftXInner = rightBoxStart + BarGap;

        final float topRightX = BarGap + leftBoxStart;


        final float innerLeftBoxStart = leftBoxStart - BarGap;

        // keep the box inside the view; the pointer stays at the marker
        final float delta;
        // Only the box shifts, never the pointer, keeping 16 pixels from each edge; with width 300
        // and topRightX 295, delta = 300-295-16 = -11. The left edge is checked first.
        if (topLeftX < 16) {
            delta = -topLeftX + 16;
        } else if (layoutWidth - 16 < topRightX) {
            delta = layoutWidth - topRightX - 16;
        } else {
            delta = 0;
        }

        final float s3x = rightBoxStart + delta;
        final float s5x = topLeftXInner + delta;
        final float s6x = topLeftX + delta;
        final float s7x = topRightX + delta;
        final float s9x = innerLeftBoxStart + delta;
        final float s10x = leftBoxStart + delta;

        // The path runs from the pointer tip along the base, around the four rounded corners of
        // the box and back to the tip; sweep angles follow gravity, so the corners turn correctly
        // when flipped.
        path.reset();
        path.moveTo(markerX, markerY);

        path.lineTo(leftMarkerX, verticalBoxY);
        path.lineTo(s3x, verticalBoxY);
        path.arcTo(s6x, startArc, s5x, endArc,
                gravity * 90, gravity * 90, false);
        path.lineTo(s6x, topJoinInnerY);
        path.arcTo(s6x, startTopArc, s5x, endTopArc, gravity * 180, gravity * 90, false);
        path.lineTo(s9x, topJoinY);
        path.arcTo(s9x, startTopArc, s7x, endTopArc, gravity * 270, gravity * 90,
                false);
        path.lineTo(s7x, joinY1);
        path.arcTo(s9x, startArc, s7x, endArc, 0, gravity * 90, false);
        path.lineTo(s10x, verticalBoxY);
        path.lineTo(rightMarkerX, verticalBoxY);
        path.lineTo(markerX, markerY);

        // Drawn first with bandPaint for its shadow, then filled again on top with paint in the
        // callout color.
        canvas.drawPath(path, bandPaint);

        // The upper callout uses the background color with accent text; the lower one uses
        // stripColor with labelTextColor.
        final int inverseColor = markerUp ? backgroundColor : stripColor;
        paint.setColor(inverseColor);
        paint.setStrokeWidth(3);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        canvas.drawPath(path, paint);
        paint.setStrokeWidth(1);
        final float textX = s3x + padding;

        final float textY = markerUp ? topJoinY + TextPad : verticalBoxY + TextPad;

        final int caloutTextColor = markerUp ? accentColor : labelTextColor;
        labelPaint.setColor(caloutTextColor);
        labelPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        labelPaint.setStrokeWidth(1);
        // The canvas moves to the text origin for the StaticLayout and back by the same amount,
        // leaving the matrix as it was for later drawing.
        canvas.translate(textX, textY);
        buildLayout(title, textWidth, labelPaint)
                .build()
                .draw(canvas);
        canvas.translate(-1 * textX, -1 * textY);
    }

    public final int dimmedColor(int connectorColor) {
        return ColorUtils.blendARGB(Color.BLACK, connectorColor, 0.75f);
    }

    @Override
    public int getBaseline() {
        // Mirrors onDraw's vertical layout to place the title's baseline. It adds TodayOffset, the
        // callout row when today is marked or leftLabel is set, the subtitle gap, the band margin,
        // FooterHeight when today is marked or label is set, and finally the text size.
        final float textSize = paint.getTextSize();
        final float textHeight2 = textSize - paint.getFontMetrics().descent + TextPad * 2;
        final float contentHeight = SmallGap + MediumGap + BarGap * 2 + textHeight2;
        final float marginHeight = SectionGap + SmallGap;
        float base = isTodayMarked() ? TodayOffset : 0f;

        if (isTodayMarked() || CoreUtils.isNotEmpty(getLabel())) {
            base += contentHeight;
        }
        if (hasSubtitleFlag()) {
            base += MediumGap;
        }
        base += marginHeight;
        if (isTodayMarked() || CoreUtils.isNotEmpty(label)) {
            base += FooterHeight;
        }
        base += textSize;
        return (int) base;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // The height includes a callout row above and one below only when today is marked or the
        // matching label is non-empty; the width is not derived from content.
        final float textHeight2 = paint.getTextSize() - paint.getFontMetrics().descent + TextPad * 2;
        final float contentHeight = SmallGap + MediumGap + BarGap * 2 + textHeight2;
        final float marginHeight = SectionGap + SmallGap;
        
        final float leftRowHeight = (isTodayMarked() ? TodayOffset : 0f) + ((isTodayMarked() || CoreUtils.isNotEmpty(getLabel())) ? contentHeight : 0f);
        
        final float rightRowHeight = isTodayMarked() || CoreUtils.isNotEmpty(rightLabel) ? contentHeight : 0f;
        final float rowHeight = leftRowHeight + marginHeight + rightRowHeight + (hasSubtitleFlag() ? MediumGap : 0f) + (isTodayMarked() ? ExtraHeight : 0);

        // The 100-pixel width applies only when the parent imposes no width constraint.
        int desiredWidth = 100;
        int desiredHeight = (int) rowHeight;

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int width;
        int height;

        // Measure Width
        if (widthMode != MeasureSpec.UNSPECIFIED) {
            // Take the size offered by the parent
            width = widthSize;
        } else {
            // Can be whatever you want
            width = desiredWidth;
        }

        // Measure Height
        if (heightMode != MeasureSpec.UNSPECIFIED) {
            // No taller than the parent allows
            height = Math.min(desiredHeight, heightSize);
        } else {
            // Can be whatever you want
            height = desiredHeight;
        }

        setMeasuredDimension(width, height);
    }

    public final void toggleExpanded() {
        expanded = !expanded;
        invalidate();
    }

    public final float valueToX(float leftBandStartX, float leftBandRightX, double value) {
        // Linear mapping from [minValue, maxValue] onto [start, end]. For example, min 0, max 100,
        // value 25, start 10, end 210 gives x = 60. When min equals max the midpoint is used.
        if (maxValue == minValue) {
            return (leftBandStartX + leftBandRightX) / 2f;
        }
        // Values outside the range extrapolate past the ends; onDraw checks bounds before drawing,
        // and the unlimited marker is not mapped at all.
        return (float) ((value - minValue) / (maxValue - minValue) * (leftBandRightX - leftBandStartX) + leftBandStartX);
    }
}
