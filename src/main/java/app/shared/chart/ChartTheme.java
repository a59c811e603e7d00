/*
 * Holds one set of chart colors, sizes and flags in public int and boolean fields, filled in by a
 * subclass's configure(), which the base constructor calls during construction. Themes come from
 * three sources: the shared DEFAULT built from fixed ColorPalette values, createBasicTheme()
 * reading a small set of context attributes through BaseUIUtil.resolveAttr, and
 * createAttributeTheme() reading all fields but dividerColor from context attributes plus the
 * app's dark-mode flag. Values are read once at construction, so an attribute change needs a new
 * instance. After that, any field can still be changed through its setter or directly, since each
 * field is public.
 */
package app.shared.chart;

import android.content.Context;

import androidx.core.content.ContextCompat;

import app.compat.AndroidResources;

import control.Control;

import colors.ColorPalette;

import res.ColorIds;
import res.ColorRes;

import app.shared.util.BaseUIUtil;

/**
 * Each getter and setter is a plain field read or write with no range check or change
 * notification, so a painter sees a new value only the next time it reads it, and any field a
 * configure() leaves unset stays at 0 or false.
 */
public abstract class ChartTheme {

   /** Default theme */
   public final static ChartTheme DEFAULT = new ChartTheme() {

      // Runs once, while DEFAULT itself is being constructed. It leaves dividerColor,
      // tooltipColor, badgeColor, selectedColor and all font, size and padding fields at 0, so
      // code drawing with DEFAULT gets zero for those. DEFAULT is one shared instance, so a setter
      // call on it changes the theme for every user.
      @Override
      public void configure() {
         setBackgroundColor(ColorPalette.background);         // Background color
         setSurfaceColor(ColorPalette.surface);      // Surface color
         setTextColor(ColorPalette.text);               // Text color
         setBorderColor(ColorPalette.border);           // Border color
         setLineColor(ColorPalette.line);              // Line color
         // Axis reuses the surface value rather than a color of its own.
         setAxisColor(ColorPalette.surface);              // Axis color
         setCrosshairColor(ColorPalette.rgb(0xD4, 0xD4, 0xD4));   // Crosshair color
         setHighlightColor(ColorPalette.rgb(0xB2, 0xB2, 0xB2));   // Highlight color
         setHoverColor(ColorPalette.hover);             // Hover color
         setLabelColor(ColorPalette.label);              // Label color
         setPriceLineColor(ColorPalette.rgb(0x4D, 0x4D, 0x4D));   // Price line color
         setAccentColor(ColorPalette.argb(179, 219, 233, 254));   // Accent color
         setMainColor(ColorPalette.rgb(193, 199, 82));        // Main color
         // Window reuses the background value and overlay the label value; selection and shadow
         // below likewise reuse surface and background.
         setWindowColor(ColorPalette.background);            // Window color
         setOverlayColor(ColorPalette.label);            // Overlay color
         setProfitColor(ColorPalette.rgb(0x00, 0x96, 0x00));               // Profit color
         setLossColor(ColorPalette.rgb(0x87, 0x00, 0));                 // Loss color
         setFillColor(ColorPalette.rgb(115, 115, 115));           // Fill color
         setOutlineColor(ColorPalette.outline);          // Outline color
         // Labels are shown, the crosshair is hidden and enabled is false; of the themes built
         // here, only createBasicTheme() sets enabled to true.
         setShowLabels(true);
         setShowCrosshair(false);
         setSelectionColor(ColorPalette.surface);                   // Selection color
         setShadowColor(ColorPalette.background);                             // Shadow color
         setEnabled(false);
      }
   };

   // Common colors
   public int backgroundColor;    // Background color
   public int surfaceColor;      // Surface color
   public int textColor;           // Text color
   public int borderColor;           // Border color
   public int lineColor;           // Line color
   public int axisColor;           // Axis color
   public int crosshairColor;       // Crosshair color
   public int highlightColor;       // Highlight color
   public int hoverColor;           // Hover color
   public int labelColor;          // Label color
   public int priceLineColor;      // Price line color
   public int accentColor;          // Accent color
   public int mainColor;          // Main color
   public int windowColor;
   public int overlayColor;
   public int profitColor;       // Profit color
   public int lossColor;         // Loss color
   public int fillColor;
   public int outlineColor;         // Outline color
   public int selectionColor;      // Selection color
   public int shadowColor;         // Shadow color
   /**
    * Set only by createBasicTheme(); DEFAULT and createAttributeTheme() leave it at 0.
    */
   public int dividerColor;
   /**
    * Font and tooltip text sizes are set only by createAttributeTheme(); the other two themes
    * leave them at 0.
    */
   public int valueFontSize;
   public int labelFontSize;
   public int tooltipTextSize;
   public int tooltipColor;        // Tooltip color
   public boolean showCrosshair;      // Show crosshair
   public boolean showLabels;         // Show labels
   public boolean enabled;            // Is enabled
   /**
    * Every field from here to the end is set only by createAttributeTheme() and stays 0 in DEFAULT
    * and in createBasicTheme() themes.
    */
   public int badgeColor;          // Badge color
   public int selectedColor;       // Selected color
   public int arrowSize;           // Arrow size
   public int markerSize;          // Marker size
   public int strokeWidth;         // Stroke width
   public int iconSize;            // Icon size
   public int cornerRadius;        // Corner radius
   public int tickSize;            // Tick size
   public int labelPadding;        // Label padding
   public int innerPadding;        // Inner padding

