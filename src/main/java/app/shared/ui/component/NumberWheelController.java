package app.shared.ui.component;

import android.view.ViewGroup;

/**
 * A picker panel whose value is a number (getValue() gives a Double): the base of the price and
 * quantity wheels the wheel dialogs hold.
 */
public abstract class NumberWheelController extends PickerPanel {

    public NumberWheelController(ViewGroup root) {
        super(root);
    }

    /** Settles the wheels once the dialog is laid out (any scrolling stops). */
    public void refresh() {
        refreshWheels();
    }

    /** The typed number (grouping commas ignored), or the fallback when the text is empty or not a number. */
    public static double parseValue(String text, int fallback) {
        if (text == null || text.trim().isEmpty()) {
            return fallback;
        }
        try {
            return Double.parseDouble(text.trim().replace(",", ""));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * The value rounded up to a multiple of increment, and never below min. For example, 250 with
     * increment 100 gives 300.
     */
    public static int roundUp(int value, int increment, int min) {
        if (increment <= 0) {
            return Math.max(value, min);
        }
        int rounded = (int) Math.ceil(value / (double) increment) * increment;
        return Math.max(rounded, min);
    }

    /**
     * The value rounded down to a multiple of increment. Without negatives allowed it is never below
     * min. For example, 250 with increment 100 gives 200.
     */
    public static int roundDown(int value, int increment, int min, boolean allowNegative) {
        int rounded = increment <= 0 ? value : (int) Math.floor(value / (double) increment) * increment;
        return allowNegative ? rounded : Math.max(rounded, min);
    }
}
