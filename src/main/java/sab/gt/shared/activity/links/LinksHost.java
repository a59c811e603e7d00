/*
 * Contract a links screen provides: its activity, whether it has bulletins, and change
 * notification.
 */
package sab.gt.shared.activity.links;

import android.app.Activity;

public interface LinksHost {
	Activity getActivity();
	boolean hasBulletins();
	void notifyChange();
}
