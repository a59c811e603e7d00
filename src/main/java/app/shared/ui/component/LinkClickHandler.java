/*
 * Makes links inside a TextView clickable by installing a touch listener that maps a touch point
 * to a character offset and finds the URLSpan there. On release over a link, handleUrl first
 * consults an optional interceptor and click action. It then routes the URL by scheme: app links
 * need a matching mobile tool, settings links open data-usage settings, and all others go through
 * the URL launcher. removeUnderlines can swap existing link spans for underline-free ones.
 */
package app.shared.ui.component;

import android.content.Context;
import android.net.Uri;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import app.shared.util.BaseUIUtil;
import app.shared.util.MobileTool;
import app.shared.util.SystemLinks;
import utils.PhoneUtil;

public class LinkClickHandler
{
    public static class NoUnderlineUrlSpan extends URLSpan
    {
        public NoUnderlineUrlSpan( String url)
        {
            super( url);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }
    }

    public LinkClickHandler(TextView view)
    {
        m_textView = view;
        // Replaces any touch listener already set on the view.
        m_textView.setOnTouchListener( (v, event) -> onTouch( v, event) );
    }

    public void setRecordLastUrl( boolean record)
    {
        m_recordLastUrl = record;
    }

    /**
     * The suppression flag is shared by setInterceptor and setClickAction, so whichever was called
     * last decides it for both. An intercepted URL without suppression still falls through to the
     * click action and scheme routing. The click action runs for every link, not only for
     * intercepted ones.
     */
    public final void handleUrl( Context context, String href)
    {
        if( m_interceptor != null && m_interceptor.shouldIntercept( href ))
        {
            if( m_suppressDefault)
                return;
        }
        if( m_clickAction != null)
        {
            m_clickAction.run();
            if( m_suppressDefault)
                return;
        }

        Uri uri = Uri.parse( href);
        String scheme = uri.getScheme();
        if( PhoneUtil.isAppScheme( scheme) )
        {
            MobileTool tool = MobileTool.getMobileToolByURI( uri);
            // An app-scheme URL with no matching tool shows a failure message instead of being
            // opened.
            if( tool == null )
            {
                UrlLauncher.showOpenFailure( context, href );
                return;
            }
            openUrl( context, href);
        }
        else if( PhoneUtil.isSettingsScheme( scheme))
        {
            SystemLinks.openDataUsageSettings(context);
        }
        else
        {
            openUrl( context, href);
        }
    }

    public final boolean onTouch(View v, MotionEvent event) {
        CharSequence text = m_textView.getText();
        if( !(text instanceof Spanned))
            return false;

        Spanned spanned = (Spanned)text;
        final int action = event.getAction();

        if (action == MotionEvent.ACTION_UP ||
                action == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Converts view coordinates to layout coordinates. Padding shifts the text origin and
            // scrolling moves it back; for example, a touch at x=50 with 10 px left padding and 5
            // px scroll maps to 45.
            x -= m_textView.getTotalPaddingLeft();
            y -= m_textView.getTotalPaddingTop();

            x += m_textView.getScrollX();
            y += m_textView.getScrollY();

            Layout layout = m_textView.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            // Only the first span covering the offset is used.
            URLSpan[] link = spanned.getSpans(off, off, URLSpan.class);

            // Returns true on ACTION_DOWN over a link so the view keeps receiving the gesture, but
            // the link fires only on ACTION_UP. Other actions, and touches that miss a link, are
            // left to the view.
            if (link.length == 0)
                return false;

            if( action == MotionEvent.ACTION_UP)
            {
                onLinkClick( m_textView.getContext(), link[ 0] );
            }
            return true;
        }

        return false;
    }

    public void setClickAction( Runnable whatToDo, boolean suppressDefault)
    {
        m_clickAction = whatToDo;
        m_suppressDefault = suppressDefault;
    }

    public static interface LinkInterceptor
    {   boolean shouldIntercept( String url);
    }

    public void setInterceptor( LinkInterceptor interceptor, boolean suppressDefault)
    {
        m_interceptor = interceptor;
        m_suppressDefault = suppressDefault;
    }

    public final void openUrl(Context context, String href)
    {
        // Stores the URL globally before launching when recording is on.
        if( m_recordLastUrl )
            BaseUIUtil.lastNotice = href;

        UrlLauncher.openUrl( context, href);
    }

    /**
     * Activity is checked first because it is itself a ContextWrapper. Other wrappers are
     * unwrapped one level, and contexts that are neither are ignored.
     */
    public void onLinkClick( Context context, URLSpan link)
    {
        if( context instanceof android.app.Activity )
            handleUrl((android.app.Activity)context, link.getURL() );
        else if( context instanceof android.content.ContextWrapper)
            handleUrl( ((android.content.ContextWrapper)context).getBaseContext(), link.getURL() );
    }

    public void removeUnderlines()
    {
        // Each URLSpan keeps its range and URL but becomes a NoUnderlineUrlSpan, and the rebuilt
        // text replaces the view's text.
        SpannableString   s = new SpannableString( m_textView.getText());
        URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);

        for( URLSpan span : spans )
        {
            int start = s.getSpanStart(span);
            int end = s.getSpanEnd(span);
            s.removeSpan(span);
            span = new NoUnderlineUrlSpan(span.getURL());
            s.setSpan(span, start, end, 0);
        }

        m_textView.setText(s);
    }

    public final TextView m_textView;
    public Runnable m_clickAction;
    public LinkInterceptor m_interceptor;
    public boolean m_suppressDefault;
    public boolean m_recordLastUrl;
}
