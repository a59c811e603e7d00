/*
 * Starts the lens settings screen, passing the lens's settings URL, title and code name inside
 * WebAppParams. The fragment receives all intent extras as its arguments.
 */
package sab.gt.activity.melneno.restapiwebapp.lens.settings;

import android.content.Context;
import android.content.Intent;

import app.shared.web.Lens;
import app.shared.web.WebAppParams;

public class LensSettingsWebAppActivity extends BaseLensSettingsWebAppActivity<LensSettingsWebAppFragment>
{

    @Override
    public LensSettingsWebAppFragment createFragment()
    {
        // The whole extras bundle, including the WebAppParams, becomes the fragment arguments.
        final LensSettingsWebAppFragment frag = LensSettingsWebAppFragment.getInstance(getIntent().getExtras());
        return frag;
    }

    public static Intent getStartIntent(Context ctx, Lens lens)
    {
        Intent intent = new Intent(ctx, LensSettingsWebAppActivity.class);
        // The lens must be non-null; its code name is what getCurrentLens later resolves.
        WebAppParams params = new WebAppParams().setRelUrl(lens.settingsRelativeURL())
                .setTitle(lens.settingsTitle()).setLensCodeName(lens.codeName());
        intent.putExtra("sab.gt.activity.webapp.url.data", params);

        return intent;
    }
}
