/*
 * Models one horizontal price line on a chart and draws it: the line, a price tag at the right
 * edge, a pill-shaped description on the left and, when focused with no side set, a pair of
 * buy/sell buttons. Prices become pixels by multiplying by the model's chart scale, rounding, and
 * passing the result through the series layout's cached ValueScaler. Touch handling runs drag
 * (repeatedly into applyDrag), then finishDrag, or is undone by cancelDrag and resetDrag.
 * finishDrag stores changedPrice, which getEffectivePrice prefers over price for drawing, hit
 * bounds and later drags. Order data flows in through syncWithOrder or syncWithOrderData into
 * updateFromOrderFields.
 */
package app.shared.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.ViewConfiguration;

import androidx.core.graphics.ColorUtils;

import alerts.Alert;

import chart.ChartPaintSettings;

import app.compat.AndroidResources;

import app.config.AppServices;

import control.AllowedFeatures;
import control.Record;
import control.SecurityEventType;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;

import orders.OrderRecord2;
import orders.OrderSubscription;
import orders.OrderTypeToken;

import res.DimenRes;
import res.StringIds2;

import app.shared.activity.base.ChartTimeZoneType;
import app.shared.activity.orders.AttachOrderState;
import sab.gt.shared.orders.OrderStatus;
import app.shared.persistent.PersistentSettingsApi;
import app.shared.persistent.UserPersistentStorage;
import app.shared.util.BaseUIUtil;
import app.shared.util.ThemeUtils;

import app.study.SeriesLayout;
import app.study.ValueScaler;

import text.CoreUtils;

import utils.MessageUtils;

public class ChartTraderLine {

    // -----------------------------------------------------------------------------------------
    // Inner classes and properties
    // -----------------------------------------------------------------------------------------

    public static final int labelLeftInset = AndroidResources.getDimensionPixels(DimenRes.chartTraderLabelLeftInset);
    /**
     * Pixel sizes here are read once from dimension resources when the class loads; priceLabelGap
     * and priceLabelInset place the right-hand price tag in drawPriceTag.
     */
    public static final int priceLabelGap = AndroidResources.getDimensionPixels(DimenRes.chartTraderPriceLabelGap);
    public static final int priceLabelInset = AndroidResources.getDimensionPixels(DimenRes.chartTraderPriceLabelInset);
    /**
     * Half the platform's scaled touch slop. applyDrag ignores movement smaller than this until a
     * drag starts, and finishDrag uses it to decide whether the release position replaces the last
     * applied offset.
     */
    public static final int dragThreshold = ViewConfiguration.get( AppServices.getInstance().getServices().getApplicationContext())
        .getScaledTouchSlop() / 2;
    /**
     * selectedStrokeWidth is used only for an enabled line of the price type; dragStrokeWidth is
     * the wide translucent band under a focused line and, halved, the chevron height.
     */
    public static final int selectedStrokeWidth = AndroidResources.getDimensionPixels(DimenRes.chartTraderSelectedStrokeWidth);
    public static final int normalStrokeWidth = AndroidResources.getDimensionPixels(DimenRes.chartTraderNormalStrokeWidth);
    public static final int dragStrokeWidth = AndroidResources.getDimensionPixels(DimenRes.chartTraderDragStrokeWidth);
    /**
     * panelMargin, labelPadding, minLabelWidth and panelGap size the buy/sell button panel built
     * by drawSideLabels and drawSideButton.
     */
    public static final int panelMargin = AndroidResources.getDimensionPixels(DimenRes.chartTraderPanelMargin);
    public static final int labelPadding = AndroidResources.getDimensionPixels(DimenRes.chartTraderLabelPadding);
    public static final int minLabelWidth = AndroidResources.getDimensionPixels(DimenRes.chartTraderMinLabelWidth);
    public static final int panelGap = AndroidResources.getDimensionPixels(DimenRes.chartTraderPanelGap);

    public String description;
    /**
     * Starts at Double.MAX_VALUE until a real price is set; getEffectivePrice returns it unless a
     * finished drag has left a changedPrice.
     */
    public double price = Double.MAX_VALUE;
    public String priceText;
    public final ChartTraderLineType type;
    /**
     * Optional drag limits: applyDrag clamps the snapped price to them, and updateFromOrderFields
     * may set minPrice.
     */
    public Double minPrice;
    public Double maxPrice;
    public ChartTraderLinePriceType priceType;
    public SecurityEventType side;
    public OrderRecord2 order;
    public boolean touchable = true;
    public boolean movable = true;
    public enum SelectedButton { BUY, SELL }

    /**
     * Price chosen by the last finished drag; while non-null it overrides price in
     * getEffectivePrice until resetDrag clears it.
     */
    public Double changedPrice;
    public boolean enabled;
    /**
     * Hit rectangle recomputed by updateBounds; zeroed when the line has no description.
     */
    public final RectF bounds = new RectF();
    public boolean focused;
    public boolean touched;
    public boolean faded;
    public boolean dimmed;
    public boolean dragging;
    /**
     * Pixel offset of the line from its price row while dragging; paint draws the line, and a
     * price recomputed from that row, at lineY + dragOffset.
     */
    public float dragOffset;
    public String orderType;
    public String orderDisplayName;
    public final Long orderId;
    /**
     * Button rectangles are recorded by drawSideButton on each draw and read by hitTest and
     * updateButtonHover; they stay null until the buttons are first drawn.
     */
    public RectF buyButtonBounds;
    public RectF sellButtonBounds;
    public boolean buyHovered;
    public boolean sellHovered;
    /**
     * Scratch rectangles reused by every text measurement in this class instead of being allocated
     * per call; drawPriceTag uses textBounds, the other draw methods measuredBounds.
     */
    public final Rect textBounds = new Rect();
    public final Rect measuredBounds = new Rect();
    /**
     * Static switches that make drawDescription lay out a fixed long sample text instead of the
     * real description.
     */
    public static boolean useLongDescriptionSample;
    public static boolean useSemiLongDescriptionSample;
    /**
     * Widest price text measured so far; it only grows, so the price tag's left edge stays put as
     * the price text changes width.
     */
    public float maxLabelWidth;

