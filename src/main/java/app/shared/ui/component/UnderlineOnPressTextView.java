/*
 * A text view that underlines itself while pressed and, on release, opens the URL given to setUrl
 * if that URL is not blank. Each constructor registers the view as its own touch listener.
 */
package app.shared.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import text.CoreUtils;

public class UnderlineOnPressTextView extends androidx.appcompat.widget.AppCompatTextView implements View.OnTouchListener {
    private String m_url;

    private void init() {
        setOnTouchListener(this);
    }

    private void setUnderline(boolean underline) {
        getPaint().setUnderlineText(underline);
        invalidate();
    }

    public UnderlineOnPressTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            // Returning true for up and down consumes them, so the view's own onTouchEvent
            // handling does not run for them. Cancel returns false and continues to the default
            // handling.
            case MotionEvent.ACTION_UP:
                setUnderline(false);

                if(CoreUtils.isNotBlank(m_url)) {
                    UrlLauncher.openUrl(v.getContext(), m_url);
                }

                return true;
            case MotionEvent.ACTION_DOWN:
                setUnderline(true);

                return true;
            case MotionEvent.ACTION_CANCEL:
                setUnderline(false);

                break;
        }

        return false;
    }

    public UnderlineOnPressTextView(Context context) {
        super(context);
        init();
    }

    public UnderlineOnPressTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * A null or blank value means later releases only remove the underline.
     */
    public void setUrl(String url) {
        m_url = url;
    }
}
