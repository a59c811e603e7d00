package app.shared.activity.base;

import android.content.Context;
import android.content.Intent;

/**
 * RO/RW switch handler.
 */
public interface RoRwSwitchHandler {

	/**
	 * Handles the RO/RW switch intent.
	 * 
	 * @param appContext
	 *            context to perform the switch with
	 * @param intent
	 *            intent to check
	 * @return true if switch is performed - false otherwise
	 */
	public boolean handleSwitchIntent(Context appContext, Intent intent);
}
