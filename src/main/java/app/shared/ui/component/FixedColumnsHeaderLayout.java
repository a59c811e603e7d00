/*
 * LinearLayout that, as a FlagListener, shows or hides its descendant with the fixed_columns_view
 * id. That view is looked up when the layout is attached, so state changes before attachment have
 * no effect.
 */
package app.shared.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import res.ViewIds;
import app.shared.util.BaseUIUtil;

public class FixedColumnsHeaderLayout extends LinearLayout implements FlagListener {

    public View headerView;

    public FixedColumnsHeaderLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onStateChanged(boolean visible) {
        if(headerView != null) {
            BaseUIUtil.setInvisibleOrVisible(headerView, visible);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The lookup covers this layout and its descendants, and it yields null if the id is
        // absent, which onStateChanged checks.
        headerView = findViewById(ViewIds.fixed_columns_view);
    }
}
