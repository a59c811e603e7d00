/*
 * Declares the debug screen's activity, which hosts a LorvaViaDebugHostFragment built by the
 * createHostFragment hook.
 */
package sab.gt.activity.lorvavia.debug;

import sab.gt.activity.lorvavia.LorvaViaActivity;

public class LorvaViaDebugActivity extends LorvaViaActivity<LorvaViaDebugHostFragment> {
	@Override
	public LorvaViaDebugHostFragment createHostFragment() {
		return new LorvaViaDebugHostFragment();
	}
}
