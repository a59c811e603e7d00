/*
 * Opens the lens settings web app. getStartIntent packs the lens's settings relative URL, settings
 * title and code name into one WebAppParams extra. createFragment hands the whole extras bundle to
 * the fragment factory, so that extra arrives among the fragment's arguments.
 */
package sab.gt.impact.lens;

import android.content.Context;
import android.content.Intent;

import sab.gt.activity.melneno.restapiwebapp.lens.settings.BaseLensSettingsWebAppActivity;
import app.shared.web.Lens;
import app.shared.web.WebAppParams;

public class ImpactLensSettingsWebAppActivity extends BaseLensSettingsWebAppActivity<ImpactLensSettingsWebAppFragment> {

    @Override
    public ImpactLensSettingsWebAppFragment createFragment() {
        return ImpactLensSettingsWebAppFragment.getInstance(getIntent().getExtras());
    }

    public static Intent getStartIntent(Context context, Lens lens) {
        Intent intent = new Intent(context, ImpactLensSettingsWebAppActivity.class);
        intent.putExtra("sab.gt.activity.webapp.url.data",
                new WebAppParams()
                        .setRelUrl(lens.settingsRelativeURL())
                        .setTitle(lens.settingsTitle())
                        .setLensCodeName(lens.codeName()));
        return intent;
    }
}
