package dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

/**
 * The login progress dialog whose message carries links (the maintenance notice): a tapped link goes to the
 * listener's onLinkClicked with its url instead of the browser.
 */
public class LinkProgressDialog extends ProgressDialog {

    public interface Listener {
        void onLinkClicked(DialogInterface dialogInterface, String url);

        void onCancel(DialogInterface dialogInterface);
    }

    public LinkProgressDialog(Context context, String message, boolean indeterminate, boolean cancelable, int cancelTextId,
                              Listener listener) {
        super(context, message, indeterminate, cancelable, cancelTextId, listener);
    }

    @Override
    public void setMessage(CharSequence message) {
        super.setMessage(message == null ? null : withLinks(message));
    }

    @Override
    protected void onStart() {
        super.onStart();
        TextView messageView = findViewById(android.R.id.message);
        if (messageView != null) {
            messageView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /** The message's html links, each turned into a span that hands its url to the listener. */
    public final CharSequence withLinks(CharSequence message) {
        SpannableString text = new SpannableString(HtmlCompat.fromHtml(message.toString(), HtmlCompat.FROM_HTML_MODE_LEGACY));
        for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            final String url = span.getURL();
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            text.removeSpan(span);
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    listener.onLinkClicked(LinkProgressDialog.this, url);
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return text;
    }
}
