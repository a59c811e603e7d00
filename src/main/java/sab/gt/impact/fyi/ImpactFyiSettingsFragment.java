/*
 * Impact variant of the FYI settings fragment that supplies a FyiPresenter built from its
 * arguments and a fixed logger name.
 */
package sab.gt.impact.fyi;

import android.os.Bundle;

import sab.gt.activity.fyi.BaseFyiSettingsFragment;
import app.shared.fyi.FyiPresenter;

public final class ImpactFyiSettingsFragment extends BaseFyiSettingsFragment {

    @Override
    public FyiPresenter createLogic(Bundle arguments) {
        // Settings logic is created from the fragment arguments.
        return new FyiPresenter(this, arguments);
    }

    @Override
    public String loggerName() {
        return "ImpactFyiSettingsFragment";
    }
}
