/*
 * Challenge activity variant that is transparent, runs in a separate task, and reports resume to
 * the platform only while Control is connected.
 */
package sab.gt.activity.lorvavia.challenge;

import control.Control;

public class LorvaViaChallengeActivitySingleInstance extends LorvaViaChallengeActivity {
	@Override public boolean isTransparent() {
		return true;
	}

	@Override public boolean reportResumeToPlatform() {
		return Control.getInstance().isConnected();
	}

	@Override public boolean runInSeparateTask() {
		return true;
	}
}
