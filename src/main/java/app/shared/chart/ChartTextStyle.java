package app.shared.chart;

import android.graphics.Typeface;

import colors.ColorPalette;

/**
 * Text colours and value font of a partition pie and its legend (PieView, PortfolioModelsRowType):
 * heading = primary, centre total = secondary, centre caption = tertiary, legend value = accent,
 * legend caption = border colour. The small (preview) style draws its values in the regular font.
 */
public enum ChartTextStyle {
    DEFAULT(Typeface.DEFAULT_BOLD),
    smallStyle(Typeface.DEFAULT);

    private final Typeface valueFont;

    ChartTextStyle(Typeface valueFont) {
        this.valueFont = valueFont;
    }

    public int getPrimaryColor() {
        return ColorPalette.primaryText;
    }

    public int getSecondaryColor() {
        return ColorPalette.text;
    }

    public int getTertiaryColor() {
        return ColorPalette.label;
    }

    public int getAccentColor() {
        return ColorPalette.text;
    }

    public int getBorderColor() {
        return ColorPalette.label;
    }

    public Typeface getBoldFont() {
        return valueFont;
    }
}