    // -----------------------------------------------------------------------------------------
    // MARK: Constructor
    // -----------------------------------------------------------------------------------------

    public ChartTraderLine( ChartTraderLineType type, Long orderId ) {
        // Type and order id are fixed for the line's life; all other state is set later through
        // fields and setters.
        this.type = type;
        this.orderId = orderId;
    }

    // -----------------------------------------------------------------------------------------
    // MARK: UI / Actions
    // -----------------------------------------------------------------------------------------

    public boolean isMovable() {
        return movable;
    }

    public void setEnabled( boolean enabled ) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    // True if the line can be interacted with.

    public boolean isTouchable() {
        return touchable;
    }

    public boolean isTouched() {
        return touched;
    }

    public void setMaxPrice( Double maxPrice ) {
        this.maxPrice = maxPrice;
    }

    /**
     * Builds the hit rectangle around the effective price's pixel row: price times chart scale is
     * rounded and converted by the layout's cached range, then a band fontSize × 1.8 tall is
     * centered on it; fontSize 20 gives 18 px above and below. Horizontally it runs from the
     * layout's left to the paint settings' right, so it also covers the price tag. Without a
     * description the rect is zeroed, and RectF.contains never matches an empty rect.
     */
    public void updateBounds( ChartPaintSettings paintSettings, SeriesLayout economicsPriceLayout, float fontSize,
            ChartTraderModel model )
    {
        if (  getDescription() != null ) {
            long factor = model.getChartScale();
            int lineY = economicsPriceLayout.getCachedRange().toIntPixel( Math.round( getEffectivePrice() * factor ) );
            int lineY1 = economicsPriceLayout.getLeft();
            int lineY2 = paintSettings.getRight();
            float hitTestWidth = fontSize * 1.8f;
            float hitTestHeight = hitTestWidth / 2.0f;
            bounds.set( lineY1, lineY - hitTestHeight, lineY2, lineY + hitTestHeight );
        } else
            bounds.set( 0, 0, 0, 0 );
    }

    public void setMinPrice( Double minPrice ) {
        this.minPrice = minPrice;
    }

    public void setMovable( boolean movable ) {
        this.movable = movable;
    }

    public Long getOrderId() {
        return orderId;
    }

    public OrderRecord2 getOrder() {
        return order;
    }

    /**
     * Draws in three layers, line first, then the right price tag, then the left description, so
     * labels sit over the line. Nothing is drawn when there is no description.
     */
    public void paint( Canvas canvas, Paint paint, Paint background, Paint backgroundCopy, ChartPaintSettings paintSettings,
                       SeriesLayout seriesLayout, float fontSize, ChartTheme theme, ChartTraderModel model, int timeZoneOffset,
                       int bucketScaleWidth )
    {
        String lineDescription = getDescription();
        if ( lineDescription != null ) {
            // While focused, touched or dragging, the label shows the order type instead of the
            // description, provided an order type is set.
            boolean useOrderType = focused || touched || dragging;
            String text = useOrderType && CoreUtils.isNotEmpty( orderType ) ? orderType : lineDescription;

            double priceOrChanged = getEffectivePrice();
            long factor = model.getChartScale();
            // Prices are mapped as whole scaled values: price 101.25 with scale 100 gives 10125,
            // which the cached range turns into a pixel row.
            double value = factor * priceOrChanged;
            long round = Math.round( value );
            ValueScaler cachedRange = seriesLayout.getCachedRange();
            int lineY = cachedRange.toIntPixel( round );

            if ( ChartTraderModel.isDebug() )
                MessageUtils.logDebug( " ChartTraderLine.paint() PriceOrChanged=" + priceOrChanged + "; factor=" + factor + "; value=" + value + "; round=" + round + "; lineY=" + lineY + "; " + this );

            // Dimmed lines use gray for the line and label fills; the text color always comes from
            // the line type.
            int color = dimmed ? Color.GRAY : type.getBgColor( theme, this );
            int textColor = type.getFgColor( theme, this );

            int lineX1 = seriesLayout.getLeft();
            int lineX2 = seriesLayout.getRight();

            // hitTestWidth sizes the price tag and how far the line overshoots; hitTestHeight
            // sizes the description pill.
            float hitTestWidth = fontSize * 1.8f;
            float hitTestHeight = fontSize * 1.6f;
            // During a drag the line is drawn at the offset row and the shown price is recomputed
            // from that row, so the tag follows the finger before the drag finishes.
            if ( dragOffset != 0f) {
                float draggedLineY = lineY + dragOffset;
                long draggedValue = cachedRange.toSource( draggedLineY );
                priceOrChanged = draggedValue / (double) factor;
                if ( ChartTraderModel.isDebug() )
                    MessageUtils.logDebug( "  dy=" + dragOffset + "; draggedLineY=" + draggedLineY + "; draggedValue=" + draggedValue + "; dragPrice=" + priceOrChanged );
                lineY = (int) draggedLineY;
            }
            String priceStr = model.formatPrice( priceOrChanged );
            if ( ChartTraderModel.isDebug() )
                MessageUtils.logDebug( "   priceStr=" + priceStr + "; " + this );
            float descent = paint.getFontMetrics().descent;
            // Baseline that centers text of this font size vertically on the line.
            float textY = lineY + fontSize / 2 - descent / 2;
            int priceRightX = paintSettings.getRight();

            // A faded line dims everything drawn with paint through a lighting filter, with
            // different multiply and add values for dark and light themes.
            if ( faded ) {
                boolean dark = ThemeUtils.isDarkMode( AppServices.getInstance().getServices() );
                int lf_mul = dark ? 0x808080 : 0xAAAAAA;
                int lf_add = dark ? 0x000000 : 0x505050;
                paint.setColorFilter( new LightingColorFilter( lf_mul, lf_add ) );
            }

            drawLine( canvas, paint, backgroundCopy, theme, seriesLayout.getTop(), lineX1, lineX2, lineY, hitTestWidth, color );

            if ( type.paintPrice( useOrderType ) )
                drawPriceTag( canvas, paint, background, priceStr, lineY, hitTestWidth, textColor, color, textY, priceRightX, lineX2 );

            if ( side != SecurityEventType.UNKNOWN && !CoreUtils.isEmpty( text ) )
                drawDescription( canvas, paint, background, text, lineY, hitTestHeight, lineX2, textColor, color, model,
                        timeZoneOffset, bucketScaleWidth );

            // paint comes from the caller, so leaving the filter set would also fade whatever it
            // draws next.
            paint.setColorFilter( null );   // Remove any color filter
        }
    }

