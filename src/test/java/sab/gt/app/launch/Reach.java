package sab.gt.app.launch;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * What a finger can't reach on a shown screen: each control (a view that takes a tap, or a text field) that is 0 px,
 * off the screen or cut off at its middle (outside a list or scroll view that would bring it in), covered by another
 * view that takes the touch at its middle, or without a word, picture or shape (a check box or switch draws its own).
 * The start driver prints them under each screen; PhoneReachTest walks the screens near the start with them.
 */
public final class Reach {
    private Reach() {}

    public static List<String> faults(View root) {
        return faults(root, root);
    }

    /** The faults of the controls in one part of the screen (a drawer open over it), touched through the whole. */
    public static List<String> faults(View root, View part) {
        List<String> faults = new ArrayList<>();
        collect(root, part, false, faults);
        return faults;
    }

    private static void collect(View root, View v, boolean scrolled, List<String> faults) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v != root && (v.isClickable() || v instanceof EditText)) {
            String fault = fault(root, v, scrolled);
            if (fault != null) faults.add(describe(v) + ": " + fault);
        }
        boolean scrolls = scrolled || v instanceof ScrollView || v instanceof NestedScrollView
                || v instanceof HorizontalScrollView || v instanceof RecyclerView || v instanceof AbsListView;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            collect(root, ((ViewGroup) v).getChildAt(i), scrolls, faults);
        }
    }

    private static String fault(View root, View v, boolean scrolled) {
        if (v.getWidth() == 0 || v.getHeight() == 0) return "0 px (" + v.getWidth() + "x" + v.getHeight() + ")";
        Rect shown = new Rect();
        boolean visible = v.getGlobalVisibleRect(shown);
        if (!visible) return scrolled ? null : "off the screen";
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        if (!scrolled && !shown.contains(at[0] + v.getWidth() / 2, at[1] + v.getHeight() / 2)) {
            return "cut off (" + shown.width() + "x" + shown.height() + " of " + v.getWidth() + "x" + v.getHeight() + " shown)";
        }
        View hit = hit(root, shown.centerX(), shown.centerY());
        if (hit != null && !isWithin(hit, v)) return "covered by " + describe(hit);
        // a word, an icon beside it or a plain shape behind it will do (a check box or switch draws its own)
        if (v instanceof TextView && !(v instanceof EditText) && !(v instanceof CompoundButton) && ((TextView) v).length() == 0
                && Arrays.stream(((TextView) v).getCompoundDrawables()).allMatch(Objects::isNull) && v.getBackground() == null) {
            return "no word";
        }
        if (v instanceof ImageView && ((ImageView) v).getDrawable() == null && v.getBackground() == null) return "no picture";
        return null;
    }

    /** The view that takes a touch at the point, as a view group hands it to the highest child under it. */
    static View hit(View v, int x, int y) {
        if (v.getVisibility() != View.VISIBLE) return null;
        Rect r = new Rect();
        if (!v.getGlobalVisibleRect(r) || !r.contains(x, y)) return null;
        if (v instanceof ViewGroup) {
            List<View> children = new ArrayList<>();
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) children.add(((ViewGroup) v).getChildAt(i));
            children.sort(Comparator.comparingDouble(View::getZ));
            for (int i = children.size() - 1; i >= 0; i--) {
                View found = hit(children.get(i), x, y);
                if (found != null) return found;
            }
        }
        return v.isClickable() || v instanceof EditText ? v : null;
    }

    private static boolean isWithin(View inner, View outer) {
        for (View p = inner; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
            if (p == outer) return true;
        }
        return false;
    }

    /** A view as the start driver prints it: its class, #id, "text" and [description]. */
    static String describe(View v) {
        StringBuilder sb = new StringBuilder(v.getClass().getSimpleName());
        if (LaunchApp.idName(v) != null) sb.append(" #").append(LaunchApp.idName(v));
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(" \"").append(((TextView) v).getText()).append('"');
        if (v.getContentDescription() != null && v.getContentDescription().length() > 0) sb.append(" [").append(v.getContentDescription()).append(']');
        return sb.toString();
    }
}
