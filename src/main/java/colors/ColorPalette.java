package colors;

import android.graphics.Color;

/**
 * The app's fixed colors (chart theme, ads, order status cells) and small color helpers.
 */
public final class ColorPalette {

    public static final int DEFAULT_COLOR = rgb(0x80, 0x80, 0x80);
    public static final int UNKNOWN_TYPE = DEFAULT_COLOR;
    public static final int UNKNOWN_STATUS = DEFAULT_COLOR;
    public static final int DEFAULT_INDEX = 0;
    public static final int PLAIN_BACKGROUND = Color.TRANSPARENT;
    public static final int DARK_PURPLE = rgb(0x4B, 0x1E, 0x78);

    /** Gradient and text of the ad screens, dark (demo) and light. */
    public static final int DARK_START = rgb(0x1F, 0x23, 0x2B);
    public static final int DARK_END = rgb(0x3A, 0x40, 0x4C);
    public static final int DARK_TEXT = Color.WHITE;
    public static final int LIGHT_START = rgb(0xFF, 0xFF, 0xFF);
    public static final int LIGHT_END = rgb(0xE6, 0xEA, 0xF0);
    public static final int LIGHT_TEXT = rgb(0x21, 0x21, 0x21);

    /** Colors of the chart theme and shared widgets; set by init(). */
    public static int background;
    public static int surface;
    public static int text;
    public static int border;
    public static int line;
    public static int hover;
    public static int label;
    public static int outline;
    public static int primaryText;
    public static int progressTextColor;
    public static int blankCellBackground;
    public static int overlayColor;

    static {
        init();
    }

    private ColorPalette() {
    }

    /** Sets the shared widget colors. */
    public static void init() {
        background = Color.WHITE;
        surface = rgb(0xF2, 0xF2, 0xF2);
        text = rgb(0x21, 0x21, 0x21);
        border = rgb(0xCC, 0xCC, 0xCC);
        line = rgb(0x1E, 0x64, 0xC8);
        hover = rgb(0xE8, 0xF0, 0xFE);
        label = rgb(0x59, 0x59, 0x59);
        outline = rgb(0x99, 0x99, 0x99);
        primaryText = text;
        progressTextColor = Color.WHITE;
        blankCellBackground = surface;
        overlayColor = withAlpha(0x99, Color.BLACK);
    }

    public static int rgb(int red, int green, int blue) {
        return Color.rgb(red, green, blue);
    }

    public static int argb(int alpha, int red, int green, int blue) {
        return Color.argb(alpha, red, green, blue);
    }

    public static int withAlpha(int alpha, int color) {
        return (color & 0x00FFFFFF) | ((alpha & 0xFF) << 24);
    }

    /** Mixes the color with white; fraction 0 keeps it, 1 gives white. */
    public static int blend(int color, double fraction) {
        int r = (int) Math.round(Color.red(color) + (255 - Color.red(color)) * fraction);
        int g = (int) Math.round(Color.green(color) + (255 - Color.green(color)) * fraction);
        int b = (int) Math.round(Color.blue(color) + (255 - Color.blue(color)) * fraction);
        return Color.argb(Color.alpha(color), r, g, b);
    }

    public static int invert(int color) {
        return Color.argb(Color.alpha(color), 255 - Color.red(color), 255 - Color.green(color), 255 - Color.blue(color));
    }

    /** A color text such as "#RRGGBB" or a color name; DEFAULT_COLOR when it cannot be read. */
    public static int parseColor(String value) {
        if (value == null || value.isEmpty()) {
            return DEFAULT_COLOR;
        }
        try {
            return Color.parseColor(value.startsWith("#") || !value.matches("[0-9A-Fa-f]+") ? value : "#" + value);
        } catch (IllegalArgumentException e) {
            return DEFAULT_COLOR;
        }
    }

    /** The color a server sends as a type or status color code. */
    public static int codeOf(String code) {
        return parseColor(code);
    }

    /** The palette index a value names ("0", "1", ...); DEFAULT_INDEX when it names none. */
    public static int colorIndexOf(String value) {
        if (value == null) {
            return DEFAULT_INDEX;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return DEFAULT_INDEX;
        }
    }
}