    /**
     * Draws the line from lineX1 to a quarter of hitTestWidth past lineX2, so it reaches under the
     * price tag's point. A focused line first gets a wide band at alpha 23 of 255 and chevrons
     * above and below its midpoint; a focused line without a side also gets buy/sell buttons. The
     * main stroke is drawn last so it stays sharp over the band. lineY1 is the plot top and is
     * passed only to drawSideLabels.
     */
    public final void drawLine( Canvas canvas, Paint paint, Paint background, ChartTheme theme,
                int lineY1, int lineX1, int lineX2, int lineY, float hitTestWidth, int color )
    {
        int endX = (int) ( lineX2 + hitTestWidth / 4.0f );

        if ( isFocused() ) {
            paint.setColor( BaseUIUtil.withAlpha( color, 23 ) );
            paint.setStrokeWidth( dragStrokeWidth );
            canvas.drawLine( lineX1, lineY, endX, lineY, paint );
            paint.setColor( color );
            paint.setStrokeWidth( normalStrokeWidth );

            if ( !dragging && ( touched || focused ) ) {
                // Chevron height is half the drag stroke width, for example 10 px for a 20 px
                // stroke, and each chevron spreads that same distance either side of the midpoint.
                int chevronHeight = dragStrokeWidth / 2;
                int midX = ( lineX1 + lineX2 ) / 2;
                int chevronX1 = midX - chevronHeight;
                int chevronX2 = midX + chevronHeight;
                drawDoubleChevron( canvas, paint, midX, chevronX1, chevronX2, lineY, chevronHeight );
                // A negative height mirrors the chevrons to the other side of the line.
                drawDoubleChevron( canvas, paint, midX, chevronX1, chevronX2, lineY, -chevronHeight );

                if ( side == SecurityEventType.UNKNOWN && !dragging ) {
                    // The side buttons may extend beyond the plot area, so the caller's clip is
                    // dropped by restore; the finally's save rebalances the caller's save/restore
                    // pairing even if drawing throws, and the clip is set again on that new level.
                    Rect unclipped = canvas.getClipBounds();
                    canvas.restore();
                    // Buttons sit 3.7 chevron heights from the line, for example 37 px for a 10 px
                    // chevron.
                    int labelYOffset = (int) ( chevronHeight * 3.7 );

                    try {
                        drawSideLabels( canvas, paint, background, theme, lineY1, midX, lineY, labelYOffset );
                    } finally {
                        canvas.save();
                        canvas.clipRect( unclipped );
                    }
                }
            }
        }

        paint.setColor( color );
        // Only an enabled price-type line gets the thicker selected stroke.
        paint.setStrokeWidth( type == ChartTraderLineType.price && isEnabled() ? selectedStrokeWidth : normalStrokeWidth );
        canvas.drawLine( lineX1, lineY, endX, lineY, paint );
        // Stroke width goes back to 1 for whatever draws next with this paint.
        paint.setStrokeWidth( 1 );
    }

    // Draws the line description at the left side.

