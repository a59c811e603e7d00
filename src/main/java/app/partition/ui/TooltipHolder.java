/*
 * Wires an info icon to a tappable column-info tooltip, keeping the last one shown so it can be
 * cancelled later.
 */
package app.partition.ui;

import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import app.activity.base.BaseActivity;
import sab.gt.shared.ui.tooltip.Tooltip;
import sab.gt.shared.ui.tooltip.TooltipFactory;
import sab.gt.shared.ui.tooltip.TooltipType;
import app.shared.util.AccessibilityUtils;

public class TooltipHolder {
	public Tooltip tooltip;

	public final void showTooltip(final BaseActivity parent, final ImageView icon, View view) {
		Tooltip tooltip = TooltipFactory.getInstance().createTooltip(parent, TooltipType.TAPPABLE_COLUMN_INFO, Gravity.TOP | Gravity.END);
		parent.showTooltip(tooltip, icon);
		this.tooltip = tooltip;
	}

	public void bindTooltipClick(final ImageView infoIcon, final BaseActivity parent) {
		// With an accessibility service on, taps no longer show tooltips: any open one is
		// cancelled and the listener removed. Otherwise each tap creates and shows a new tooltip
		// anchored top-end.
		if (!AccessibilityUtils.hasEnabledAccessibilityService(parent)) {
			infoIcon.setOnClickListener(view1 -> showTooltip(parent, infoIcon, view1));
		} else {
			if (tooltip != null) {
				tooltip.cancel();
			}

			infoIcon.setOnClickListener(null);
		}
	}
}