   /**
    * Delegates to the no-argument constructor, so configure() runs the same way whichever
    * constructor a subclass uses.
    */
   public ChartTheme(ChartThemeTag tag) {
      this();
   }

   /**
    * Calling configure() here means each theme is fully set when construction returns. A
    * subclass's own field initializers and constructor body run only after this, so configure()
    * must not depend on them, and anything they later assign to theme fields replaces what
    * configure() set.
    */
   public ChartTheme() {
      // enforce values setup in configure() from derived classes
      this.configure();
   }

   /**
    * Builds a new theme on each call, reading colors from the given context at construction; it is
    * the only theme built here with enabled set to true. Fields it does not set, such as the
    * background, text, border, axis and crosshair colors, stay 0.
    */
   public static ChartTheme createBasicTheme(Context context) {
      return new ChartTheme() {

         @Override
         public void configure() {
            setEnabled(true);
            setShowLabels(true);

            // One resolved value feeds window, outline and fill, so those three always hold the
            // same color in this theme.
            int windowColor = BaseUIUtil.resolveAttr(context, ColorIds.chart_text_primary);

            setMainColor(BaseUIUtil.resolveAttr(context, ColorIds.chart_main));
            setOverlayColor(BaseUIUtil.resolveAttr(context, ColorIds.chart_overlay));
            setWindowColor(windowColor);
            setLabelColor(BaseUIUtil.resolveAttr(context, ColorIds.chart_label));
            setOutlineColor(windowColor);
            setPriceLineColor(BaseUIUtil.resolveAttr(context, ColorIds.chart_basic_price_line));
            setProfitColor(BaseUIUtil.resolveAttr(context, ColorIds.chart_basic_profit));
            setLossColor(BaseUIUtil.resolveAttr(context, ColorIds.chart_basic_loss));
            setFillColor(windowColor);
            setDividerColor(BaseUIUtil.resolveAttr(context, ColorIds.chart_divider));
         }
      };
   }

