/*
 * Activity for the option-exercise screen: it builds its fragment from the launching intent's
 * extras, supplies a custom title layout, and turns off the trade launchpad.
 */
package sab.gt.impact.options.exercise;

import android.content.Intent;

import app.activity.exercise.OptionExerciseActivity;
import sab.gt.app.R;

public final class ImpactOptionExerciseActivity extends
    OptionExerciseActivity<ImpactOptionExerciseFragment> {

  @Override public ImpactOptionExerciseFragment createFragment() {
    final ImpactOptionExerciseFragment fragment = new ImpactOptionExerciseFragment();
    Intent intent = getIntent();
    // A null intent gives the fragment null arguments instead of throwing.
    fragment.setArguments(intent != null ? intent.getExtras() : null);
    return fragment;
  }

  @Override public int customTitleLayoutId() {
    return R.layout.window_title_default_feedback_faq_back;
  }

  @Override
  public boolean enableImpactTradeLaunchpad() {
    return false;
  }
}