    public final void drawDescription( Canvas canvas, Paint paint, Paint background, String description, int lineY, float hitTestHeight,
                                  int lineX2, int textColor, int color, ChartTraderModel model, int timeZoneOffset, int rightMargin )
    {
        Paint rectPaint = paint;
        PersistentSettingsApi storage = UserPersistentStorage.getInstance();

        // The label moves right by timeZoneOffset only when the feature is on, the mode shows the
        // floating time-zone label, storage exists and the exchange time zone is chosen; any false
        // condition keeps the plain inset.
        boolean chartTimeZoneFloatingLabelVisible = AllowedFeatures.isChartTimeZoneEnabled() &&
            model.getMode().showFloatingTimeZoneLabel() &&
            storage != null &&
            Objects.equals(storage.getChartTimeZoneTypeId(), ChartTimeZoneType.EXCHANGE.getId());

        float x1 = labelLeftInset;
        if (chartTimeZoneFloatingLabelVisible) {
            x1 += timeZoneOffset;
        }

        String descForBounds = description;

        if ( useLongDescriptionSample ) {   // For testing and debugging
            descForBounds = "long long long long long order description description description description description description description description description description";
        } else if ( useSemiLongDescriptionSample ) {
            descForBounds = "semi long long long long order description";
        }

        int descLength = descForBounds.length();

        paint.getTextBounds( descForBounds, 0, descLength, measuredBounds );

        float textWidth = measuredBounds.width();
        // Room for the label runs from its start x to the line's right end less rightMargin, which
        // paint fills with bucketScaleWidth.
        float availBounds = lineX2 - rightMargin - x1;

        // First the paint's text size is shrunk to fit, starting from the description text size
        // resource; the paint keeps the reduced size.
        if ( textWidth > availBounds ) {
            int adjustedBaseTextSize = AndroidResources.getDimensionPixels( DimenRes.chartTraderDescriptionTextSize );
            BaseUIUtil.fitTextSizeRecursive( paint, descForBounds, (int) availBounds, adjustedBaseTextSize, 1 );
        }

        paint.getTextBounds( descForBounds, 0, descLength, measuredBounds );
        textWidth = measuredBounds.width();

        // If the text is still too wide, it is cut in proportion to the overflow and given an
        // ellipsis: 50 characters measuring 500 px in 300 px of room keep 30 characters.
        if ( textWidth > availBounds ) {
            int displayLen = (int) ((descLength*availBounds)/textWidth);
            String shortenedDesc = descForBounds.substring( 0, displayLen ) + "...";
            descForBounds = shortenedDesc;
            paint.getTextBounds( descForBounds, 0, descForBounds.length(), measuredBounds );
            textWidth = measuredBounds.width();
        }

        // The pill is the text width plus hitTestHeight, so half its height pads each end, and a
        // corner radius of half the height rounds the ends.
        float widthPlusPadding = textWidth + hitTestHeight;

        float labelHalfHeight = hitTestHeight / 2f;
        // Touched or focused labels are filled with the background paint; otherwise the text paint
        // draws the fill and is then recolored for the text.
        if ( touched || focused )
            rectPaint = background;
        float y1 = lineY - labelHalfHeight;

        RectF rect = new RectF( x1, y1, x1 + widthPlusPadding, lineY + labelHalfHeight );
        rectPaint.setColor( color );
        canvas.drawRoundRect( rect, labelHalfHeight, labelHalfHeight, rectPaint );

        paint.setColor( textColor );
        canvas.drawText( descForBounds, x1 + labelHalfHeight, lineY + paint.getTextSize() / 2f -
            paint.getFontMetrics().descent / 2f, paint );
    }

    public final void drawPriceTag( Canvas canvas, Paint paint, Paint background, String priceStr, int lineY,
                               float hitTestWidth, int textColor, int color, float textY, int priceRightX, int lineX2 )
    {
        // This creates the price tag that sits on top of the line at the
        // right side of the chart.  It includes the price as text, and a background
        // with triangle shape pointing to the left.

        Paint tagPaint = paint;
        float height = hitTestWidth / 2f;

        paint.getTextBounds( priceStr, 0, priceStr.length(), textBounds );
        float textWidth = textBounds.width();

        // Tracking the widest text keeps the tag's left edge steady across price updates.
        maxLabelWidth = Math.max( maxLabelWidth, textWidth );

        // Text starts left of the right edge by the widest price seen plus a gap; the tag body
        // begins priceLabelInset further left, and its point another half tag height further.
        float x1 = priceRightX - maxLabelWidth - priceLabelGap;
        float x2 = x1 - priceLabelInset;
        float x3 = x2 - height/2f;

        // If the point would lie right of the line's end, the point and body shift left until the
        // point meets the line, and the text moves half as far: an overhang of 10 moves the point
        // and body 10 px and the text 5 px.
        float tagOverhang = x3 - lineX2;
        if ( tagOverhang > 0f ) {
            x3 -= tagOverhang;
            x2 -= tagOverhang;
            x1 -= tagOverhang / 2f;
        }

        // The body is 2 × height tall, that is hitTestWidth, while the triangle's base covers only
        // its middle half, from yMid2 to yMid.
        float y1 = lineY - height;
        float y2 = lineY + height;

        float yMid = lineY + height / 2f;
        float yMid2 = lineY - height / 2f;

        // Outline: from the point on the line, up to the body's left edge at the triangle base, up
        // to the top, right, down, back left, down to the base's lower end and back to the point.
        Path priceTagPath = new Path();
        priceTagPath.moveTo( x3, lineY );  // Point of triangle aligned with line (not the price text!)
        priceTagPath.lineTo( x2, yMid2 );
        priceTagPath.lineTo( x2, y1 );
        priceTagPath.lineTo( priceRightX, y1 );
        priceTagPath.lineTo( priceRightX, y2 );
        priceTagPath.lineTo( x2, y2 );
        priceTagPath.lineTo( x2, yMid );
        priceTagPath.lineTo( x3, lineY );

        if ( touched || focused )
            tagPaint = background;
        tagPaint.setColor( color );
        canvas.drawPath( priceTagPath, tagPaint );
        paint.setColor( textColor );
        canvas.drawText( priceStr, x1, textY, paint );
    }

    /**
     * Draws text centered across the span from x to x + halfWidth and vertically on y; 40 px text
     * in a 100 px span starts 30 px in. It fills with a normal-weight face derived from the
     * current typeface, which stays on the paint, and then leaves the style as FILL_AND_STROKE.
     */
    public final void drawCenteredText( Canvas canvas, Paint paint, int halfWidth, int x, String text, int y, int color ) {
        paint.setColor( color );
        Typeface typeface = paint.getTypeface();
        paint.setTypeface( Typeface.create( typeface, Typeface.NORMAL ) );
        paint.setStyle( Paint.Style.FILL );
        paint.getTextBounds( text, 0, text.length(), measuredBounds );
        float foo = paint.getTextSize();
        float descent = paint.getFontMetrics().descent;
        int i = halfWidth - measuredBounds.width();
        i /= 2;
        canvas.drawText( text, x + i, y + (foo - descent) / 2f, paint );
        paint.setStyle( Paint.Style.FILL_AND_STROKE );
    }

