/*
 * Host fragment for the debug screen; it creates the LorvaViaDebugController that manages the
 * RequestPushModel for this host.
 */
package sab.gt.activity.lorvavia.debug;

import android.os.Bundle;

import app.lorvavia.RequestPushModel;

import sab.gt.activity.lorvavia.LorvaViaHostFragment;

public class LorvaViaDebugHostFragment extends LorvaViaHostFragment<LorvaViaDebugController, RequestPushModel> {
	@Override
	public LorvaViaDebugController createController(Bundle state, int alertId) {
		return new LorvaViaDebugController( state, this, alertId );
	}
}
