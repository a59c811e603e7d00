/*
 * The concrete FYI settings screen; its presenter is a plain FyiPresenter built from this fragment
 * and the saved state.
 */
package sab.gt.activity.fyi;

import android.os.Bundle;

import app.shared.fyi.FyiPresenter;

public final class FyiSettingsFragment extends BaseFyiSettingsFragment {
    @Override public String loggerName() { return "FyiSettingsFragment"; }
    @Override public FyiPresenter createLogic(Bundle savedInstanceState) {
        return new FyiPresenter(this, savedInstanceState);
    }
}
