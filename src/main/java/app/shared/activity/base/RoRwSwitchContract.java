package app.shared.activity.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import utils.MessageUtils;

/**
 * RO/RW switch host logic contract. Denotes functionality that is required from host class
 * to implement RO/RW switch logic support.
 */
public interface RoRwSwitchContract {

	/**
	 * Creates RO/RW upgrade intent to launch the given activity
	 * 
	 * @param clazzToLaunch
	 * @param launchBundle
	 *            - bundle to pass to activity (as arg)
	 * @param originator
	 *            - sender detection
	 * @param launchFlags
	 * @param startForResultCode
	 *            - if this activity should start for result
	 * @param extrasBundle
	 *            - extras to pass to activity
	 * @return
	 */
	public static Intent createRoRwIntent(Class clazzToLaunch, Bundle launchBundle, String originator, Integer launchFlags, Integer startForResultCode,
	        Bundle extrasBundle) {
		// Every switch intent uses this action and carries the originator, so the switch handler
		// can recognise the intent and its sender.
		Intent intent = new Intent("sab.gt.RO_RW_UPGRADE_ACTION");
		intent.putExtra("sab.gt.base.RO_RW.originator", originator);
		intent.putExtra("sab.gt.base.RO_RW.activityclass", clazzToLaunch.getName());
		if (launchBundle != null) {
			intent.putExtra("sab.gt.base.RO_RW.activitybundle", launchBundle);
		}
		if (launchFlags != null) {
			intent.setFlags(launchFlags);
		}
		if (startForResultCode != null) {
			intent.putExtra("sab.gt.base.RO_RW.startForResultCode", startForResultCode);
		}
		if (extrasBundle != null) {
			// Every extras key is checked before anything is merged, so a forbidden key cannot
			// overwrite the switch parameters set above.
			Iterator<String> keys = extrasBundle.keySet().iterator();
			while (keys.hasNext()) {
				String key = keys.next();
				if (FORBIDDEN_EXTRA_KEYS.contains(key)) {
					// extras using a switch parameter key are not added at all
					MessageUtils.logError("IRoRwSwitchContextProvider.prepareIntentToStartActivity key = " + key
					        + " is forbidden. Data bundle will not included into intent");
					// One forbidden key makes the whole extras bundle be dropped, not just that
					// key; the intent is returned without any extras.
					return intent;
				}
			}
			intent.putExtras(extrasBundle);
		}
		return intent;
	}

	/**
	 * Creates intent to activate top-level dialog
	 * 
	 * @param originator
	 *            - sender detection
	 * @param dialogId
	 *            - id of dialog to activate
	 * @return
	 */
	public static Intent createRoRwDialogIntent(String originator, int dialogId) {
		Intent intent = new Intent("sab.gt.RO_RW_UPGRADE_ACTION");
		intent.putExtra("sab.gt.base.RO_RW.originator", originator);
		intent.putExtra("sab.gt.base.RO_RW.dialogId", dialogId);
		return intent;
	}

	/**
	 * Keys reserved for the switch parameters; extras bundles may not contain them.
	 */
	public static final List FORBIDDEN_EXTRA_KEYS = Collections.unmodifiableList(Arrays.asList("sab.gt.base.RO_RW.originator",
	        "sab.gt.base.RO_RW.activityclass", "sab.gt.base.RO_RW.activitybundle", "sab.gt.base.RO_RW.startForResultCode"));

	public ActivityStateMask states();

	public RoRwSwitchHandler roRwSwitchLogic();

	public Activity getActivity();
	
	public BaseSubscription.SubscriptionKey createSubscriptionKey();
}
