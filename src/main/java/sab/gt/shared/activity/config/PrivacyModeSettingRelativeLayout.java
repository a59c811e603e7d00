/*
 * Info-icon row whose click shows dialog 150 on the current activity; the id is non-zero, so the
 * click listener is attached.
 */
package sab.gt.shared.activity.config;

import android.content.Context;
import android.util.AttributeSet;

public class PrivacyModeSettingRelativeLayout extends DialogTriggerRelativeLayout {

    public PrivacyModeSettingRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int getDialogId() {
        return 150;
    }
}
