package app.shared.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.autofill.AutofillManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.Adapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.text.BidiFormatter;
import androidx.core.text.HtmlCompat;
import androidx.core.text.TextDirectionHeuristicsCompat;
import androidx.core.text.TextUtilsCompat;
import androidx.core.view.ViewCompat;

import com.google.android.material.snackbar.Snackbar;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;

import app.compat.AndroidResources;
import app.config.AppServices;
import app.dialogs.BaseInfoDialog;
import app.dialogs.MessageDialog;
import app.dialogs.TitledMessageDialog;
import app.shared.ui.table.ItemFilter;

import res.ColorIds;
import res.LayoutIds;
import res.StringIds2;

import text.Logger;

import utils.BulletinPredicate;
import utils.TaggedValue;

/**
 * Static helpers of the UI layer: visibility, theme attributes, screen metrics, bidi text, keyboard,
 * dialogs, intents, text sizing and the formatting of prices and labels.
 */
public abstract class BaseUIUtil {

    private static final String TAG = "aTws";

    /** The application id (package) of this app. */
    public static final String PACKAGE_NAME = "sab.gt.app";
    public static final String APP_PACKAGE_NAME = PACKAGE_NAME;
    public static final String appPackageName = PACKAGE_NAME;
    /** Package whose context starts the read-write screens; the same application. */
    public static final String quantumPackageName = PACKAGE_NAME;

    /** Set once the tabbed layout has been chosen for this run. */
    public static volatile boolean isTabMode;
    /** Debug switch: the debug hot keys stay off unless cleared. */
    public static volatile boolean debugKeyDisabled = true;
    /** Debug switch: simulate collapsing every screen. */
    public static volatile boolean s_simulateCollapseAll;
    public static volatile boolean simulateCollapseAll;
    /** Set while the app shuts down; no new screen is shown then. */
    public static volatile boolean isShuttingDown;
    /** The last notice link the user followed. */
    public static volatile String lastNotice;

    private static float s_density;
    private static Handler s_mainHandler;

    /** Only extended (by UiHelper), never instantiated. */
    protected BaseUIUtil() {
    }

    /** Callback for the enter (done) key of an edit field. */
    public interface OnEnterListener {
        void onEnter(EditText editText);
    }

    /** What an amount means for the account: nothing, a debit or a credit. */
    public enum DebitCreditTip {
        NONE, DEBIT, CREDIT
    }

    // ------------------------------------------------------------------ context and threads

    private static Context appContext() {
        return AppServices.getInstance().getContext();
    }

    private static synchronized Handler mainHandler() {
        if (s_mainHandler == null) {
            s_mainHandler = new Handler(Looper.getMainLooper());
        }
        return s_mainHandler;
    }

    public static boolean isUiThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /** Runs the task at once on the UI thread, otherwise posts it there. */
    public static void runOnUiOrPlatform(Runnable task) {
        if (isUiThread()) {
            task.run();
        } else {
            mainHandler().post(task);
        }
    }

    public static void runOnMainThreadOrPlatform(Runnable task) {
        runOnUiOrPlatform(task);
    }

    public static void runOnUi(Runnable task) {
        runOnUiOrPlatform(task);
    }

    /** Always posts the task to the UI thread. */
    public static void runOnUiThread(Runnable task) {
        mainHandler().post(task);
    }

    /** Logs (with the stack) a call made off the UI thread. */
    public static void checkUiThread() {
        if (!isUiThread()) {
            Log.e(TAG, "UI call off the UI thread: " + Thread.currentThread().getName(), new Exception("TRACE"));
        }
    }

    public static void sleepMillis(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void logHeapSizes() {
        Runtime rt = Runtime.getRuntime();
        Log.i(TAG, "heap: used=" + (rt.totalMemory() - rt.freeMemory()) / 1024 + "K total=" + rt.totalMemory() / 1024
                + "K max=" + rt.maxMemory() / 1024 + "K");
    }

    public static void logActivityEvent(String event, Activity activity) {
        Log.i(TAG, event + " on " + (activity != null ? activity.getClass().getSimpleName() : "null"));
    }

    // ------------------------------------------------------------------ visibility

    public static void setVisibleOrGone(View view, boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public static void setInvisibleOrVisible(View view, boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public static void setVisibleOrInvisible(View view, boolean visible) {
        setInvisibleOrVisible(view, visible);
    }

    public static void setVisible(View view, boolean visible) {
        setVisibleOrGone(view, visible);
    }

    public static void setVisible(boolean visible, View view) {
        setVisibleOrGone(view, visible);
    }

    public static void setVisibleAll(boolean visible, View... views) {
        if (views != null) {
            for (View v : views) {
                setVisibleOrGone(v, visible);
            }
        }
    }

    public static void setShown(boolean visible, View... views) {
        setVisibleAll(visible, views);
    }

    public static void showOrHide(View view, boolean visible) {
        setVisibleOrGone(view, visible);
    }

    public static void updateVisibility(View view, boolean visible) {
        setVisibleOrGone(view, visible);
    }

    /** @return true when the view's visibility already is the one asked for */
    public static boolean isVisibilityMatch(View view, boolean visible) {
        return view != null && (view.getVisibility() == View.VISIBLE) == visible;
    }

    /** Shows the text, or hides the view when the text is empty. */
    public static void setTextOrHide(TextView view, CharSequence text) {
        if (view != null) {
            view.setText(text);
            setVisibleOrGone(view, !TextUtils.isEmpty(text));
        }
    }

    public static void setEnabledDimmed(View view, boolean enabled) {
        if (view != null) {
            view.setEnabled(enabled);
            view.setAlpha(enabled ? 1f : 0.5f);
        }
    }

    public static void setHighlighted(View view, boolean highlighted) {
        if (view != null) {
            view.setActivated(highlighted);
        }
    }

    public static void hideDivider(ListView listView) {
        if (listView != null) {
            listView.setDivider(null);
            listView.setDividerHeight(0);
        }
    }

    // ------------------------------------------------------------------ theme attributes and colors

    /**
     * Resolves a theme attribute to a number: a color, a dimension in pixels, an integer, or the
     * color of the resource it points to (the resource id when that is no color).
     */
    public static int resolveAttr(Context context, int attr) {
        if (context == null) {
            return 0;
        }
        TypedValue tv = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, tv, true)) {
            return 0;
        }
        if (tv.type >= TypedValue.TYPE_FIRST_COLOR_INT && tv.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return tv.data;
        }
        if (tv.type == TypedValue.TYPE_DIMENSION) {
            return TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
        }
        if (tv.type >= TypedValue.TYPE_FIRST_INT && tv.type <= TypedValue.TYPE_LAST_INT) {
            return tv.data;
        }
        if (tv.resourceId != 0) {
            try {
                return ContextCompat.getColor(context, tv.resourceId);
            } catch (Resources.NotFoundException e) {
                return tv.resourceId;
            }
        }
        return tv.data;
    }

    public static int getThemeColor(Context context, int attr) {
        return resolveAttr(context, attr);
    }

    public static int getThemeColor(View view, int attr) {
        return view != null ? resolveAttr(view.getContext(), attr) : 0;
    }

    public static int getViewThemeColor(View view, int attr) {
        return getThemeColor(view, attr);
    }

    public static int resolveColor(Context context, int attr) {
        return resolveAttr(context, attr);
    }

    public static int resolveColor(View view, int attr) {
        return getThemeColor(view, attr);
    }

    public static int resolveColorAttr(View view, int attr) {
        return getThemeColor(view, attr);
    }

    public static int attrColor(Context context, int attr) {
        return resolveAttr(context, attr);
    }

    public static int getAttrColor(Context context, int attr) {
        return resolveAttr(context, attr);
    }

    /** @return the resource id the theme attribute points to, 0 when none */
    public static int getThemeResourceId(Context context, int attr) {
        TypedValue tv = new TypedValue();
        return context != null && context.getTheme().resolveAttribute(attr, tv, true) ? tv.resourceId : 0;
    }

    public static ColorStateList getThemeColorStateList(Context context, int attr) {
        int resId = getThemeResourceId(context, attr);
        if (resId != 0) {
            try {
                return AppCompatResources.getColorStateList(context, resId);
            } catch (Resources.NotFoundException e) {
                // a plain color value, resolved below
            }
        }
        return ColorStateList.valueOf(resolveAttr(context, attr));
    }

    public static Typeface resolveFontAttr(Context context, int attr) {
        int resId = getThemeResourceId(context, attr);
        Typeface font = resId != 0 ? ResourcesCompat.getFont(context, resId) : null;
        return font != null ? font : Typeface.DEFAULT;
    }

    public static int withAlpha(int color, int alpha) {
        return (color & 0x00FFFFFF) | ((alpha & 0xFF) << 24);
    }

    public static String toHexColor(int color) {
        return String.format("#%06X", color & 0xFFFFFF);
    }

    public static String toHtmlColor(int color) {
        return toHexColor(color);
    }

    /** @return the text color of a text view, else the plain background color of the view */
    public static int getViewColor(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getCurrentTextColor();
        }
        Drawable bg = view != null ? view.getBackground() : null;
        return bg instanceof ColorDrawable ? ((ColorDrawable) bg).getColor() : Color.TRANSPARENT;
    }

    public static int getResourceIdByName(String name, Context context) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    // ------------------------------------------------------------------ screen metrics

    public static float getDensity() {
        if (s_density <= 0) {
            s_density = Resources.getSystem().getDisplayMetrics().density;
        }
        return s_density;
    }

    public static void setDensity(float density) {
        s_density = density;
    }

