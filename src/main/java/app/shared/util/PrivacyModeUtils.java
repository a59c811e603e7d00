/*
 * Reports an activity's privacy mode; only PrivacyAware activities can report it, and all others
 * count as off.
 */
package app.shared.util;

import android.app.Activity;

import app.shared.ui.component.PrivacyAware;

public abstract class PrivacyModeUtils {

	public static boolean isPrivacyModeOn(Activity activity){
		if (activity instanceof PrivacyAware){
			return ((PrivacyAware) activity).privacyMode();
		} else {
			return false;
		}
	}
}
