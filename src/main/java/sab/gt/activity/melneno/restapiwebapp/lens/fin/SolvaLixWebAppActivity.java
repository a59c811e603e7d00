/*
 * Reuses the Impact Lens activity but builds a SolvaLix container. Its intent extras are forwarded
 * as the fragment's arguments.
 */
package sab.gt.activity.melneno.restapiwebapp.lens.fin;

import android.content.Context;
import android.content.Intent;

import sab.gt.activity.melneno.restapiwebapp.lens.impact.ImpLensWebActivity;

public class SolvaLixWebAppActivity extends ImpLensWebActivity<SolvaLixContainerFragment> {

    @Override
    public SolvaLixContainerFragment createFragment() {
        SolvaLixContainerFragment solvaLixContainerFragment = new SolvaLixContainerFragment();
        solvaLixContainerFragment.setArguments(getIntent().getExtras());
        return solvaLixContainerFragment;
    }

    /**
     * The intent carries no extras, so callers add any launch arguments themselves.
     */
    public static Intent getStartIntent(Context context) {
        return new Intent(context, SolvaLixWebAppActivity.class);
    }
}