   /**
    * Builds a new theme on each call from the context's theme attributes; colors, sizes and
    * paddings are fixed at construction, so a theme switch needs a fresh instance. The dark-mode
    * choice for profit and loss comes from the app's cache manager, not from the context.
    */
   public static ChartTheme createAttributeTheme(Context context) {
      return new ChartTheme() {
         @Override
         public void configure() {

            // Locals hold values used for several fields: windowBg for background, window and
            // shadow; secondaryTextColor for surface, selection, axis and fill; primaryTextColor
            // for text and overlay; crossColor for crosshair and highlight.
            int windowBg = BaseUIUtil.resolveAttr(context, android.R.attr.windowBackground);
            int primaryTextColor = BaseUIUtil.resolveAttr(context, ColorIds.chart_text_primary);
            int secondaryTextColor = BaseUIUtil.resolveAttr(context, ColorIds.chart_text_secondary);
            // The local named dividerColor holds the chart border value and goes to borderColor;
            // the dividerColor field is not set in this theme and stays 0.
            int dividerColor = BaseUIUtil.resolveAttr(context, ColorIds.chart_border);
            int lastYLabelColor = BaseUIUtil.resolveAttr(context, ColorIds.chart_last_y_label);
            int crossColor = BaseUIUtil.resolveAttr(context, ColorIds.chart_cross);
            setBackgroundColor(windowBg);         // Background color
            setSurfaceColor(secondaryTextColor);      // Surface color
            setTextColor(primaryTextColor);               // Text color
            setBorderColor(dividerColor);           // Border color
            setSelectionColor(secondaryTextColor);           // Selection color
            setLineColor(BaseUIUtil.resolveAttr(context, ColorIds.chart_line));              // Line color
            setAxisColor(secondaryTextColor);              // Axis color
            setCrosshairColor(crossColor);       // Crosshair color
            setHighlightColor(crossColor);       // Highlight color
            setHoverColor(lastYLabelColor);             // Hover color
            setLabelColor(BaseUIUtil.resolveAttr(context, ColorIds.chart_label));              // Label color
            setOutlineColor(BaseUIUtil.resolveAttr(context, ColorIds.chart_outline)); // Outline color
            setTooltipColor(BaseUIUtil.resolveAttr(context, ColorIds.chart_tooltip));       // Tooltip color
            setPriceLineColor(BaseUIUtil.resolveAttr(context, ColorIds.chart_price_line));      // Price line color
            // Accent reads the same attribute as the label color, so both match.
            setAccentColor(BaseUIUtil.resolveAttr(context, ColorIds.chart_label));          // Accent color
            setMainColor(BaseUIUtil.resolveAttr(context, ColorIds.chart_main));          // Main color
            // Read at construction: when the cache manager reports dark mode, profit and loss use
            // the dark attributes, so isDarkMode() true gives chart_profit_dark and
            // chart_loss_dark, otherwise chart_profit and chart_loss.
            boolean cacheIsDark = Control.getInstance().getCacheManager().isDarkMode();
            setProfitColor(BaseUIUtil.resolveAttr(context, cacheIsDark ? ColorIds.chart_profit_dark : ColorIds.chart_profit));               // Profit color
            setLossColor(BaseUIUtil.resolveAttr(context, cacheIsDark ? ColorIds.chart_loss_dark : ColorIds.chart_loss));                 // Loss color
            setFillColor(secondaryTextColor);
            setWindowColor(windowBg);
            setOverlayColor(primaryTextColor);
            setShowLabels(true);
            setShowCrosshair(false);
            // Font sizes, tooltip text size and the sizes and paddings below go through the same
            // resolveAttr call as the colors and are stored as the int it returns.
            setLabelFontSize(BaseUIUtil.resolveAttr(context, ColorIds.chart_label_font_size));
            setValueFontSize(BaseUIUtil.resolveAttr(context, ColorIds.chart_value_font_size));
            setShadowColor(windowBg);
            setEnabled(false);
            setTooltipTextSize(BaseUIUtil.resolveAttr(context, ColorIds.chart_tooltip_text_size));
            setBadgeColor(BaseUIUtil.resolveAttr(context, ColorIds.chart_badge));
            // The selected color is read from a color resource through AndroidResources rather
            // than from this context's attributes.
            setSelectedColor(AndroidResources.getColor(ColorRes.chart_selected));
            setArrowSize(BaseUIUtil.resolveAttr(context, ColorIds.chart_arrow_size));
            setMarkerSize(BaseUIUtil.resolveAttr(context, ColorIds.chart_marker_size));
            setStrokeWidth(BaseUIUtil.resolveAttr(context, ColorIds.chart_stroke_width));
            setIconSize(BaseUIUtil.resolveAttr(context, ColorIds.chart_icon_size));
            setCornerRadius(BaseUIUtil.resolveAttr(context, ColorIds.chart_corner_radius));
            setTickSize( ContextCompat.getColor(context, ColorRes.chart_tick));
            setLabelPadding(BaseUIUtil.resolveAttr(context, ColorIds.chart_label_padding));
            setInnerPadding(BaseUIUtil.resolveAttr(context, ColorIds.chart_inner_padding));
         }
      };
   }

   /**
    * Subclass hook that assigns the theme values, normally through the setters. It runs from the
    * base constructor once per instance; fields it leaves unset keep their Java defaults.
    */
   public abstract void configure();

   // Getters and setters for all fields
   public int getBackgroundColor() {
      return backgroundColor;
   }

   public void setBackgroundColor(int backgroundColor) {
      this.backgroundColor = backgroundColor;
   }

   public int getSurfaceColor() {
      return surfaceColor;
   }

   public void setSurfaceColor(int surfaceColor) {
      this.surfaceColor = surfaceColor;
   }

   public int getTextColor() {
      return textColor;
   }

   public void setTextColor(int textColor) {
      this.textColor = textColor;
   }

   public int getBorderColor() {
      return borderColor;
   }

   public void setBorderColor(int borderColor) {
      this.borderColor = borderColor;
   }

   public int getLineColor() {
      return lineColor;
   }

   public void setLineColor(int lineColor) {
      this.lineColor = lineColor;
   }

   public int getAxisColor() {
      return axisColor;
   }

   public void setAxisColor(int axisColor) {
      this.axisColor = axisColor;
   }

   public int getCrosshairColor() {
      return crosshairColor;
   }

   public void setCrosshairColor(int crosshairColor) {
      this.crosshairColor = crosshairColor;
   }

   public int getHighlightColor() {
      return highlightColor;
   }

   public void setHighlightColor(int highlightColor) {
      this.highlightColor = highlightColor;
   }

   public int getHoverColor() {
      return hoverColor;
   }

   public void setHoverColor(int hoverColor) {
      this.hoverColor = hoverColor;
   }

   public int getLabelColor() {
      return labelColor;
   }

   public void setLabelColor(int labelColor) {
      this.labelColor = labelColor;
   }

   public int getPriceLineColor() {
      return priceLineColor;
   }