    // -----------------------------------------------------------------------------------------
    // UI helpers
    // -----------------------------------------------------------------------------------------

    public static boolean containsPoint( float x, float y, RectF rectF ) {
        // Null-tolerant check, used for the line bounds and for button rectangles that may not
        // have been drawn yet.
        return ( rectF != null ) && rectF.contains( x, y );
    }

    // -----------------------------------------------------------------------------------------
    // Update methods
    // -----------------------------------------------------------------------------------------

    public double getPrice() {
        return price;
    }

    public void setPrice( double price ) {
        this.price = price;
    }

    public ChartTraderLinePriceType getPriceType() {
        return priceType;
    }

    // -----------------------------------------------------------------------------------------
    // Updating for price changes or drag events
    // -----------------------------------------------------------------------------------------

    public void resetDrag() {
        // Returns the line to its idle state and drops any finished drag's changedPrice, so it is
        // drawn at price again.
        setFocused( false );
        touched = false;
        dragOffset = 0.0f;
        dragging = false;
        changedPrice = null;
    }

    public void setFocused( boolean focused ) {
        if ( this.focused != focused )
            this.focused = focused;
    }

    public void setPriceAndText( double price, PriceRules priceRules ) {
        // The price text is formatted by the same PriceRules that snap dragged prices.
        this.price = price;
        this.priceText = priceRules.formatPrice( price );
    }

    public void setPriceType( ChartTraderLinePriceType priceType ) {
        // Also replaces the description with the price type's localized label.
        this.description = priceType.description();
        this.priceType = priceType;
    }

    public SecurityEventType getSide() {
        return side;
    }

    public void setSide( SecurityEventType side ) {
        this.side = side;
    }

    public void applyPriceMatch( Alert alert, Matcher matcher ) {
        // The description comes from the alert and the price from the matcher's first group;
        // Matcher.group throws IllegalStateException unless a match succeeded, and a non-numeric
        // group makes Double.parseDouble throw NumberFormatException.
        description = alert.getDescription();
        priceText = matcher.group( 1 );
        price = Double.parseDouble( priceText );
    }

    // -----------------------------------------------------------------------------------------
    // Drag methods
    // -----------------------------------------------------------------------------------------

    // Apply drag and cache result, or return null if less than min drag distance.

    public final Double applyDrag( float dy, long factor, ValueScaler cachedRange, String debugPrefix, PriceRules priceRules ) {
        boolean endAdjust = false;
        // The first movement must reach dragThreshold, for example 4 px for an 8 px touch slop,
        // before a drag starts; after that even tiny moves are applied.
        if ( !dragging ) {
            float yThreshold = Math.abs( dy );
            if ( yThreshold < dragThreshold )
                return null;
            else
                dragging = true;
        }

        // The raw price at the offset row is snapped to a valid price by PriceRules and then
        // clamped to minPrice and maxPrice.
        double dragPrice = computeDragPrice( dy, factor, cachedRange );
        double dragPriceRounded = priceRules.toValidPrice( dragPrice );

        if ( minPrice != null && dragPriceRounded <= minPrice ) {
            dragPriceRounded = minPrice;
            endAdjust = true;
        }

        if ( maxPrice != null && dragPriceRounded >= maxPrice ) {
            dragPriceRounded = maxPrice;
            endAdjust = true;
        }

        // When clamped, dragOffset keeps its last unclamped value, so the drawn line stays where
        // it was before the limit was reached.
        if ( !endAdjust )
            this.dragOffset = dy;   // Careful - a fraction of a pixel can make the difference here.

        if ( ChartTraderModel.isDebug() ) {
            String formatted = priceRules.formatPrice( dragPriceRounded );
            MessageUtils.logDebug( debugPrefix + ": dy=" + dy + "; getPriceOrChanged=" + getEffectivePrice() + "; dragPrice=" + dragPrice + "; dragPriceRounded=" + dragPriceRounded + "; formatted=" + formatted );
        }

        // Returns the snapped and clamped price; finishDrag stores it as changedPrice.
        return dragPriceRounded;
    }

    /**
     * Chooses the string handed on as the display price: getBaseCurrency for filled orders, the
     * instrument key for system orders, otherwise getGatewayCode. The time-in-force value goes in
     * as the order type key, the order group as the description and the destination as the display
     * name. The order record is kept only when updateFromOrderFields reports a parsed price.
     */
    public boolean syncWithOrder( OrderRecord2 orderRecord, PriceRules priceRules, Record tInstr ) {
        if ( ChartTraderModel.isDebug() )
            MessageUtils.logDebug( "syncWithOrder: " + orderRecord );

        String gatewayCode;
        if ( isFilled( orderRecord ) )
            gatewayCode = orderRecord.getBaseCurrency();
        else if ( isSystemOrder( orderRecord ) )
            gatewayCode = tInstr.getKey();
        else
            gatewayCode = orderRecord.getGatewayCode();

        boolean changed = updateFromOrderFields( priceRules, orderRecord.getTimeInForce(), orderRecord.getSideCode(),
                orderRecord.getOrderGroup(), orderRecord.getDestination(), gatewayCode,
                orderRecord.getStatusFilter() );

        if ( changed )
            this.order = orderRecord;

        return changed;
    }

    /**
     * Converts the price to a whole pixel row, adds dy and maps the row back: a row of 200 with dy
     * -15 gives the source value at row 185 divided by the scale. Rounding to a whole row first
     * makes the result relative to the row the line is drawn on.
     */
    public final double computeDragPrice( float dy, long factor, ValueScaler cachedRange ) {
        double price = getEffectivePrice();
        long priceScaled = Math.round( price * factor );
        int yBefore = cachedRange.toIntPixel( priceScaled );
        long priceAfter = cachedRange.toSource( (float) yBefore + dy);
        return priceAfter / (double) factor;
    }

