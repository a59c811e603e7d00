/*
 * RelativeLayout cell that forwards measure-cache invalidation one level up when its parent also
 * implements MeasureInvalidatable, so a chain of such parents passes the request along. Otherwise
 * the call does nothing.
 */
package app.shared.ui.table;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import app.shared.ui.component.MeasureInvalidatable;

/**
 * Propagates measure cache invalidation to the parent view.
 */
public class ContractAddInfoCellLayout extends RelativeLayout implements MeasureInvalidatable {

	public ContractAddInfoCellLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void invalidateMeasureCache() {
		ViewParent parent = getParent();
		if (parent instanceof MeasureInvalidatable) {
			MeasureInvalidatable invalidatable = (MeasureInvalidatable) parent;
			invalidatable.invalidateMeasureCache();
		}
	}

}
