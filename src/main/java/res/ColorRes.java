package res;

import sab.gt.app.R;

/**
 * Colour resources of the app under the names the code uses; each field is its R field.
 */
public abstract class ColorRes {

    public static final int DEFAULT_BACKGROUND = R.color.DEFAULT_BACKGROUND;
    public static final int G = R.color.G;
    public static final int J = R.color.J;
    public static final int backgroundColor = R.color.backgroundColor;
    public static final int book_trader_ask = R.color.book_trader_ask;
    public static final int book_trader_bid = R.color.book_trader_bid;
    public static final int bulletColor = R.color.bulletColor;
    public static final int bulletinPrimary = R.color.bulletinPrimary;
    public static final int bulletinSecondary = R.color.bulletinSecondary;
    public static final int buttonBackground = R.color.buttonBackground;
    public static final int buttonDisabledBackground = R.color.buttonDisabledBackground;
    public static final int buttonDisabledText = R.color.buttonDisabledText;
    public static final int buttonText = R.color.buttonText;
    public static final int buyHighlight = R.color.buyHighlight;
    public static final int cellBackground = R.color.cellBackground;
    public static final int chart_selected = R.color.chart_selected;
    public static final int chart_tick = R.color.chart_tick;
    public static final int chevron_color = R.color.chevron_color;
    public static final int close_icon_color = R.color.close_icon_color;
    public static final int collapsed_background = R.color.collapsed_background;
    public static final int defaultText = R.color.defaultText;
    public static final int defaultTextColor = R.color.defaultTextColor;
    public static final int default_text = R.color.default_text;
    public static final int dimBackgroundDark = R.color.dimBackgroundDark;
    public static final int dimBackgroundLight = R.color.dimBackgroundLight;
    public static final int disabledText = R.color.disabledText;
    public static final int dividerLineColor = R.color.dividerLineColor;
    public static final int dividerTextColor = R.color.dividerTextColor;
    public static final int dropdown_selected_row = R.color.dropdown_selected_row;
    public static final int expandArrowTint = R.color.expandArrowTint;
    public static final int highlightedButtonText = R.color.highlightedButtonText;
    public static final int highlighted_background = R.color.highlighted_background;
    public static final int last_price_background = R.color.last_price_background;
    public static final int leftBackgroundColor = R.color.leftBackgroundColor;
    public static final int normal_background = R.color.normal_background;
    public static final int notificationRed = R.color.notificationRed;
    public static final int pressedColor = R.color.pressedColor;
    public static final int priceWheelHighlight = R.color.priceWheelHighlight;
    public static final int restrictedMarker = R.color.restrictedMarker;
    public static final int sellHighlight = R.color.sellHighlight;
    public static final int studyHighlight = R.color.studyHighlight;
    public static final int tooltip_info_background = R.color.tooltip_info_background;
    public static final int verticalText = R.color.verticalText;
    public static final int wheel_fade_end = R.color.wheel_fade_end;
    public static final int wheel_fade_start = R.color.wheel_fade_start;
}
