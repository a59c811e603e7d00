/*
 * Callback that receives the availability value when GcmRegistration notifies its listeners.
 */
package gcm;

import sab.gt.shared.gcm.GcmAvailability;

public interface GcmAvailabilityListener {
	void onAvailability(GcmAvailability availability);
}
