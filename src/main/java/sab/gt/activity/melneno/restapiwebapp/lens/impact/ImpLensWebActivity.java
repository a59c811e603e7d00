/*
 * Activity with an account selector whose default fragment is an ImpLensContainerFragment built
 * from the intent extras. The title bar layout depends on whether the activity opens in root.
 */
package sab.gt.activity.melneno.restapiwebapp.lens.impact;

import android.content.Context;
import android.content.Intent;

import sab.gt.activity.melneno.restapiwebapp.BaseLeafWebActivityAccountSelectorAware;
import sab.gt.activity.melneno.restapiwebapp.common.ContainerForWebAppWithAccountSelector;
import sab.gt.app.R;

public class ImpLensWebActivity<Frag extends ContainerForWebAppWithAccountSelector> extends BaseLeafWebActivityAccountSelectorAware<Frag> {

    @Override
    public Frag createFragment() {
        ImpLensContainerFragment impLensContainerFragment = new ImpLensContainerFragment();
        impLensContainerFragment.setArguments(getIntent().getExtras());
        // Unchecked cast. A subclass whose Frag is another type overrides createFragment, as
        // SolvaLixWebAppActivity does.
        return (Frag) impLensContainerFragment;
    }

    public static Intent getStartIntent(Context context) {
        return new Intent(context, ImpLensWebActivity.class);
    }

    @Override
    public int customTitleLayoutId() {
        // In root the three-dot privacy title is used, and otherwise the back-arrow privacy title.
        return openInRoot() ? R.layout.window_title_privacy_3dot : R.layout.window_title_privacy_back;
    }
}
