/*
 * Host fragment for the landing page; it creates a LorvaViaLandingController from its host state,
 * itself and the container id.
 */
package sab.gt.activity.lorvavia.landing;

import android.os.Bundle;

import app.lorvavia.LorvaViaModel;

import sab.gt.activity.lorvavia.LorvaViaHostFragment;

/**
 * Host fragment for the lorvaVia landing page.
 */
public class LorvaViaLandingHostFragment extends LorvaViaHostFragment<LorvaViaLandingController, LorvaViaModel> {
    @Override
    public LorvaViaLandingController createController(Bundle hostState, int containerId) {
        return new LorvaViaLandingController(hostState, this, containerId);
    }
}