    /**
     * Uses the exit-strategy chart description when present, else the order description, as both
     * description and display name, with the subscription's order price as the price text.
     */
    public boolean syncWithOrderData( OrderSubscription orderSubscription, PriceRules priceRules ) {
        String orderType = orderSubscription.getOrderType();
        Character sideCode = orderSubscription.side();
        String description = orderSubscription.getExitStrategyChartDescription();
        if ( CoreUtils.isEmpty( description ) )
            description = orderSubscription.getOrderDescription();

        return updateFromOrderFields( priceRules, orderType, sideCode,
                description, description, orderSubscription.getOrderPrice(),
                orderSubscription.getOrdStatus() );
    }

    /**
     * Re-applies a zero offset so the line snaps back to its row; changedPrice and the dragging
     * flag are left as they are.
     */
    public void cancelDrag( long factor, ValueScaler cachedRange, PriceRules priceRules ) {
        if ( dragging )
            applyDrag( 0, factor, cachedRange, "cancelDrag", priceRules );
    }

    /**
     * Returns true only when a price is parsed. An unknown order type key changes nothing; a known
     * one always updates the order type name, display name and side, even when the price part is
     * skipped. Description and price text change only when both are non-empty. When the instrument
     * is not buyable, the minimum drag price becomes 0 if it is sellable, otherwise one price
     * increment.
     */
    public final boolean updateFromOrderFields( PriceRules priceRules, String orderType, Character sideCode,
            String description, String orderDisplayName, String orderDisplayPrice, String ordStatus )
    {
        boolean anyChanged = false;
        boolean debug = ChartTraderModel.isDebug();
        OrderTypeToken orderTypeToken = OrderTypeToken.fromKey( orderType );
        if ( debug )
            MessageUtils.logDebug( " orderType: " + orderType + "; orderTypeToken: " + orderTypeToken );

        if ( orderTypeToken != null ) {
            this.orderType = orderTypeToken.getApiName();
            this.orderDisplayName = orderDisplayName;
            side = SecurityEventType.fromCode( sideCode );

            if ( debug )
                MessageUtils.logDebug( "     orderDisplayPrice: " + orderDisplayPrice + "; side=" + side + "; description=" + description );

            if ( CoreUtils.isNotEmpty( description ) && CoreUtils.isNotEmpty( orderDisplayPrice ) ) {
                this.description = description;
                this.priceText = orderDisplayPrice;
                if ( CoreUtils.isNotEmpty( orderDisplayPrice ) ) {
                    Double price = priceRules.parsePrice( orderDisplayPrice );
                    if ( price != null ) {
                        this.price = price;
                        double increment = priceRules.getPriceIncrement( price );
                        if ( !priceRules.isBuyable() ) {
                            double minBid = priceRules.isSellable() ? 0 : increment;
                            setMinPrice( minBid );
                        }
                        if ( debug )
                            MessageUtils.logDebug( "     price=" + price );
                        anyChanged = true;
                    }
                }
            }
        }

        return anyChanged;
    }

    /**
     * An order counts as filled by its status or by a positive stop-loss value; syncWithOrder then
     * takes its base currency field.
     */
    public final boolean isFilled( OrderRecord2 orderRecord) {
        return CoreUtils.stringsEqual( orderRecord.getStatusFilter(), OrderStatus.FILLED.getId() ) ||
                (orderRecord.getStopLoss() != null && orderRecord.getStopLoss().doubleValue() > 0);
    }

    /**
     * An order is a system order when its time-in-force value maps to a token that
     * AttachOrderState treats as attachable.
     */
    public final boolean isSystemOrder(OrderRecord2 orderRecord) {
        return AttachOrderState.isAttachableType(OrderTypeToken.fromKey(orderRecord.getTimeInForce())) ;
    }

    public void drag( float dy, long factor, ValueScaler cachedRange, PriceRules priceRules ) {
        // Intermediate drag step; the returned price is not kept, only dragOffset and dragging
        // change.
        applyDrag( dy, factor, cachedRange, "drag", priceRules );
    }

    // Draws a V shape from (lineX1, lineY) to (lineX, lineY + chevronHeight) to (lineX2, lineY).
    public final void drawChevron( Canvas canvas, Paint paint, int lineX, int lineX1, int lineX2, int lineY, int chevronHeight ) {
        canvas.drawLine( lineX1, lineY, lineX, lineY + chevronHeight, paint );
        canvas.drawLine( lineX, lineY + chevronHeight, lineX2, lineY, paint );
    }

    /**
     * Draws two stacked Vs beyond lineY + chevronHeight: for lineY 100 and height 10 their ends
     * sit at rows 115 and 120 with points at 125 and 130; a height of -10 puts the ends at 85 and
     * 80 with points upward.
     */
    public final void drawDoubleChevron( Canvas canvas, Paint paint, int lineX, int lineX1, int lineX2,
                                    int lineY, int chevronHeight)
    {
        int topY = lineY + chevronHeight;
        int chevronTopY = topY + chevronHeight / 2;
        drawChevron( canvas, paint, lineX, lineX1, lineX2, chevronTopY, chevronHeight );
        int chevronBottomY = topY + chevronHeight;
        drawChevron( canvas, paint, lineX, lineX1, lineX2, chevronBottomY, chevronHeight );
    }