    public static int dpToPx(int dp) {
        return Math.round(dp * getDensity());
    }

    public static DisplayMetrics getDisplayMetricsFor(Context context) {
        return context != null ? context.getResources().getDisplayMetrics() : getSystemDisplayMetrics();
    }

    public static DisplayMetrics getSystemDisplayMetrics() {
        return Resources.getSystem().getDisplayMetrics();
    }

    public static int getScreenWidth(Context context) {
        return getDisplayMetricsFor(context).widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return getDisplayMetricsFor(context).heightPixels;
    }

    public static int deviceWidth(Context context) {
        return getScreenWidth(context);
    }

    public static int getMaxScreenDimension(Context context) {
        DisplayMetrics dm = getDisplayMetricsFor(context);
        return Math.max(dm.widthPixels, dm.heightPixels);
    }

    public static int getMinScreenDimension(Context context) {
        DisplayMetrics dm = getDisplayMetricsFor(context);
        return Math.min(dm.widthPixels, dm.heightPixels);
    }

    private static Configuration configuration(Context context) {
        return (context != null ? context.getResources() : Resources.getSystem()).getConfiguration();
    }

    public static boolean isPortrait(Context context) {
        return configuration(context).orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    /** The orientation of the screen (system configuration). */
    public static boolean isPortrait() {
        return isPortrait(null);
    }

    public static boolean isPortraitOrientation(Context context) {
        return isPortrait(context);
    }

    public static boolean isTablet(Context context) {
        return configuration(context).smallestScreenWidthDp >= 600;
    }

    public static boolean isTabletDevice() {
        return isTablet(null);
    }

    public static boolean isLargeLayout(Context context) {
        int size = configuration(context).screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isWideScreen(Context context) {
        return configuration(context).screenWidthDp >= 840;
    }

    /** Phones are held in portrait; tablets may rotate. */
    public static void forcePortraitIfPhone(Activity activity) {
        if (!isTablet(activity)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /** Web view default font size, following the user's font scale. */
    public static int getAdjustedWidthCount() {
        return Math.round(16 * configuration(null).fontScale);
    }

    /** @return true when two screen dimensions differ by more than a tenth */
    public static boolean isDifferenceLarge(int previous, int current) {
        return Math.abs(previous - current) > Math.max(previous, current) / 10;
    }

    /** Rows of a quote list that fit the given screen dimension; one spare row when asked. */
    public static int getQuotesViewportRows(int screenDimension, boolean withSpare) {
        return screenDimension / dpToPx(48) + (withSpare ? 1 : 0);
    }

    public static int getPortfolioViewportRows(int screenDimension, boolean withSpare) {
        return screenDimension / dpToPx(56) + (withSpare ? 1 : 0);
    }

    // ------------------------------------------------------------------ bidi

    public static boolean isRtlLayout() {
        return TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == ViewCompat.LAYOUT_DIRECTION_RTL;
    }

    public static boolean isRtl() {
        return isRtlLayout();
    }

    /** Wraps the text in direction marks of the default locale, so it keeps its order in a line. */
    public static <T extends CharSequence> CharSequence bidiWrapDefault(T text) {
        return text == null ? "" : BidiFormatter.getInstance().unicodeWrap(text);
    }

    public static CharSequence bidiWrapDefault(Object value) {
        return value instanceof CharSequence ? bidiWrapDefault((CharSequence) value) : bidiWrapDefault(value == null ? null : String.valueOf(value));
    }

    public static CharSequence bidiWrapd(CharSequence text) {
        return bidiWrapDefault(text);
    }

    public static CharSequence bidiWrapLatin(String text) {
        return text == null ? "" : BidiFormatter.getInstance().unicodeWrap(text, TextDirectionHeuristicsCompat.LTR);
    }

    /** Removes the direction control characters. */
    public static String stripBidiChars(String text) {
        return text == null ? null : text.replaceAll("[\\u200E\\u200F\\u202A-\\u202E\\u2066-\\u2069]", "");
    }

    /** Forces left-to-right order (numbers with signs and currencies), keeping spans. */
    public static CharSequence forceLTRTextDirection(CharSequence text) {
        return new SpannableStringBuilder("\u2066").append(text == null ? "" : text).append("\u2069");
    }

    public static CharSequence toDisplayText(String text) {
        return bidiWrapDefault(text);
    }

    // ------------------------------------------------------------------ html and text

    public static Spanned htmlToSpanned(String html) {
        return HtmlCompat.fromHtml(html == null ? "" : html, HtmlCompat.FROM_HTML_MODE_LEGACY);
    }

    public static Spanned fromHtml(String html) {
        return htmlToSpanned(html);
    }

    /** Html with the plain web addresses made links too. */
    public static Spanned linkifyHtml(String html) {
        SpannableString result = new SpannableString(htmlToSpanned(html));
        URLSpan[] old = result.getSpans(0, result.length(), URLSpan.class);
        int[] starts = new int[old.length];
        int[] ends = new int[old.length];
        for (int i = 0; i < old.length; i++) {
            starts[i] = result.getSpanStart(old[i]);
            ends[i] = result.getSpanEnd(old[i]);
        }
        Linkify.addLinks(result, Linkify.WEB_URLS);
        for (int i = 0; i < old.length; i++) {
            for (URLSpan added : result.getSpans(starts[i], ends[i], URLSpan.class)) {
                result.removeSpan(added);
            }
            result.setSpan(old[i], starts[i], ends[i], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return result;
    }

    /** Makes the links in the text view's text clickable. */
    public static void formatLinks(TextView view) {
        if (view != null) {
            view.setText(linkifyHtml(view.getText().toString()), TextView.BufferType.SPANNABLE);
            view.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    public static void setBoldStyle(TextView view, boolean bold) {
        if (view != null) {
            view.setTypeface(Typeface.create(view.getTypeface(), bold ? Typeface.BOLD : Typeface.NORMAL));
        }
    }

    public static void addStrikeThrough(TextView view) {
        if (view != null) {
            view.setPaintFlags(view.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }
    }

    public static void removeStrikeThrough(TextView view) {
        if (view != null) {
            view.setPaintFlags(view.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        }
    }

    /** An active label is shown bold. */
    public static void updateLabelState(TextView label, boolean active) {
        setBoldStyle(label, active);
        if (label != null) {
            label.setSelected(active);
        }
    }

    /** A modified value is shown bold. */
    public static void markModified(TextView view, boolean modified) {
        setBoldStyle(view, modified);
    }

    public static void setTextAndColor(CharSequence text, TextView view, int color) {
        if (view != null) {
            view.setText(text);
            view.setTextColor(color);
        }
    }

    /** Status text of a row; an empty text hides the view. */
    public static void setStatusText(TextView view, CharSequence text) {
        setTextOrHide(view, text);
    }

    /** The text, its digits masked when hidden (privacy mode). */
    public static SpannableString formatSuperscriptText(String text, boolean hidden) {
        String base = text == null ? "" : text;
        return new SpannableString(hidden ? base.replaceAll("\\d", "*") : base);
    }

    /** The text with a smaller suffix after it, a space between (also with no text: OrderTableRows adds it to a name). */
    public static CharSequence formatWithSmallSuffix(String text, CharSequence suffix) {
        SpannableStringBuilder sb = new SpannableStringBuilder(text == null ? "" : text);
        if (!TextUtils.isEmpty(suffix)) {
            int start = sb.length();
            sb.append(" ").append(suffix);
            sb.setSpan(new RelativeSizeSpan(0.8f), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return sb;
    }

    /** The text followed by a superscript mark. */
    public static SpannableString formatSuperscriptText(String text, String superscript) {
        String base = text == null ? "" : text;
        if (TextUtils.isEmpty(superscript)) {
            return new SpannableString(base);
        }
        SpannableString s = new SpannableString(base + superscript);
        s.setSpan(new SuperscriptSpan(), base.length(), s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        s.setSpan(new RelativeSizeSpan(0.7f), base.length(), s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
    }

    /** The last {@code pips} characters of the text shown smaller. */
    public static CharSequence formatTrailingSpan(CharSequence text, int pips) {
        if (text == null || pips <= 0 || text.length() <= pips) {
            return text;
        }
        SpannableStringBuilder sb = new SpannableStringBuilder(text);
        sb.setSpan(new RelativeSizeSpan(0.75f), text.length() - pips, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sb;
    }

    /**
     * A price whose fractional pipette (the digits beyond two decimals) is shown smaller; prices
     * of two decimals or fewer are returned as they are.
     */
    public static CharSequence formatPipsPrice(CharSequence price, int precision) {
        if (price == null) {
            return "";
        }
        String s = price.toString();
        int dot = s.lastIndexOf('.');
        int decimals = dot < 0 ? 0 : s.length() - dot - 1;
        int end = s.length();
        while (end > 0 && !Character.isDigit(s.charAt(end - 1))) {
            end--;
        }
        int pips = Math.min(decimals, precision) - 2;
        if (dot < 0 || pips <= 0 || end - pips <= dot) {
            return price;
        }
        SpannableStringBuilder sb = new SpannableStringBuilder(price);
        sb.setSpan(new RelativeSizeSpan(0.75f), end - pips, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sb;
    }

    public static CharSequence formatSpanned(CharSequence price, int precision) {
        return formatPipsPrice(price, precision);
    }

    public static CharSequence createPipsPrice(CharSequence price, int precision) {
        return formatPipsPrice(price, precision);
    }

    public static CharSequence formatPipsSpan(CharSequence price, int precision, boolean bidiWrap) {
        CharSequence formatted = formatPipsPrice(price, precision);
        return bidiWrap ? bidiWrapDefault(formatted) : formatted;
    }

    /**
     * Strips the market-state letter a price may carry in front ("C" closing price, "H" halted),
     * keeping the number.
     */
    public static CharSequence formatStatusText(int precision, String text) {
        if (text == null) {
            return "";
        }
        String s = text.trim();
        if (s.length() > 1 && (s.charAt(0) == 'C' || s.charAt(0) == 'H')
                && (Character.isDigit(s.charAt(1)) || s.charAt(1) == '-' || s.charAt(1) == '.')) {
            s = s.substring(1);
        }
        return s;
    }

    /** The simulated-trading watermark of a screen: shown in paper trading and demo sessions only. */
    public static void setHeaderText(TextView view) {
        if (view != null) {
            boolean simulated = utils.AppContextFacade.isPaperTrading() || utils.AppContextFacade.isDemoMode();
            if (simulated) {
                view.setText(sab.gt.app.R.string.SIMULATED_TRADING_WATERMARK);
            }
            setVisibleOrGone(view, simulated);
        }
    }

    public static void setupWatermark(TextView view) {
        setHeaderText(view);
    }

    public static CharSequence formatTitle(CharSequence title) {
        return bidiWrapDefault(title);
    }

    public static CharSequence formatSymbol(String symbol) {
        return bidiWrapDefault(symbol);
    }

    /** Splits a label into two lines of about equal length at a space. */
    public static List<String> splitTextInHalf(String text) {
        List<String> result = new ArrayList<>();
        if (text == null) {
            return result;
        }
        int mid = text.length() / 2;
        int before = text.lastIndexOf(' ', mid);
        int after = text.indexOf(' ', mid);
        int split = before < 0 ? after : (after < 0 ? before : (mid - before <= after - mid ? before : after));
        if (split <= 0) {
            result.add(text);
        } else {
            result.add(text.substring(0, split).trim());
            result.add(text.substring(split + 1).trim());
        }
        return result;
    }

    public static String formatCountCapped(String count) {
        try {
            return Integer.parseInt(count.trim()) > 99 ? "99+" : count.trim();
        } catch (RuntimeException e) {
            return count;
        }
    }

    public static String formatNullableDouble(Double value) {
        return value == null || value.isNaN() ? "" : new DecimalFormat("0.00##", DecimalFormatSymbols.getInstance(Locale.US)).format(value);
    }

    public static String formatValue(String value) {
        return value == null ? "" : value.trim();
    }

    public static void appendSeparator(StringBuilder builder, String separator) {
        if (builder.length() > 0) {
            builder.append(separator);
        }
    }

    /** A converted amount is marked with an asterisk. */
    public static String appendSuffix(String text, boolean converted) {
        return converted ? text + "*" : text;
    }

    /** A string for the log: newlines folded, null shown as "null". */
    public static String buildSymbolList(String text) {
        return text == null ? "null" : text.replace('\n', ' ').replace('\r', ' ');
    }

    /** Hides every digit run longer than three characters (account numbers, codes) in a log line. */
    public static String maskMessage(String message) {
        return message == null ? null : maskExcluded(message).replaceAll("\\d{4,}", "****");
    }

    public static String maskSensitive(String text) {
        return maskMessage(maskExcluded(text));
    }

    public static String getEmptyString() {
        return "";
    }

    // ------------------------------------------------------------------ numbers, prices and their colors

    /** Market-state code of a frozen (halted, closed) price. */
    public static final int FROZEN_STATUS = 6;

    private static Double parseNumber(String text) {
        if (text == null) {
            return null;
        }
        String s = stripBidiChars(text).trim().replace(",", "").replace('\u2212', '-');
        boolean parenthesized = s.startsWith("(") && s.endsWith(")");
        s = s.replaceAll("[^0-9.\\-eE]", "");
        try {
            double d = Double.parseDouble(s);
            return parenthesized ? -Math.abs(d) : d;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static boolean isNegative(String text) {
        Double d = parseNumber(text);
        return d != null && d < 0;
    }

    /** @return true unless the text is a negative number */
    public static boolean isPositiveOrNonNumeric(String text) {
        Double d = parseNumber(text);
        return d == null || d >= 0;
    }

    /** @return the number in the text, 0 when there is none */
    public static Double parsePrice(String text) {
        Double d = parseNumber(text);
        return d != null ? d : 0d;
    }

    public static double parsePosition(String text) {
        return parsePrice(text);
    }

    public static double positionValue(Object position) {
        if (position instanceof Number) {
            return ((Number) position).doubleValue();
        }
        return parsePrice(position != null ? position.toString() : null);
    }

    /** Color of a signed value: the theme's negative or positive color, else the primary text color. */
    public static int getValueTextColorRes(String value, Context context) {
        Double d = parseNumber(value);
        if (d != null && d < 0) {
            return resolveAttr(context, ColorIds.negative_color);
        }
        if (d != null && d > 0) {
            return resolveAttr(context, ColorIds.positive_color);
        }
        return resolveAttr(context, android.R.attr.textColorPrimary);
    }

    public static int getValueColor(String value, Context context) {
        return getValueTextColorRes(value, context);
    }

    /** Color of the value; the fallback text is used when the value is missing. */
    public static int getValueColorRes(String fallback, String value, Context context) {
        return getValueTextColorRes(value != null ? value : fallback, context);
    }

    /** Color of a change; a frozen price is shown in the secondary text color. */
    public static int getSignedColorRes(String change, boolean frozen, Context context) {
        return frozen ? resolveAttr(context, android.R.attr.textColorSecondary) : getValueTextColorRes(change, context);
    }

    /** A frozen status dims the color. */
    public static int getColorByType(int status, int color, Context context) {
        return status == FROZEN_STATUS ? withAlpha(color, 0x80) : color;
    }

    public static int getSideColor(int status, int defaultColor, boolean dimFrozen, Context context) {
        return dimFrozen ? getColorByType(status, defaultColor, context) : defaultColor;
    }

    public static int getOrderBackgroundColor(int status, int accentColor, boolean dimFrozen, Context context) {
        return dimFrozen && status == FROZEN_STATUS ? withAlpha(accentColor, 0x40) : accentColor;
    }

    /** Shows the prices in the color of the order's color code (sign: up, down, none). */
    public static void applyPriceColor(int colorCode, String prices, TextView view, int defaultColor) {
        if (view == null) {
            return;
        }
        int color = colorCode > 0 ? resolveAttr(view.getContext(), ColorIds.positive_color)
                : colorCode < 0 ? resolveAttr(view.getContext(), ColorIds.negative_color) : defaultColor;
        setTextAndColor(prices, view, color);
    }

    /**
     * The market-state code of a record's price: an int status as it is, a status letter mapped
     * ('H' halted and 'C' closed are frozen), a number in text parsed.
     */
    public static int getOrderStatusCode(Object record, Object status, boolean ignoreFrozen) {
        int code;
        if (status instanceof Number) {
            code = ((Number) status).intValue();
        } else if (status instanceof Character) {
            code = statusOfChar((Character) status);
        } else if (status instanceof CharSequence && ((CharSequence) status).length() > 0) {
            Double d = parseNumber(status.toString());
            code = d != null ? d.intValue() : statusOfChar(status.toString().charAt(0));
        } else {
            code = 0;
        }
        return ignoreFrozen && code == FROZEN_STATUS ? 0 : code;
    }

    private static int statusOfChar(char c) {
        return c == 'H' || c == 'C' ? FROZEN_STATUS : 0;
    }

    public static boolean isActiveStatus(int status) {
        return status != FROZEN_STATUS;
    }

    /** A frozen price is shown in italics. */
    public static CharSequence formatFlaggedText(int status, String text) {
        SpannableString s = new SpannableString(text == null ? "" : text);
        if (status == FROZEN_STATUS && s.length() > 0) {
            s.setSpan(new StyleSpan(Typeface.ITALIC), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return s;
    }

    /** A symbol marked with an asterisk (not tradable at the moment). */
    public static boolean isSymbolFlagged(String symbol) {
        return symbol != null && symbol.trim().endsWith("*");
    }

    /** String id of the market state shown for a status letter ('C' closed, 'D' delayed), 0 if none. */
    public static int formattedStatusStringIdForStatusChar(Object record, Object statusChar, boolean withDelayed) {
        String s = statusChar != null ? statusChar.toString() : "";
        if (s.startsWith("C")) {
            return sab.gt.app.R.string.CLOSED;
        }
        if (withDelayed && s.startsWith("D")) {
            return sab.gt.app.R.string.DELAYED;
        }
        return Resources.ID_NULL;
    }

    /** Icon of a market state string, 0 if the state has none. */
    public static int getTradeIconRes(int stateStringId) {
        return stateStringId == sab.gt.app.R.string.DELAYED ? sab.gt.app.R.drawable.mkt_delayed_watermark : Resources.ID_NULL;
    }

    /** Label of a market state string: the string itself. */
    public static int getOrderTypeColorRes(int stateStringId) {
        return stateStringId;
    }

    /** Label of a price type: frozen prices are closing prices. */
    public static String getOrderTypeLabel(int status, boolean upperCase) {
        if (status != FROZEN_STATUS) {
            return "";
        }
        String label = AndroidResources.getString(sab.gt.app.R.string.CLOSED);
        return upperCase ? label.toUpperCase(Locale.getDefault()) : label;
    }

    public static String getSideLabel(char side) {
        if (side == 'B') {
            return AndroidResources.getString(sab.gt.app.R.string.BUY);
        }
        if (side == 'S') {
            return AndroidResources.getString(sab.gt.app.R.string.SELL);
        }
        return "";
    }

    /** Buying costs (a debit), selling brings cash (a credit); a negative amount turns it round. */
    public static DebitCreditTip getDebitCreditTip(char side, double amount) {
        if (amount == 0 || (side != 'B' && side != 'S')) {
            return DebitCreditTip.NONE;
        }
        boolean debit = (side == 'B') == (amount > 0);
        return debit ? DebitCreditTip.DEBIT : DebitCreditTip.CREDIT;
    }

    /** Sign mode of a price for the panel: -1 below zero, 1 above, 0 zero or unknown. */
    public static int pnlMode(Object record, String price, boolean ignoreUnknown) {
        Double d = parseNumber(price);
        return d == null || d == 0 ? 0 : (d < 0 ? -1 : 1);
    }

    /** Label of a cash row: the currency code with its symbol when the symbol differs. */
    public static String getTotalValueLabel(String currencyCode) {
        String code = text(currencyCode);
        try {
            String symbol = java.util.Currency.getInstance(code).getSymbol();
            return symbol.equals(code) ? code : code + " (" + symbol + ")";
        } catch (IllegalArgumentException e) {
            return code;
        }
    }

    /** @return true when the default locale writes the currency before the amount */
    public static boolean isUnitPrefixed() {
        NumberFormat nf = NumberFormat.getCurrencyInstance();
        return nf instanceof DecimalFormat && ((DecimalFormat) nf).toPattern().startsWith("\u00A4");
    }

    // ------------------------------------------------------------------ labels of contracts, orders and trades
    // The objects come from several models; their own text (toString) is what is shown.

    private static String text(Object o) {
        return o == null ? "" : o.toString().trim();
    }

    /** Joins the non-empty parts with single spaces. */
    private static String join(Object... parts) {
        StringBuilder sb = new StringBuilder();
        for (Object p : parts) {
            String s = text(p);
            if (!s.isEmpty()) {
                appendSeparator(sb, " ");
                sb.append(s);
            }
        }
        return sb.toString();
    }

    public static CharSequence getTotalLabel(Context context, Object record) {
        // the record's exchange, shown small after its symbol or description (as getRecordText below)
        return bidiWrapDefault(record instanceof control.Record ? text(((control.Record) record).getExchange()) : text(record));
    }

    public static String getOrderLabel(Object contract) {
        return text(contract);
    }

    public static CharSequence getOrderTextWithSuffix(Context context, Object contract) {
        return formatWithSmallSuffix(text(contract), "");
    }

    public static CharSequence getRecordTypeLabel(Object record, boolean wrap) {
        return wrap ? bidiWrapDefault(text(record)) : text(record);
    }

    // The exchange a contract is shown with, in the smaller part after its symbol: the callers add it where
    // OrderPolicy.checkEligibility finds the contract's own exchange (not SMART) in the same slot read here.

    public static CharSequence getRecordText(Context context, control.Record record) {
        return record == null ? "" : text(record.getExchange());
    }

    public static CharSequence getOrderText(Context context, orders.OrderRecord2 order) {
        return order == null ? "" : text(order.getDisplayName());
    }

    public static CharSequence getEventText(Context context, app.order2.OrderRecord order) {
        return order == null ? "" : text(control.AccountState.pickValid(order.getDirectedExchange(), order.getListingExchange()));
    }

    public static CharSequence getIcText(Context context, rentenex.TradeRecord trade) {
        return trade == null ? "" : text(trade.getExchange());
    }

    public static String getLongDescription(Object contract) {
        return text(contract);
    }

    /** The description, with the security type added when the description does not name it. */
    public static String getDescription(String description, Object secType) {
        String d = text(description);
        String t = text(secType);
        return d.isEmpty() || t.isEmpty() || d.contains(t) ? d : d + " " + t;
    }

    public static CharSequence formatContractDescription(Context context, Object secType, Object symbol, Object expiry, Object tradingClass) {
        return bidiWrapDefault(join(symbol, expiry, tradingClass, secType));
    }

    /** The description followed by the portfolio's currency, when it has one. */
    public static String formatCurrencySymbol(Object description, Object currency) {
        return join(description, currency);
    }

    public static CharSequence formatPositionDescription(Context context, Object position) {
        return bidiWrapDefault(text(position));
    }

    public static CharSequence formatTradeDescription(Context context, Object trade) {
        return bidiWrapDefault(text(trade));
    }

    public static CharSequence buildSymbolText(Context context, Object secType, String symbol, String tradingClass, String source) {
        return formatWithSmallSuffix(text(symbol), join(tradingClass, secType, source));
    }

    public static CharSequence buildText(Context context, Object secType, Object contract, Object exchange, Object listingExchange) {
        Object shown = text(exchange).isEmpty() ? listingExchange : exchange;
        return formatWithSmallSuffix(text(contract), join(secType, shown));
    }

    /**
     * An order's contract as the order screens name it: the texts that tell it (symbol or underlying, expiry,
     * strike, right, description), each once, else the symbol of the contract (conid@exchange); the id, its type
     * and the flags are not shown.
     */
    public static String buildOrderDescription(String conidExchange, Object secType, Object... parts) {
        List<String> shown = new ArrayList<>();
        for (Object p : parts) {
            String s = p instanceof Boolean ? "" : text(p);
            if (!s.isEmpty() && !shown.contains(s)) shown.add(s);
        }
        if (shown.isEmpty() && conidExchange != null) {
            // a stock's details may name no underlying: the contract's own symbol names it
            shown.add(text(control.Control.getInstance().getRecord(conidExchange).symbol()));
        }
        return join(shown.toArray());
    }

    public static CharSequence getExchangeForDisplay(Context context, Object secType, Object symbol, Object quantity, Object id) {
        return bidiWrapDefault(join(quantity, symbol, secType));
    }

    public static CharSequence getExchangeForDisplayWithOvernightTrading(Context context, Object record) {
        // the contract's exchange as shown to the user (SymbolOrderRowView: after its description), not the record
        return bidiWrapDefault(record instanceof control.Record ? text(((control.Record) record).getExchangeName()) : text(record));
    }

    /** Exchange an order is routed to directly; the secondary flag marks it with an asterisk. */
    public static String formatDirectedExchange(String exchange, boolean secondary) {
        return secondary ? text(exchange) + "*" : text(exchange);
    }

    /** Market-data state of a contract: frozen when halted, else its availability code. */
    public static int computeOrderStatus(Object availability, Object secType, Object exchange, boolean halted, boolean ignoreFrozen) {
        if (halted && !ignoreFrozen) {
            return FROZEN_STATUS;
        }
        return getOrderStatusCode(null, availability, ignoreFrozen);
    }

    public static String getIntentSymbolText(Intent intent) {
        return intent != null ? getBundleSymbolText(intent.getExtras()).toString() : "";
    }

    /** The symbol carried in the extras of a screen ("...symbol" key), empty when none. */
    public static CharSequence getBundleSymbolText(Bundle extras) {
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object v = extras.get(key);
                if (key.toLowerCase(Locale.US).endsWith("symbol") && v instanceof CharSequence) {
                    return (CharSequence) v;
                }
            }
        }
        return "";
    }

    /** The formatted value, else the plain one; shown in the primary text color. */
    public static CharSequence formatPriceWithDefault(String plain, String formatted, Context context) {
        String value = TextUtils.isEmpty(formatted) ? text(plain) : formatted;
        SpannableString s = new SpannableString(value);
        if (context != null && s.length() > 0) {
            s.setSpan(new ForegroundColorSpan(resolveAttr(context, android.R.attr.textColorPrimary)), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return s;
    }

    /** The price with its description after it at the given relative size. */
    public static CharSequence formatPriceWithSub(String price, String description, Activity activity, float relativeSize) {
        SpannableStringBuilder sb = new SpannableStringBuilder(text(price));
        if (!TextUtils.isEmpty(description)) {
            int start = sb.length();
            sb.append(" ").append(description);
            sb.setSpan(new RelativeSizeSpan(relativeSize), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return sb;
    }

    public static CharSequence formatPrice(Object price) {
        return bidiWrapDefault(text(price));
    }

    /** Status code of a portfolio value: 1 when known, 2 when still loading. */
    public static int getPortfolioStatus(Object position, boolean valueKnown) {
        return position == null ? 3 : (valueKnown ? 1 : 2);
    }

    /** Icon of a security type row: none unless the theme names one. */
    public static int getSecTypeIcon(Object secType, Object exchange, Object item) {
        return getResourceIdByName("sectype_" + text(secType).toLowerCase(Locale.US), appContext());
    }

    /** Description of a mutual fund with its underlying fund as a smaller second line. */
    public static CharSequence getSpannableMFundDescription(int textId, String fund, Object host) {
        return formatWithSmallSuffix(AndroidResources.getString(textId), "\n" + text(fund));
    }

    /** The message with the symbol put into it (the string's first argument). */
    public static CharSequence getAnnotatedText(int messageId, String symbol, Object host) {
        return htmlToSpanned(AndroidResources.getFormattedString(messageId, text(symbol)));
    }

    /** @return true when the time zone is the company's own (the exchange's local zone) */
    public static boolean isSymbolMatch(String timeZone) {
        return timeZone != null && timeZone.trim().isEmpty();
    }

    // ------------------------------------------------------------------ finding views

    public static TextView findTextView(View root, int id) {
        return root != null ? (TextView) root.findViewById(id) : null;
    }

    public static View findView(View root, int id) {
        return root != null ? root.findViewById(id) : null;
    }

    /** Hands the view with the id to the consumer when it exists. */
    @SuppressWarnings("unchecked")
    public static <T extends View> void findViewAndConsume(View root, int id, Consumer<T> consumer) {
        View v = findView(root, id);
        if (v != null) {
            consumer.accept((T) v);
        }
    }

    public static <T extends View> void withViewById(View root, int id, Consumer<T> consumer) {
        findViewAndConsume(root, id, consumer);
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> void findActivityViewAndConsume(Activity activity, int id, Consumer<T> consumer) {
        View v = activity != null ? activity.findViewById(id) : null;
        if (v != null) {
            consumer.accept((T) v);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T requireActivityView(Activity activity, int id) {
        return (T) Objects.requireNonNull(activity.findViewById(id), "view not found");
    }

    /**
     * Looks for the id in the view itself and its children, then in its ancestors, nearest first (a list row's view
     * is searched before it is attached: ImpactQuotesPageEditActivity's rows).
     */
    public static View findViewInAncestors(View view, int id) {
        if (view != null && view.findViewById(id) != null) {
            return view.findViewById(id);
        }
        ViewParent parent = view != null ? view.getParent() : null;
        while (parent instanceof View) {
            View found = ((View) parent).findViewById(id);
            if (found != null) {
                return found;
            }
            parent = parent.getParent();
        }
        return null;
    }

    public static <T> T findAncestorOfClass(View view, Class<T> cls) {
        ViewParent parent = view != null ? view.getParent() : null;
        while (parent != null) {
            if (cls.isInstance(parent)) {
                return cls.cast(parent);
            }
            parent = parent.getParent();
        }
        return null;
    }

    public static <T> T findParentOfType(View view, Class<T> cls) {
        return findAncestorOfClass(view, cls);
    }

    public static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public static AppCompatActivity findAppCompatActivity(Context context) {
        Activity a = findActivity(context);
        return a instanceof AppCompatActivity ? (AppCompatActivity) a : null;
    }

    /** Puts the child's offset inside the ancestor into the point. */
    public static void getPositionInAncestor(ViewGroup ancestor, ViewParent parent, View child, Point out) {
        int x = child.getLeft();
        int y = child.getTop();
        ViewParent p = parent;
        while (p instanceof View && p != ancestor) {
            View v = (View) p;
            x += v.getLeft() - v.getScrollX();
            y += v.getTop() - v.getScrollY();
            p = v.getParent();
        }
        out.set(x, y);
    }

    /** Sets the width of the container's first child. */
    public static void setWidthOfChild(View container, int width) {
        if (container instanceof ViewGroup && ((ViewGroup) container).getChildCount() > 0) {
            View child = ((ViewGroup) container).getChildAt(0);
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            if (lp != null && lp.width != width) {
                lp.width = width;
                child.setLayoutParams(lp);
            }
        }
    }

    public static FrameLayout wrapInFrameLayout(Context context, View view) {
        FrameLayout frame = new FrameLayout(context);
        frame.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return frame;
    }

    /**
     * Inflates the layout in a frame; in demo mode the simulated-trading watermark text lies over it.
     */
    public static View wrapViews(Activity activity, int layoutId, boolean demoWatermark) {
        View content = activity.getLayoutInflater().inflate(layoutId, null);
        FrameLayout frame = wrapInFrameLayout(activity, content);
        if (demoWatermark) {
            TextView mark = new TextView(activity);
            mark.setText(sab.gt.app.R.string.SIMULATED_TRADING_WATERMARK);
            mark.setAlpha(0.3f);
            frame.addView(mark, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        return frame;
    }

    /** As wrapViews, with an overlay view over the content. */
    public static View wrapViews(Activity activity, int layoutId, boolean demoWatermark, View overlay) {
        FrameLayout frame = (FrameLayout) wrapViews(activity, layoutId, demoWatermark);
        if (overlay != null) {
            frame.addView(overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return frame;
    }

    /** Makes the child's touch area larger by the given margins (in dp) through its parent. */
    public static void expandTouchArea(View child, View parent, int left, int top, int right, int bottom) {
        parent.post(() -> {
            Rect r = new Rect();
            child.getHitRect(r);
            r.left += dpToPx(left);
            r.top += dpToPx(top);
            r.right += dpToPx(right);
            r.bottom += dpToPx(bottom);
            parent.setTouchDelegate(new TouchDelegate(r, child));
        });
    }

    /** The two views step the seek bar down and up. */
    public static void forwardTouchEvents(SeekBar seekBar, View decrease, View increase) {
        if (decrease != null) {
            decrease.setOnClickListener(v -> seekBar.setProgress(Math.max(0, seekBar.getProgress() - 1)));
        }
        if (increase != null) {
            increase.setOnClickListener(v -> seekBar.setProgress(Math.min(seekBar.getMax(), seekBar.getProgress() + 1)));
        }
    }

    /** Pressed look while the finger is down and has not moved farther than the slop. */
    public static boolean applyTouchHighlight(View view, MotionEvent event, int slop) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                view.setPressed(true);
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getX() < -slop || event.getY() < -slop || event.getX() > view.getWidth() + slop
                        || event.getY() > view.getHeight() + slop) {
                    view.setPressed(false);
                }
                break;
            default:
                view.setPressed(false);
                break;
        }
        return false;
    }

    // ------------------------------------------------------------------ accessibility descriptions

    /**
     * Content description of a view: the shown text when there is one, else the stable id (a key
     * that tests and screen readers use).
     */
    public static void setDescriptionByMode(View view, String text, String id) {
        if (view != null) {
            view.setContentDescription(TextUtils.isEmpty(text) ? id : text);
        }
    }

    public static void setDescriptionText(View view, String text, String id) {
        setDescriptionByMode(view, text, id);
    }

    public static void setAccessibilityText(View view, String text, String id) {
        setDescriptionByMode(view, text, id);
    }

    public static void setAccessibility(View view, String text, String id) {
        setDescriptionByMode(view, text, id);
    }

    /** Content description from a string resource, the id when the resource is missing. */
    public static void setDescriptionOrRes(View view, int resId, String id) {
        String text = null;
        try {
            text = resId != 0 ? AndroidResources.getString(resId) : null;
        } catch (RuntimeException e) {
            // no such resource: the id is used
        }
        setDescriptionByMode(view, text, id);
    }

    public static void setDescriptionRes(View view, int resId, String id) {
        setDescriptionOrRes(view, resId, id);
    }

    public static void setAccessibilityLabel(View view, int resId, String id) {
        setDescriptionOrRes(view, resId, id);
    }

    public static void setContentDescription(View view, CharSequence description) {
        if (view != null) {
            view.setContentDescription(description);
        }
    }

    // ------------------------------------------------------------------ keyboard and edit fields

    private static InputMethodManager imm(Context context) {
        return context != null ? (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE) : null;
    }

    public static void hideKeyboardFromBinder(Context context, IBinder token) {
        InputMethodManager imm = imm(context);
        if (imm != null && token != null) {
            imm.hideSoftInputFromWindow(token, 0);
        }
    }

    public static void hideSoftKeyboard(Context context, IBinder token) {
        hideKeyboardFromBinder(context, token);
    }

    public static void hideKeyboard(Activity activity, IBinder token) {
        hideKeyboardFromBinder(activity, token);
    }

    public static void hideKeyboardForActivity(Activity activity) {
        if (activity != null) {
            View focus = activity.getCurrentFocus();
            View target = focus != null ? focus : activity.getWindow().getDecorView();
            hideKeyboardFromBinder(activity, target.getWindowToken());
        }
    }

    public static void hideKeyboard(Activity activity) {
        hideKeyboardForActivity(activity);
    }

    public static void hideKeyboardForView(View view) {
        if (view != null) {
            hideKeyboardFromBinder(view.getContext(), view.getWindowToken());
        }
    }

    public static void showSoftKeyboard(View view) {
        if (view != null) {
            view.requestFocus();
            InputMethodManager imm = imm(view.getContext());
            if (imm != null) {
                imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    public static boolean hasKeyboard(Context context) {
        return configuration(context).keyboard != Configuration.KEYBOARD_NOKEYS;
    }

    private static boolean isDoneKey(int actionId, KeyEvent event) {
        return actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO
                || actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_NEXT
                || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN);
    }

    /** The done (enter) key of the field hides the keyboard and runs the action. */
    public static void setSubmitAction(Context context, EditText editText, Runnable action) {
        if (editText == null) {
            return;
        }
        editText.setOnEditorActionListener((v, actionId, event) -> {
            if (isDoneKey(actionId, event)) {
                hideKeyboardFromBinder(context, v.getWindowToken());
                action.run();
                return true;
            }
            return false;
        });
    }

    public static void setOnEditorDoneAction(Context context, EditText editText, Runnable action) {
        setSubmitAction(context, editText, action);
    }

    public static void setOnEnterListener(EditText editText, OnEnterListener listener) {
        setSubmitAction(editText.getContext(), editText, () -> listener.onEnter(editText));
    }

    /** The done key commits the field and moves the focus away to the given view. */
    public static void setOnEnterListener(EditText editText, OnEnterListener listener, int id, View focusTarget) {
        attachDoneAction(editText, () -> listener.onEnter(editText), id, focusTarget);
    }

    /**
     * The done key commits the field through the handler; the hint view, when there is one, takes
     * the field's id as its label target.
     */
    public static void attachFocusHandler(EditText editText, OnEnterListener handler, int id, View hintView) {
        setOnEnterListener(editText, handler);
        if (hintView instanceof TextView) {
            ((TextView) hintView).setLabelFor(id);
        }
    }

    /** The done key runs the action and moves the focus to the given view (away from the field). */
    public static void attachDoneAction(EditText editText, Runnable action, int id, View focusTarget) {
        setSubmitAction(editText.getContext(), editText, () -> {
            action.run();
            if (focusTarget != null) {
                focusTarget.requestFocus();
            }
        });
    }

    /** Focusing the editor selects the radio button. */
    public static void linkEditorToRadioButton(EditText editor, CompoundButton radioButton) {
        editor.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                radioButton.setChecked(true);
            }
        });
    }

    /** Numbers only: digits, a sign and a decimal point. */
    public static void setNumericInputFilter(EditText editText, Object rules) {
        if (editText != null) {
            editText.setKeyListener(DigitsKeyListener.getInstance("0123456789.-"));
        }
    }

    /** Sets up a search field: the id, the watcher and the done key closing the keyboard. */
    public static void setupEditText(EditText editText, TextWatcher watcher, int id, Runnable onDone) {
        editText.setId(id);
        editText.removeTextChangedListener(watcher);
        setSubmitAction(editText.getContext(), editText, onDone != null ? onDone : () -> { });
    }

    /** Edit fields under the view show no cursor. */
    public static void disableEditTextCursor(View view) {
        if (view instanceof EditText) {
            ((EditText) view).setCursorVisible(false);
        } else if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) {
                disableEditTextCursor(g.getChildAt(i));
            }
        }
    }

    /** Gives the focus back to the first edit field under the view. */
    public static boolean restoreEditableFocus(View view) {
        if (view instanceof EditText && view.isShown()) {
            return view.requestFocus();
        }
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) {
                if (restoreEditableFocus(g.getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void disableAutofill(View view) {
        if (view != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            view.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }
    }

    private static AutofillManager autofill(Context context) {
        return context != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? context.getSystemService(AutofillManager.class) : null;
    }

    public static void cancelAutofill(Context context) {
        AutofillManager m = autofill(context);
        if (m != null) {
            m.cancel();
        }
    }

    public static void commitAutofill(Context context) {
        AutofillManager m = autofill(context);
        if (m != null) {
            m.commit();
        }
    }

    // ------------------------------------------------------------------ dialogs

    public static AlertDialog.Builder newAlertDialogBuilder(Context context) {
        return new AlertDialog.Builder(context);
    }

    public static AlertDialog.Builder createDialogBuilder(Context context) {
        return newAlertDialogBuilder(context);
    }

    /** A message with one button running the action. */
    public static Dialog createMessageDialog(Activity activity, String message, Runnable action) {
        return new MessageDialog(activity, message, null, action);
    }

    /** A message whose section (value of the tagged text) can be expanded. */
    public static app.dialogs.CollapsibleDialog createMessageDialog(Activity activity, int key, TaggedValue text) {
        return new app.dialogs.CollapsibleDialog(activity, key, text);
    }

    public static Dialog createMessageDialog(Activity activity, String message, int positiveId, int negativeId,
                                             Runnable positive, Runnable negative) {
        return new MessageDialog(activity, message, null, positiveId, negativeId, 0, positive, negative, null);
    }

    public static Dialog createMessageDialogById(Activity activity, int messageId, Runnable action) {
        return createMessageDialog(activity, AndroidResources.getString(messageId), action);
    }

    /**
     * A dialog with up to three buttons; the message is the given text, else the message string.
     * Each flag bit allows one button: 1 positive, 2 negative, 4 neutral.
     */
    public static Dialog createDialogFull(Activity activity, String message, int positiveId, int negativeId, int flags,
                                          Runnable positive, Runnable negative, Runnable neutral) {
        String text = !TextUtils.isEmpty(message) ? message : AndroidResources.getString(negativeId);
        int neg = (flags & 2) != 0 && negative != null ? StringIds2.cancel : 0;
        int neu = (flags & 4) != 0 && neutral != null ? StringIds2.default_dialog_cancel : 0;
        return new MessageDialog(activity, text, null, positiveId, neg, neu, positive, negative, neutral);
    }

    public static Dialog createConfirmDialog(Activity activity, String message, int positiveId, int negativeId, int flags,
                                             Runnable positive, Runnable negative, Runnable neutral) {
        return createDialogFull(activity, message, positiveId, negativeId, flags, positive, negative, neutral);
    }

    /** The two given buttons. */
    public static Dialog createConfirmDialog(Activity activity, String message, int positiveId, int negativeId,
                                             Runnable positive, Runnable negative) {
        return createDialogWithoutCount(activity, message, positiveId, negativeId, positive, negative);
    }

    /** OK and cancel. */
    public static Dialog createConfirmDialog(Activity activity, String message, Runnable positive, Runnable negative) {
        return new MessageDialog(activity, message, null, StringIds2.ok, StringIds2.cancel, 0, positive, negative, null);
    }

    /** Two buttons (a 0 id leaves the button out). */
    public static Dialog createDialogWithoutCount(Context context, String message, int positiveId, int negativeId,
                                                  Runnable positive, Runnable negative) {
        return new MessageDialog(context, message, null, positiveId, negativeId, 0, positive, negative, null);
    }

    public static Dialog createQuestionDialog(Context context, String message, int yesId, int noId, Runnable yes, Runnable no) {
        return createDialogWithoutCount(context, message, yesId, noId, yes, no);
    }

    public static Dialog createYesNoDialog(Context context, String message, int yesId, int noId, Runnable yes, Runnable no) {
        return createDialogWithoutCount(context, message, yesId, noId, yes, no);
    }

    public static Dialog createConfirmationDialog(Context context, int messageId, Runnable positive, Runnable negative) {
        return createDialogWithoutCount(context, AndroidResources.getString(messageId), StringIds2.ok, StringIds2.cancel, positive, negative);
    }

    /** A message under a caption. */
    public static Dialog createConfirmationDialog(Context context, String message, int positiveId, int negativeId,
                                                  Runnable positive, Runnable negative, String caption) {
        return new TitledMessageDialog(context, message, positiveId, negativeId, 0, positive, negative, null, caption);
    }

    public static Dialog createTitledDialog(Context context, String message, int positiveId, int negativeId,
                                            Runnable positive, Runnable negative, String caption) {
        return createConfirmationDialog(context, message, positiveId, negativeId, positive, negative, caption);
    }

    public static Dialog createOkDialog(Context context, int messageId, Runnable ok, Runnable cancel) {
        return createConfirmationDialog(context, messageId, ok, cancel);
    }

    /** The default confirmation (OK/cancel) of an action. */
    public static Dialog createDefaultDialog(Runnable action, Activity activity) {
        return createConfirmDialog(activity, AndroidResources.getString(StringIds2.confirm_message), action, null);
    }

    /** Shows a hint message with an OK button. */
    public static Dialog createHintDialog(Activity activity, int messageId, Runnable action) {
        Dialog dialog = createMessageDialogById(activity, messageId, action);
        dialog.show();
        return dialog;
    }

    public static app.dialogs.CollapsibleDialog createProgressDialog(Activity activity, int key, TaggedValue text) {
        return new app.dialogs.CollapsibleDialog(activity, key, text);
    }

    /** The progress message; the flag opens its details. */
    public static app.dialogs.CollapsibleDialog createProgressDialog(Activity activity, int key, boolean expanded) {
        return createProgressDialog(activity, key, new TaggedValue(AndroidResources.getString(StringIds2.progress_message), null, expanded));
    }

    /**
     * An info dialog showing the message (key of the tagged text) with its link (value); OK runs
     * the dismiss action, and a cancel action makes it cancelable.
     */
    public static BaseInfoDialog createCancelableProgressDialog(Activity activity, int dialogId, TaggedValue text,
                                                                Runnable dismissAction, Runnable cancelAction) {
        BaseInfoDialog dialog = new BaseInfoDialog(activity, dialogId, LayoutIds.infoDialog) {
            @Override
            public void onConfirm() {
                BaseInfoDialog.runSafely(dismissAction);
            }

            @Override
            public boolean isComplete() {
                return true;
            }

            @Override
            public Runnable getDismissAction() {
                return dismissAction;
            }
        };
        dialog.setMessageText(text.key);
        if (!TextUtils.isEmpty(text.value)) {
            dialog.setLinkText(text.value, false);
        }
        dialog.setCancelable(cancelAction != null);
        if (cancelAction != null) {
            dialog.setOnCancelListener(d -> cancelAction.run());
        }
        return dialog;
    }

    /** Tells that the log upload failed (shown by the screens that upload the logs). */
    public static Dialog buildSendLogDialog(Activity activity) {
        return buildSendLogDialogWithFlag(activity, true);
    }

    public static Dialog buildSendLogDialogWithFlag(Activity activity, boolean cancelable) {
        Dialog dialog = createMessageDialog(activity, AndroidResources.getString(res.StringIds.uploadFailed), null);
        dialog.setCancelable(cancelable);
        return dialog;
    }

    /** A full-width dialog window. */
    public static void sizeDialogWindow(Dialog dialog) {
        Window w = dialog.getWindow();
        if (w != null) {
            w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    public static void setFullscreenDialog(Dialog dialog, Activity activity) {
        Window w = dialog.getWindow();
        if (w != null) {
            w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            w.setBackgroundDrawable(new ColorDrawable(getThemeColor(activity, android.R.attr.colorBackground)));
        }
    }

    /** Dialog window in the activity's background color, sized to the screen width. */
    public static void applyDialogStyle(Dialog dialog, Activity activity) {
        sizeDialogWindow(dialog);
        Window w = dialog.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(getThemeColor(activity, android.R.attr.colorBackground)));
        }
    }

    /** Puts a window just below the anchor view, inside the container's width minus the margin. */
    public static void positionWindowNearView(Window window, View anchor, int height, ViewGroup container, int margin) {
        int[] loc = new int[2];
        anchor.getLocationOnScreen(loc);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.TOP | Gravity.START;
        lp.x = margin;
        lp.y = loc[1] + anchor.getHeight();
        lp.width = (container != null ? container.getWidth() : getScreenWidth(anchor.getContext())) - 2 * margin;
        lp.height = height;
        window.setAttributes(lp);
    }

    public static void showSnackbarText(Context context, View view, String text, boolean longDuration) {
        if (view != null) {
            Snackbar.make(view, text, longDuration ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT).show();
        } else if (context != null) {
            Toast.makeText(context, text, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
        }
    }

    public static void showMessage(Context context, View view, String text, boolean longDuration) {
        showSnackbarText(context, view, text, longDuration);
    }

    /** A small popup with the text next to the view. */
    public static PopupWindow showPopupText(View anchor, CharSequence text) {
        TextView tv = new TextView(anchor.getContext());
        tv.setText(text);
        int pad = dpToPx(8);
        tv.setPadding(pad, pad, pad, pad);
        tv.setBackgroundColor(getThemeColor(anchor, ColorIds.tooltipBackground));
        PopupWindow popup = new PopupWindow(tv, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setOutsideTouchable(true);
        popup.showAsDropDown(anchor);
        return popup;
    }

    /** The header view's toolbar shows the back arrow unless the screen is a navigation root. */
    public static void setBackNavigation(Object toolbar, boolean navigationRoot) {
        if (toolbar instanceof Toolbar && !navigationRoot) {
            Toolbar t = (Toolbar) toolbar;
            t.setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material);
        }
    }

    public static void setNavigationIcon(Object toolbar, boolean back, Object defaultDrawable) {
        setBackNavigation(toolbar, !back);
    }

    // ------------------------------------------------------------------ intents, links and the app

    public static boolean canResolveIntent(Intent intent) {
        Context context = appContext();
        return context != null && intent.resolveActivity(context.getPackageManager()) != null;
    }

    public static Intent createIntent(Context context, Class<?> cls) {
        return new Intent(context, cls);
    }

    public static Intent createIntentWithExtras(Context context, Class<?> cls, Bundle extras) {
        Intent intent = createIntent(context, cls);
        if (extras != null) {
            intent.putExtras(extras);
        }
        return intent;
    }

    public static void startActivity(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }

    public static void startActivityWithResult(Activity activity, Intent intent) {
        activity.startActivityForResult(intent, 0);
    }

    /** Opens the url in the app that handles it. @return false when none does */
    public static boolean openUrl(Context context, String url) {
        if (context == null || TextUtils.isEmpty(url)) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (android.content.ActivityNotFoundException e) {
            Log.w(TAG, "openUrl: no app for " + url);
            return false;
        }
    }

    public static boolean openUriExternally(Context context, Uri uri, Logger logger) {
        boolean opened = openUrl(context, uri != null ? uri.toString() : null);
        if (!opened && logger != null) {
            logger.err(".openUriExternally no app can open " + uri);
        }
        return opened;
    }

    public static boolean openUrlExternally(Context context, String url, Logger logger) {
        return openUriExternally(context, url != null ? Uri.parse(url) : null, logger);
    }

    /** Opens the content with the app for its type, when there is one. */
    public static boolean openUrlExternallyIfPossible(Context context, Uri uri, int flags, String mimeType, Logger logger) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType);
        intent.addFlags(flags | (context instanceof Activity ? 0 : Intent.FLAG_ACTIVITY_NEW_TASK));
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            if (logger != null) {
                logger.err(".openUrlExternallyIfPossible no app for " + mimeType);
            }
            return false;
        }
        context.startActivity(intent);
        return true;
    }

    /** Opens the exchange's information page (its link). */
    public static void openExchangeInfo(Activity activity, Object exchangeInfo) {
        openUrl(activity, text(exchangeInfo));
    }

    public static String getMimeTypeFromUrl(String url) {
        String ext = MimeTypeMap.getFileExtensionFromUrl(url);
        String type = ext != null ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase(Locale.US)) : null;
        return type != null ? type : "*/*";
    }

    public static String getMarketUrl(String packageName) {
        return "market://details?id=" + packageName;
    }

    public static String composeAppOpenOnMarketUrl(String packageName) {
        return getMarketUrl(packageName);
    }

    public static String getMarketLink(Context context) {
        return getMarketUrl(context != null ? context.getPackageName() : PACKAGE_NAME);
    }

    public static void sendEmail(Activity activity, String to, String subject, String text, Uri attachment) {
        Intent intent = new Intent(attachment != null ? Intent.ACTION_SEND : Intent.ACTION_SENDTO);
        if (attachment != null) {
            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_STREAM, attachment);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent.setData(Uri.parse("mailto:"));
        }
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        try {
            activity.startActivity(Intent.createChooser(intent, subject));
        } catch (android.content.ActivityNotFoundException e) {
            Log.w(TAG, "sendEmail: no mail app");
        }
    }

    public static void copyToClipboard(Context context, String text, String label) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) {
            cm.setPrimaryClip(ClipData.newPlainText(label, text));
        }
    }

    /** Asks the main screen (a local broadcast) to switch to the home page. */
    public static void sendSwitchHomepageBroadcast() {
        Context context = appContext();
        if (context != null) {
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(new Intent(PACKAGE_NAME + ".SWITCH_HOMEPAGE"));
        }
    }

    public static String getAppName() {
        Context context = appContext();
        if (context == null) {
            return "";
        }
        ApplicationInfo ai = context.getApplicationInfo();
        return String.valueOf(context.getPackageManager().getApplicationLabel(ai));
    }

    public static int getAppVersionCode() {
        Context context = appContext();
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return (int) pi.getLongVersionCode();
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return 0;
        }
    }

    /** Marks debuggable builds after the version. */
    public static String versionSuffix() {
        Context context = appContext();
        boolean debuggable = context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        return debuggable ? " (debug)" : "";
    }

    public static boolean isAmazonBuild() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** @return true when the app (its context) is there to show screens */
    public static boolean isAvailable(Context context) {
        return context != null && !isShuttingDown;
    }

    public static boolean isShowAllowed() {
        return !isShuttingDown;
    }

    /** The action that ends the app: marks the shutdown and finishes the current screen's task. */
    public static Runnable createExitAction() {
        return () -> {
            isShuttingDown = true;
            Activity current = AppServices.getCurrentActivity();
            if (current != null) {
                current.finishAffinity();
            }
        };
    }

    /** Low-memory devices go without the dimmed background behind sheets. */
    public static boolean useDimBackground() {
        Context context = appContext();
        ActivityManager am = context != null ? (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE) : null;
        return am != null && !am.isLowRamDevice();
    }

    /** Narrow screens use the alternative (stacked) row container. */
    public static boolean useAlternateContainer() {
        return configuration(null).screenWidthDp < 360;
    }

    public static boolean bundlesEqual(Bundle a, Bundle b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (!a.keySet().equals(b.keySet())) {
            return false;
        }
        for (String key : a.keySet()) {
            Object va = a.get(key);
            Object vb = b.get(key);
            if (va instanceof Bundle && vb instanceof Bundle ? !bundlesEqual((Bundle) va, (Bundle) vb) : !Objects.equals(va, vb)) {
                return false;
            }
        }
        return true;
    }

    // ------------------------------------------------------------------ lists

    /** The items the filter accepts. */
    public static <T> List<T> filterTableList(List<T> list, ItemFilter<? super T> filter) {
        List<T> result = new ArrayList<>();
        if (list != null) {
            for (T item : list) {
                if (filter.accept(item)) {
                    result.add(item);
                }
            }
        }
        return result;
    }

    public static <T> List<T> filterList(List<T> list, Predicate<? super T> filter) {
        List<T> result = new ArrayList<>();
        if (list != null) {
            for (T item : list) {
                if (filter.test(item)) {
                    result.add(item);
                }
            }
        }
        return result;
    }

    /**
     * The items a {@link BulletinPredicate} or {@link ItemFilter} accepts. (Typed Object so that
     * lambdas go to the Predicate form without ambiguity.)
     */
    public static List filterList(Collection<?> list, Object filter) {
        List<Object> result = new ArrayList<>();
        if (list != null) {
            for (Object item : list) {
                boolean ok = filter instanceof BulletinPredicate ? ((BulletinPredicate) filter).accept(item)
                        : filter instanceof ItemFilter ? ((ItemFilter) filter).accept(item)
                        : ((Predicate<Object>) filter).test(item);
                if (ok) {
                    result.add(item);
                }
            }
        }
        return result;
    }

    /** The list shows the empty-state view of the root while the adapter has no rows. */
    public static void setupEmptyStateFromView(View root, ListView listView, Object adapter) {
        View empty = root != null ? root.findViewById(android.R.id.empty) : null;
        if (empty == null && root != null) {
            empty = root.findViewById(res.ViewIds.empty_label);
        }
        if (empty != null) {
            listView.setEmptyView(empty);
        }
    }

    public static void setupEmptyStateFromActivity(Activity activity, ListView listView, Object adapter) {
        setupEmptyStateFromView(activity.getWindow().getDecorView(), listView, adapter);
    }

    /** Makes the list as tall as its rows (a list inside a scrolling page); optionally with dividers. */
    public static void updateListHeight(Object adapter, ListView listView, boolean withDividers) {
        ListAdapter a = listView.getAdapter();
        if (a == null) {
            return;
        }
        int width = View.MeasureSpec.makeMeasureSpec(Math.max(listView.getWidth(), 0), View.MeasureSpec.AT_MOST);
        int height = 0;
        for (int i = 0; i < a.getCount(); i++) {
            View row = a.getView(i, null, listView);
            row.measure(width, View.MeasureSpec.UNSPECIFIED);
            height += row.getMeasuredHeight();
        }
        if (withDividers && a.getCount() > 1) {
            height += listView.getDividerHeight() * (a.getCount() - 1);
        }
        ViewGroup.LayoutParams lp = listView.getLayoutParams();
        lp.height = height;
        listView.setLayoutParams(lp);
    }

    public static void adjustListHeight(Object adapter, ListView listView, boolean withDividers) {
        updateListHeight(adapter, listView, withDividers);
    }

    // ------------------------------------------------------------------ text sizing

    private static float measureLongestLine(Paint paint, CharSequence text, int maxLines) {
        String[] lines = text.toString().split("\n");
        float longest = 0;
        for (String line : lines) {
            longest = Math.max(longest, paint.measureText(line));
        }
        // a single line may wrap over maxLines lines
        return lines.length == 1 && maxLines > 1 ? longest / maxLines : longest;
    }

    /** Shrinks the paint's text size until the text fits the width in the given lines; returns the size. */
    public static float fitTextSize(Paint paint, String text, int width, int maxLines) {
        return fitTextSizeRecursive(paint, text, width, (int) paint.getTextSize(), maxLines);
    }

    public static float fitTextSizeRecursive(Paint paint, String text, int width, int startSize, int maxLines) {
        float size = startSize;
        paint.setTextSize(size);
        while (size > 1 && text != null && width > 0 && measureLongestLine(paint, text, maxLines) > width) {
            size -= 0.5f;
            paint.setTextSize(size);
        }
        return size;
    }

    public static float fitTextSizeDefault(TextPaint paint, String text, int width) {
        return fitTextSize(paint, text, width, 1);
    }

    /** The text size (px) at which the text fits the width, not below the minimum (dip). */
    public static float getAutoSize(TextView view, CharSequence text, int width, float minSizeDip) {
        if (text == null || width <= 0) {
            return view.getTextSize();
        }
        TextPaint paint = new TextPaint(view.getPaint());
        float min = minSizeDip * getDensity();
        float size = view.getTextSize();
        paint.setTextSize(size);
        while (size > min && measureLongestLine(paint, text, Math.max(1, view.getMaxLines())) > width) {
            size -= 0.5f;
            paint.setTextSize(size);
        }
        return Math.max(size, min);
    }

    /** Shrinks the size the view draws its text with (its paint) until the text fits; the text itself is left as set. */
    public static float fitTextSize(TextView view, CharSequence text, int width, float minSizeDip, int maxLines) {
        // 0: no count yet (AdjustableTextView's text set while TextView constructs it, before it reads its own)
        if (maxLines > 0) view.setMaxLines(maxLines);
        float size = getAutoSize(view, text, width, minSizeDip);
        view.getPaint().setTextSize(size);
        return size;
    }

    public static float fitTextSize(TextView view, CharSequence text, int width, int maxLines) {
        return fitTextSize(view, text, width, 1f, maxLines);
    }

    public static void autoSizeText(TextView view, CharSequence text, int width, float minSizeDip, int maxLines) {
        fitTextSize(view, text, width, minSizeDip, maxLines);
    }

    public static void setTextAutoSize(TextView view, String text, int width) {
        view.setText(text);
        autoSizeText(view, text, width, 1f, 1);
    }

    public static void fitTextToWidth(TextView view, String text, int width) {
        setTextAutoSize(view, text, width);
    }

    /** All the text views get the smallest of their sizes. */
    public static void syncTextSizes(View root, TextView... views) {
        float min = Float.MAX_VALUE;
        for (TextView v : views) {
            if (v != null) {
                min = Math.min(min, v.getTextSize());
            }
        }
        for (TextView v : views) {
            if (v != null && min != Float.MAX_VALUE) {
                v.setTextSize(TypedValue.COMPLEX_UNIT_PX, min);
            }
        }
    }

    /** A text wraps to its content, or fills the row when it stands alone. */
    public static void setWrapWidth(TextView view, boolean fill) {
        if (view != null && view.getLayoutParams() != null) {
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            lp.width = fill ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
            view.setLayoutParams(lp);
        }
    }

    /** Shows the text (an html link text), or hides the view when there is none. */
    public static void setTotalText(View view, String text) {
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            CharSequence shown = text != null ? htmlToSpanned(text) : tv.getText();
            setTextOrHide(tv, shown);
            tv.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            setVisibleOrGone(view, text != null);
        }
    }

    /** The status label and value views of a record open its links when tapped. */
    public static void setOrderLinks(Activity activity, TextView label, TextView value, Object record) {
        for (TextView v : new TextView[]{label, value}) {
            if (v != null) {
                v.setMovementMethod(LinkMovementMethod.getInstance());
                Linkify.addLinks(v, Linkify.WEB_URLS);
            }
        }
    }

    // ------------------------------------------------------------------ bitmaps

    public static Bitmap vectorToBitmap(Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()), Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /** The logo scaled to the height of the image view, keeping its ratio. */
    public static Bitmap scaleCompanyLogo(Bitmap bitmap, android.widget.ImageView view) {
        int h = view.getHeight() > 0 ? view.getHeight() : dpToPx(32);
        if (bitmap == null || bitmap.getHeight() == 0 || bitmap.getHeight() == h) {
            return bitmap;
        }
        int w = Math.max(1, bitmap.getWidth() * h / bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, w, h, true);
    }

    private static int sampleSize(BitmapFactory.Options o, int reqWidth, int reqHeight) {
        int sample = 1;
        while ((reqWidth > 0 && o.outWidth / (sample * 2) >= reqWidth) || (reqWidth <= 0 && reqHeight > 0 && o.outHeight / (sample * 2) >= reqHeight)) {
            sample *= 2;
        }
        return sample;
    }

    public static Bitmap decodeSampledResource(Resources res, int resId, int reqWidth, int reqHeight) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, o);
        o.inSampleSize = sampleSize(o, reqWidth, reqHeight);
        o.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, o);
    }

    public static Bitmap decodeSampledByteArray(byte[] bytes, int reqWidth, int reqHeight) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, o);
        o.inSampleSize = sampleSize(o, reqWidth, reqHeight);
        o.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, o);
    }

    /** The centre of the bitmap cut to the width:height ratio. */
    public static Bitmap cropBitmapToRatio(Bitmap bitmap, double ratio) {
        if (bitmap == null || ratio <= 0) {
            return bitmap;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int cw = w;
        int ch = (int) Math.round(w / ratio);
        if (ch > h) {
            ch = h;
            cw = (int) Math.round(h * ratio);
        }
        return Bitmap.createBitmap(bitmap, (w - cw) / 2, (h - ch) / 2, Math.max(1, cw), Math.max(1, ch));
    }

    /** A bitmap made at mdpi scaled to the screen density. */
    public static Bitmap adjustBitmapForDensity(Bitmap bitmap) {
        float d = getDensity();
        if (bitmap == null || d == 1f) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * d), Math.round(bitmap.getHeight() * d), true);
    }

    // ------------------------------------------------------------------ session facts set by the app

    private static final java.util.Set<String> s_excluded = java.util.concurrent.ConcurrentHashMap.newKeySet();
    private static volatile control.UserAccountTypes s_accountTypes = new control.UserAccountTypes();
    private static volatile String s_serverMessageIds = "";
    private static volatile boolean s_userPromptNeeded = true;
    private static volatile boolean s_tradeLaunchpadEnabled = true;

    /** A value (a user name) that logs must not show; maskSensitive hides it. */
    public static void addExcludedSymbol(String value) {
        if (!TextUtils.isEmpty(value)) {
            s_excluded.add(value);
        }
    }

    public static String maskExcluded(String text) {
        String s = text;
        if (s == null) {
            return null;
        }
        for (String x : s_excluded) {
            s = s.replace(x, "***");
        }
        return s;
    }

    public static void setUserAccountTypes(control.UserAccountTypes types) {
        s_accountTypes = types != null ? types : new control.UserAccountTypes();
    }

    public static boolean isFinancialAdvisor() {
        return s_accountTypes.isFinancialAdvisor();
    }

    /** Ids of the server messages that wait for the user (close-all prompts). */
    public static String getServerMessageIds() {
        return s_serverMessageIds;
    }

    public static void setServerMessageIds(String ids) {
        s_serverMessageIds = ids != null ? ids : "";
    }

    /** Whether counts that need the user's confirmation (in-the-money options) are shown. */
    public static boolean needsUserPrompt() {
        return s_userPromptNeeded;
    }

    public static void setUserPromptNeeded(boolean needed) {
        s_userPromptNeeded = needed;
    }

    /** Whether the trade launchpad (Trade menu item, trade button placeholder) is on. */
    public static boolean isEnabledFeature() {
        return s_tradeLaunchpadEnabled;
    }

    public static void setEnabledFeature(boolean enabled) {
        s_tradeLaunchpadEnabled = enabled;
    }

    /** Icon of the account's broker. */
    public static int getAccountIconRes(Context context) {
        return context.getApplicationInfo().icon;
    }
}
