/*
 * Appends timestamped, colored lines to a TextView log. Implementers take text and a color through
 * appendToLog, and the static helpers do the work through BaseUIUtil.runOnUiOrPlatform. Each
 * append copies the view's current text, adds one entry stamped by the shared HH:mm:ss.SSS
 * formatter, and sets the whole result back.
 */
package app.activity.debug;

import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.shared.util.BaseUIUtil;

public interface LogAppender {

    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.ENGLISH);

    void appendToLog(String text, int color);

    static void appendOnUiThread(TextView t, String text, boolean withNewLine, int color) {
        BaseUIUtil.runOnUiOrPlatform(() -> appendColoredLine(t, withNewLine, text, color));
    }

    static void appendColoredLine(TextView t, boolean withNewLine, String text, int color) {
        SpannableStringBuilder builder = new SpannableStringBuilder(t.getText());

        Date now = new Date();
        // Each entry starts with a line break, plus a second one when withNewLine is set, so text
        // "Dropping connection" at 14:03:07.250 becomes "\n\n14:03:07.250 Dropping connection",
        // and the span colors all of it.
        SpannableString string = new SpannableString("\n" + (withNewLine ? "\n" : "") + timeFormat.format(now.getTime()) + " " + text);
        ForegroundColorSpan coloredSpan = new ForegroundColorSpan(color);
        string.setSpan(coloredSpan, 0, string.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);

        builder.append(string);

        t.setText(builder);
    }

}
