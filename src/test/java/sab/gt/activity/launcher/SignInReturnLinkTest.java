package sab.gt.activity.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import shared.app.AppStartupParamsMgr;

/**
 * The sign-in's return link (OauthDhRestAPI.redirectUri with the authorization code), as a browser opens it:
 * the manifest gives it to the launcher, which takes the code as the start's DH authentication.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInReturnLinkTest {

    @Test
    public void theReturnLinkOpensTheLauncherWithItsAuthCode() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("comexampletrader://entertk/?authCode=c0de42&region=eu"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(link, 0);
        assertFalse("nothing takes the link", found.isEmpty());
        assertEquals(LauncherActivity.class.getName(), found.get(0).activityInfo.name);

        Robolectric.buildActivity(LauncherActivity.class, link.setClassName(RuntimeEnvironment.getApplication(),
                found.get(0).activityInfo.name)).create();
        assertEquals(AppStartupParamsMgr.StartupMode.DH_AUTHENTICATION, AppStartupParamsMgr.getStartupMode());
        assertEquals("c0de42", AppStartupParamsMgr.getParams().getAuthCode().getAuthorizationCode());
    }
}
