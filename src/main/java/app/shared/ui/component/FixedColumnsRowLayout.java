/*
 * DebugMeasuredLayout that, as a FlagListener, shows or hides its descendant with the
 * fixed_columns_view id. That view is found when the layout is attached, so state changes before
 * attachment are ignored.
 */
package app.shared.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import res.ViewIds;
import app.shared.util.BaseUIUtil;

public class FixedColumnsRowLayout extends DebugMeasuredLayout implements FlagListener {

    public View fixedView;

    public FixedColumnsRowLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onStateChanged(boolean visible) {
        if(fixedView != null) {
            BaseUIUtil.setInvisibleOrVisible(fixedView, visible);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The lookup gives null when no descendant has the id, and onStateChanged checks for that.
        fixedView = findViewById(ViewIds.fixed_columns_view);
    }
}