    public final void drawSideLabels( Canvas canvas, Paint paint, Paint background, ChartTheme theme,
                                 int lineY1, int lineX, int lineY, int labelYOffset ) {

        // Layout all constants relative to "up" being true, then flip all Y offsets
        // if up is false.
        int dy = lineY - labelYOffset;  // Vertical location of button midpoint
        int y2 = dy - panelMargin;
        int y1 = y2 - panelGap;
        int ruleEndY;
        boolean aboveTheLine;
        // If the panel above the line would reach past the plot top (lineY1) less the padding, it
        // is placed below the line instead, with the offsets mirrored.
        if ( y1 - labelPadding < lineY1 ) {
            dy = lineY + labelYOffset;    // Vertical location of button midpoint
            y1 = dy + panelMargin;
            y2 = y1 + panelGap;
            ruleEndY = y2;
            aboveTheLine = false;
        } else {
            aboveTheLine = true;
            ruleEndY = y1;
        }

        Paint labelPaint = paint;
        float fontSize = labelPaint.getTextSize();
        // Labels are drawn 35% larger; the finally restores the size even if drawing throws.
        labelPaint.setTextSize( fontSize * 1.35f );
        try {
            int buttonHalfWidth = minLabelWidth / 2;
            // Both buttons share one half width: the larger of half minLabelWidth and each label's
            // width plus two paddings, measured at the enlarged size.
            for ( int i = 0; i < 2; i++ ) {
                String sideText = AndroidResources.getString( i == 0 ? StringIds2.buy : StringIds2.sell );
                paint.getTextBounds( sideText, 0, sideText.length(), measuredBounds );
                int width2 = measuredBounds.width();
                buttonHalfWidth = Math.max( buttonHalfWidth, width2 + labelPadding * 2 );
            }
            background.setColor( 0 );
            canvas.drawRoundRect( lineX - buttonHalfWidth, y1, lineX + buttonHalfWidth, y2, labelPadding, labelPadding, background );

            drawSideButton( canvas, paint, true, aboveTheLine, lineX, dy, buttonHalfWidth, theme );
            drawSideButton( canvas, paint, false, aboveTheLine, lineX, dy, buttonHalfWidth, theme );
        } finally {
            labelPaint.setTextSize( fontSize );
        }

        // A thin light-gray rule runs on the line's axis from the button midpoint row dy to the
        // panel's outer edge ruleEndY.
        paint.setStrokeWidth( 0.5f );
        int vline = Color.LTGRAY;
        paint.setColor( vline );
        canvas.drawLine( lineX, dy, lineX, ruleEndY, paint );
        paint.setStrokeWidth( 1 );
    }

    // Draws one side button as a path with two rounded corners, with its label,
    // and records its bounds for hit testing.
    public final void drawSideButton( Canvas canvas, Paint paint, boolean thisIsBuy, boolean labelsAboveTheLine,
                                 int lineX, int dy, int buttonHalfWidth, ChartTheme theme )
    {
        boolean rtl = BaseUIUtil.isRtlLayout();
        // Geometry follows thisIsBuy, where true means the left-hand button, while label, color,
        // hover state and stored bounds follow dirChange, so in right-to-left layouts the left
        // button becomes sell.
        boolean dirChange = thisIsBuy && !rtl || !thisIsBuy && rtl;

        int color = dirChange ? theme.getTooltipTextSize() : theme.getBadgeColor();

        String buttonSideText = AndroidResources.getString( dirChange ? StringIds2.buy : StringIds2.sell );
        boolean focused2 = dirChange ? this.buyHovered : sellHovered;

        // direction and up are ±1 factors, so one set of formulas builds all four cases: left or
        // right, above or below.
        int direction = 1;
        if ( !thisIsBuy )
            direction = -1;

        int up = 1;
        if ( !labelsAboveTheLine )
            up = -1;

        int panelGap2 = panelGap * up;
        int upOffset = up * labelPadding;

        // Rows are measured from dy away from the line: y1 is the panel's near edge and
        // junctionKnot lies panelGap beyond it; each corner arc uses a box 2 × labelPadding tall.
        int y1 = dy - up * panelMargin;
        int mainField1 = y1 - upOffset - upOffset;
        int junctionKnot = y1 - panelGap2;
        int subFieldY1 = junctionKnot + upOffset;
        int subFieldY2 = upOffset + subFieldY1;

        int arc1Top = labelsAboveTheLine ? mainField1 : y1;
        int arc1Bottom = labelsAboveTheLine ? y1 : mainField1;
        int arc2Top = labelsAboveTheLine ? junctionKnot : subFieldY2;
        int arc2Bottom = labelsAboveTheLine ? subFieldY2 : junctionKnot;

        // The outer edge lies buttonHalfWidth from lineX on the button's side; the arc boxes are 2
        // × labelPadding wide, centered one padding in from that edge.
        int edgeOfBar = lineX - buttonHalfWidth * direction;
        int edgeOfText = edgeOfBar + labelPadding * direction;
        int corner01 = edgeOfText - labelPadding;
        int corner02 = edgeOfText + labelPadding;

        int arc = 90;
        // Each corner sweeps 90°, signed by direction × up so the turn matches the side and
        // placement.
        float sweepAngle = direction * arc * up;

        float startAngle = labelsAboveTheLine ? 90 : 270;
        float startAngle2 = thisIsBuy ? 180 : 0;

        // Outline: from the midpoint on the axis, a diagonal to the near edge, along it to the
        // outer corner, round it, along the outer side, round the second corner, back along the
        // far edge to lineX, and down the axis to close.
        Path path = new Path();
        path.moveTo( lineX, dy );
        path.lineTo( lineX - panelMargin * direction, y1 );
        path.lineTo( edgeOfText, y1 );
        path.arcTo( corner01, arc1Top, corner02, arc1Bottom, startAngle, sweepAngle, false );
        path.lineTo( edgeOfBar, subFieldY1 );
        path.arcTo( corner01, arc2Top, corner02, arc2Bottom, startAngle2, sweepAngle, false );
        path.lineTo( lineX, junctionKnot );
        path.lineTo( lineX, dy ); // Complete shape

        // A hovered button is blended 25% toward gray.
        if ( focused2 ) {
            color = ColorUtils.blendARGB( Color.GRAY, color, 0.75f );
        }

        paint.setColor( color );
        canvas.drawPath( path, paint );

        // Left-button text starts at its outer edge and right-button text at lineX; either way it
        // is centered across buttonHalfWidth, midway between y1 and junctionKnot.
        int x = thisIsBuy ? edgeOfBar : lineX;
        drawCenteredText( canvas, paint, buttonHalfWidth, x, buttonSideText, y1 - panelGap2 / 2, Color.WHITE );

        // min/max keeps the rectangle valid whether the panel lies above or below the line.
        RectF buttonBounds = new RectF(
            Math.min( edgeOfBar, lineX ),
            Math.min( y1, junctionKnot ),
            Math.max( edgeOfBar, lineX ),
            Math.max( y1, junctionKnot ) );
        if ( dirChange )
            buyButtonBounds = buttonBounds;
        else
            sellButtonBounds = buttonBounds;
    }

