/*
 * Constraint layout for an info row that answers false when DividerItemDecoration2 asks whether to
 * show a divider, so the row never requests one.
 */
package sab.gt.activity.converter;

import android.content.Context;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.shared.ui.table.DividerItemDecoration2;

public class InfoRowLayout extends ConstraintLayout implements DividerItemDecoration2.DividerVisibility {


    public InfoRowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean showDivider() {
        return false;
    }
}
