/*
 * Info-icon row whose dialog id is 0, so the icon is shown but no click listener is attached.
 */
package sab.gt.shared.activity.config;

import android.content.Context;
import android.util.AttributeSet;

public class SSLLayoutItemRelativeLayout extends DialogTriggerRelativeLayout{

    public SSLLayoutItemRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int getDialogId() {
        return 0;
    }
}
