/*
 * Hosts ImpactSolvaLixContainerFragment and passes the intent extras to it as arguments.
 * getStartIntent builds an explicit intent that carries no extras, so a launch through it gives
 * the fragment null arguments.
 */
package sab.gt.impact.solvalix;

import android.content.Context;
import android.content.Intent;

import sab.gt.impact.lens.imp.ImpactImpLensWebAppActivity;

public class ImpactSolvaLixWebAppActivity extends ImpactImpLensWebAppActivity<ImpactSolvaLixContainerFragment> {

    @Override
    public ImpactSolvaLixContainerFragment createFragment() {
        final ImpactSolvaLixContainerFragment fragment = new ImpactSolvaLixContainerFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    public static Intent getStartIntent(final Context context) {
        return new Intent(context, ImpactSolvaLixWebAppActivity.class);
    }
}
