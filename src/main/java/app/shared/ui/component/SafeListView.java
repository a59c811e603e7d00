/*
 * Guards list layout with a fragment check: layoutChildren runs normally unless a fragment has
 * been set and reports no safe activity. In that case the pass is skipped and a warning is logged.
 */
package app.shared.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import app.activity.base.SharedBaseFragment;

import utils.MessageUtils;

/**
 * enable {@link #layoutChildren()} only when fragment is already safe
 */
public class SafeListView extends ListView {

	public SafeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Null by default, which leaves layout unguarded.
	 */
	public SharedBaseFragment fragment;

	public void setFragment(SharedBaseFragment fragment){
		this.fragment = fragment;
	}

	@Override
	public void layoutChildren() {
		if (fragment != null && fragment.getActivityIfSafe() == null){
			MessageUtils.logWarning(String.format("SafeListView.layoutChildren blocked, \"%s\" is NOT already safe", fragment));
		}
		else {
			super.layoutChildren();
		}
	}
}
