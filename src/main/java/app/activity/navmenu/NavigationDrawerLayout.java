/*
 * DrawerLayout subclass whose touch handling catches IllegalArgumentException thrown by the base
 * class, logs it, and reports the event as not handled, so the exception does not propagate.
 */
package app.activity.navmenu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.drawerlayout.widget.DrawerLayout;

import utils.MessageUtils;

public class NavigationDrawerLayout extends DrawerLayout {

    public NavigationDrawerLayout(Context context) {
        super(context);
    }



    public NavigationDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }



    public NavigationDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }



    /**
     * Only IllegalArgumentException is caught; returning false tells the caller this view did not
     * consume the event, and other exceptions still propagate.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result;
        try {
            result = super.onTouchEvent(event);
        } catch (IllegalArgumentException ex) {
            MessageUtils.logErrorWithCause("Unhandled event caused exception under the hood of DrawerLayout", ex);
            result = false;
        }

        return result;
    }
}
