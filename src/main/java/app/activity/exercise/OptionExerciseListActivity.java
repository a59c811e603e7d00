/*
 * Single-fragment activity for the option exercise list; its config menu items come from the
 * fragment. openInRoot() decides whether it acts as a navigation root. That choice picks the title
 * layout and what the navigation button does: the base menu behavior when root, a back press
 * otherwise. The toolbar title changes when the cache manager allows rolling positions.
 */
package app.activity.exercise;

import android.os.Bundle;
import android.view.View;

import app.compat.AndroidResources;

import control.Control;

import java.util.List;

import app.root.RootActivityHolder;

import app.activity.base.BaseSingleFragmentActivity;
import app.activity.base.Describable;
import app.activity.base.NavigationRootHost;
import sab.gt.app.R;
import sab.gt.shared.activity.configmenu.PageConfigContext;
import app.shared.ui.TwsToolbar;

public class OptionExerciseListActivity extends BaseSingleFragmentActivity<OptionExerciseListFragment> implements Describable, NavigationRootHost {

  @Override
  public OptionExerciseListFragment createFragment() {
    return new OptionExerciseListFragment();
  }

  @Override
  public List<PageConfigContext> configItemsList() {
      // Delegates to the fragment without a null check, so the fragment must already exist.
      final OptionExerciseListFragment fragment = fragment();

      return fragment.configItemsList();
  }

  @Override
  public int customTitleLayoutId() {
    return openInRoot() ? R.layout.option_exercise_list_window_title : R.layout.option_exercise_list_window_title_back;
  }

  @Override
  public void onCreateGuarded(Bundle savedInstanceState) {
    super.onCreateGuarded(savedInstanceState);

    TwsToolbar twsToolbar = getTwsToolbar();
    if (twsToolbar!=null) {
      boolean rollAllowed = Control.getInstance().getCacheManager().rollPositionAllowed();
      // Uses the plain exercise title when rolling is not allowed and the exercise-and-roll title
      // otherwise.
      String onceTitle = !rollAllowed ? AndroidResources.getString(R.string.OPTION_EXERCISE) : AndroidResources.getString(R.string.OPTION_EXERCISE_ROLL);
      twsToolbar.setTitleText(onceTitle);
    }
  }

  @Override
  public boolean isNavigationRoot() {
    return openInRoot();
  }

  @Override
  public void onNavMenuClick(View view) {
    if (isNavigationRoot()) {
      super.onNavMenuClick(view);
    } else {
      onBackPressed();
    }
  }

  @Override
  public RootActivityHolder description() {
    // Always describes itself with the exercise-and-roll title, whatever the roll permission.
    return new RootActivityHolder(AndroidResources.getString(R.string.OPTION_EXERCISE_ROLL));
  }

    @Override
    public boolean supportsTheming() {
        return true;
    }
}
