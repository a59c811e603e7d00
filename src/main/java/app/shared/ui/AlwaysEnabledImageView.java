/*
 * Image view whose enabled state cannot be changed through setEnabled.
 */
package app.shared.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class AlwaysEnabledImageView extends AppCompatImageView {
    public AlwaysEnabledImageView(Context context) {
        super(context);
    }

    public AlwaysEnabledImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AlwaysEnabledImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Ignores every call, so the view keeps whatever enabled state it had from construction.
     */
    @Override
    public void setEnabled(boolean enabled) {
    }
}