   public void setPriceLineColor(int priceLineColor) {
      this.priceLineColor = priceLineColor;
   }

   public int getAccentColor() {
      return accentColor;
   }

   public void setAccentColor(int accentColor) {
      this.accentColor = accentColor;
   }

   public int getMainColor() {
      return mainColor;
   }

   public void setMainColor(int mainColor) {
      this.mainColor = mainColor;
   }

   public int getWindowColor() {
      return windowColor;
   }

   public void setWindowColor(int windowColor) {
      this.windowColor = windowColor;
   }

   public int getOverlayColor() {
      return overlayColor;
   }

   public void setOverlayColor(int overlayColor) {
      this.overlayColor = overlayColor;
   }

   public int getProfitColor() {
      return profitColor;
   }

   public void setProfitColor(int profitColor) {
      this.profitColor = profitColor;
   }

   public int getLossColor() {
      return lossColor;
   }

   public void setLossColor(int lossColor) {
      this.lossColor = lossColor;
   }

   public int getFillColor() {
      return fillColor;
   }

   public void setFillColor(int fillColor) {
      this.fillColor = fillColor;
   }

   public int getOutlineColor() {
      return outlineColor;
   }

   public void setOutlineColor(int outlineColor) {
      this.outlineColor = outlineColor;
   }

   public int getSelectionColor() {
      return selectionColor;
   }

   public void setSelectionColor(int selectionColor) {
      this.selectionColor = selectionColor;
   }

   public int getShadowColor() {
      return shadowColor;
   }

   public void setShadowColor(int shadowColor) {
      this.shadowColor = shadowColor;
   }

   public int getDividerColor() {
      return dividerColor;
   }

   public void setDividerColor(int dividerColor) {
      this.dividerColor = dividerColor;
   }

   public int getValueFontSize() {
      return valueFontSize;
   }

   public void setValueFontSize(int valueFontSize) {
      this.valueFontSize = valueFontSize;
   }

   public int getLabelFontSize() {
      return labelFontSize;
   }

   public void setLabelFontSize(int labelFontSize) {
      this.labelFontSize = labelFontSize;
   }

   public int getTooltipTextSize() {
      return tooltipTextSize;
   }

   public void setTooltipTextSize(int tooltipTextSize) {
      this.tooltipTextSize = tooltipTextSize;
   }

   public int getTooltipColor() {
      return tooltipColor;
   }

   public void setTooltipColor(int tooltipColor) {
      this.tooltipColor = tooltipColor;
   }

   public boolean isShowCrosshair() {
      // False in every theme built here: DEFAULT and createAttributeTheme() set it to false and
      // createBasicTheme() leaves the default.
      return showCrosshair;
   }

   public void setShowCrosshair(boolean showCrosshair) {
      this.showCrosshair = showCrosshair;
   }

   public boolean isShowLabels() {
      // True in every theme built here, since each of them calls setShowLabels(true).
      return showLabels;
   }

   public void setShowLabels(boolean showLabels) {
      this.showLabels = showLabels;
   }

   public boolean isEnabled() {
      // Reports the flag as configure() left it: true for createBasicTheme() themes, false for
      // DEFAULT and createAttributeTheme() unless a setter changes it later.
      return enabled;
   }

   public void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   public int getBadgeColor() {
      return badgeColor;
   }

   public void setBadgeColor(int badgeColor) {
      this.badgeColor = badgeColor;
   }

   public int getSelectedColor() {
      return selectedColor;
   }

   public void setSelectedColor(int selectedColor) {
      this.selectedColor = selectedColor;
   }

   public int getArrowSize() {
      return arrowSize;
   }

   public void setArrowSize(int arrowSize) {
      this.arrowSize = arrowSize;
   }

   public int getMarkerSize() {
      return markerSize;
   }

   public void setMarkerSize(int markerSize) {
      this.markerSize = markerSize;
   }

   public int getStrokeWidth() {
      return strokeWidth;
   }

   public void setStrokeWidth(int strokeWidth) {
      this.strokeWidth = strokeWidth;
   }

   public int getIconSize() {
      return iconSize;
   }

   public void setIconSize(int iconSize) {
      this.iconSize = iconSize;
   }

   public int getCornerRadius() {
      return cornerRadius;
   }

   public void setCornerRadius(int cornerRadius) {
      this.cornerRadius = cornerRadius;
   }

   public int getTickSize() {
      return tickSize;
   }

   public void setTickSize(int tickSize) {
      this.tickSize = tickSize;
   }

   public int getLabelPadding() {
      return labelPadding;
   }

   public void setLabelPadding(int labelPadding) {
      this.labelPadding = labelPadding;
   }

   public int getInnerPadding() {
      return innerPadding;
   }

   public void setInnerPadding(int innerPadding) {
      this.innerPadding = innerPadding;
   }
}
