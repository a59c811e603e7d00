/*
 * Converts HTML ordered lists into numbered spans for Android's Html parser. Opening an ol tag
 * drops a zero-length ListMarker span at the current end of the text. Closing the tag finds the
 * most recent marker, and every BulletSpan starting at or after it is replaced by a
 * NumberedListSpan numbered from 1. Tags other than li and ol are ignored.
 */
package app.shared.ui;

import android.app.Activity;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.style.BulletSpan;

import org.xml.sax.XMLReader;

import res.DimenRes;

public abstract class ListTagHandler implements Html.TagHandler {

    public final int indentPx;

    public ListTagHandler(float indentPx) {
        // The float indent is truncated to whole pixels.
        this.indentPx = (int) indentPx;
    }

    public static ListTagHandler create(Activity ctx) {
        // getDimensionPixelSize already returns whole pixels, so the int constructor loses
        // nothing.
        return new NumberedListTagHandler(
                ctx.getResources().getDimensionPixelSize(DimenRes.listIndent));
    }

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (opening) onOpenTag(tag, output);
        else onCloseTag(tag, output);
    }

    public final void onOpenTag(String tag, Editable output) {
        if (tag.equalsIgnoreCase("li"))   openListItem(output);
        else if (tag.equalsIgnoreCase("ol")) openOrderedList(output);
    }

    public final void onCloseTag(String tag, Editable output) {
        if (tag.equalsIgnoreCase("li"))   closeListItem(output);
        else if (tag.equalsIgnoreCase("ol")) closeOrderedList(output);
    }

    public abstract void openListItem(Editable output);

    public abstract void closeListItem(Editable output);

    public abstract void openOrderedList(Editable output);

    public abstract void closeOrderedList(Editable output);

    public static class NumberedListTagHandler extends ListTagHandler {

        public NumberedListTagHandler(int indentPx) {
            super(indentPx);
        }

        @Override
        public void openListItem(Editable output) {  }

        @Override
        public void closeListItem(Editable output) {  }

        // Replaces the bullet spans added since the list was opened with numbered spans.
        @Override
        public void closeOrderedList(Editable output) {
            // The last marker returned belongs to the most recently opened list. If no ol was
            // opened, there is nothing to renumber.
            Object marker = getLastSpan(output, ListMarker.class);
            if (marker == null) return;

            int listStart = output.getSpanStart(marker);
            output.removeSpan(marker);

            Object[] spans = output.getSpans(0, output.length(), BulletSpan.class);
            int idx = spans.length - 1;
            // Walks back from the last bullet while each one starts at or after the list start.
            // Example: bullets at 0, 10 and 20 with the marker at 8 leave idx at 0.
            while (idx >= 0 && output.getSpanStart(spans[idx]) >= listStart) {
                idx--;
            }

            // Continuing that example, the bullets at 10 and 20 become items 1 and 2 over the same
            // ranges.
            for (int i = idx + 1, num = 1; i < spans.length; i++, num++) {
                BulletSpan bullet = (BulletSpan) spans[i];
                int s = output.getSpanStart(bullet);
                int e = output.getSpanEnd(bullet);
                output.removeSpan(bullet);
                NumberedListSpan span = new NumberedListSpan(indentPx);
                span.setNumber(num);
                output.setSpan(span, s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        @Override
        public void openOrderedList(Editable output) {
            attachSpan(output, new ListMarker());
        }
    }

    public static class ListMarker {}

    public static Object getLastSpan(Spanned editable, Class kind) {
        Object[] objs = editable.getSpans(0, editable.length(), kind);
        return objs.length == 0 ? null : objs[objs.length - 1];
    }

    public static void attachSpan(Editable output, Object mark) {
        int len = output.length();
        // SPAN_MARK_MARK keeps the empty span at the point where the list opened as more text is
        // appended after it.
        output.setSpan(mark, len, len, Spanned.SPAN_MARK_MARK);
    }
}