    public void setFaded( boolean faded ) {
        this.faded = faded;
    }

    /**
     * The release position replaces the last applied offset only if it differs by more than
     * dragThreshold. A non-null result becomes changedPrice and the offset is cleared, so paint
     * and updateBounds then work from changedPrice. A null result, when no drag started and the
     * release stayed within the threshold, changes nothing.
     */
    public void finishDrag( float dy, long factor, ValueScaler cachedRange, PriceRules priceRules ) {
        float update = Math.abs( dy - dragOffset );
        if ( update > dragThreshold )
            dragOffset = dy;

        Double dragPrice = applyDrag( dragOffset, factor, cachedRange, "finishDrag", priceRules );
        if ( dragPrice != null ) {
            changedPrice = dragPrice;
            dragOffset = 0f;
            dragging = false;
        }
    }

    public Double getChangedPrice() {
        return changedPrice;
    }

    public void setTouchable( boolean touchable ) {
        this.touchable = touchable;
    }

    public String getDescription() {
        return description;
    }

    public void setTouched( boolean touched ) {
        this.touched = touched;
    }

    public void setDescription( String description ) {
        this.description = description;
    }

    public ChartTraderLineType getType() {
        return type;
    }

    public String getOrderDisplayName() {
        return orderDisplayName;
    }

    // -----------------------------------------------------------------------------------------
    // Getters and setters
    // -----------------------------------------------------------------------------------------

    public void setOrderType( String orderType ) {
        this.orderType = orderType;
    }

    /**
     * Line standing for several orders: it cannot be moved, is priced at the mean effective price
     * of its lines (100 and 102 give 101) and is labelled with the localized group format filled
     * with the count and upper-cased.
     */
    public static class OrdersGroup extends ChartTraderLine {

        /**
         * Raw list whose elements are cast to ChartTraderLine when the constructor averages their
         * prices.
         */
        public final List orders;

        public OrdersGroup( List lines, long orderId ) {
            super( ChartTraderLineType.orders_group, orderId );
            setMovable( false );
            this.orders = lines;
            double sumOfOrdersPrice = 0;
            int numOrders = 0;
            Iterator iterator = lines.iterator();
            while ( iterator.hasNext() ) {
                double price = ((ChartTraderLine) iterator.next()).getEffectivePrice();
                sumOfOrdersPrice += price;
                numOrders++;
            }
            setPrice( sumOfOrdersPrice / numOrders );
            setDescription( String.format( AndroidResources.getString( StringIds2.ordersGroupFormat ), lines.size()).toUpperCase() );
        }

        public List getOrders() {
            return orders;
        }

    }

    /**
     * Hover flags come from the button rectangles of the last draw; getSelectedButton prefers BUY
     * when both match and returns null when neither does.
     */
    public void updateButtonHover(float x, float y ) {
        buyHovered = containsPoint( x, y, buyButtonBounds );
        sellHovered = containsPoint( x, y, sellButtonBounds );
    }

    public ChartTraderLine.SelectedButton getSelectedButton() {
        return buyHovered ? ChartTraderLine.SelectedButton.BUY : sellHovered ? ChartTraderLine.SelectedButton.SELL : null;
    }

    /**
     * A touch counts if it lands on the line band or on either side button; hitsBounds checks only
     * the band.
     */
    public boolean hitTest(float x, float y) {
        return containsPoint(x, y, bounds) || containsPoint(x, y, buyButtonBounds) || containsPoint(x, y, sellButtonBounds);
    }

    /**
     * Used by the debug logs in paint; the boolean flags appear only when set.
     */
    @Override public String toString() {
        return "ChartTraderLine{" +
                " type=" + type +
                ", orderId=" + orderId +
                ", price=" + price +
                (changedPrice != null ? ", changedPrice=" + changedPrice : "") +
                (focused ? ", focused" : "") +
                (touched ? ", touched" : "") +
                (faded ? ", faded" : "") +
                (movable ? ", movable" : "") +
                (touchable ? ", touchable" : "") +
                ", description='" + description + '\'' +
                '}';
    }

    public RectF getBounds() {
        return bounds;
    }

    public boolean hitsBounds( float x, float y ) {
        return containsPoint( x, y, bounds );
    }

    public boolean isFaded() {
        return faded;
    }

    public boolean isFocused() {
        return focused;
    }

    public boolean isDimmed() {
        return dimmed;
    }

    public void setDimmed(boolean dimmed) {
        this.dimmed = dimmed;
    }

    /**
     * Price used for drawing, bounds and drag math: changedPrice after a finished drag, otherwise
     * price.
     */
    public double getEffectivePrice() {
        return changedPrice == null ? price : changedPrice;
    }
}
