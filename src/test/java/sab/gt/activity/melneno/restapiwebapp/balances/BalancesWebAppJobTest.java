package sab.gt.activity.melneno.restapiwebapp.balances;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import sab.gt.app.R;
import sab.gt.app.launch.StandInLogin;
import webdriver.RestWebAppDescriptor;
import webdriver.RestWebAppType;

/**
 * The balances web app from the app's start: log in, open it; its page address comes from the
 * server's links ("B" portfolio_balances -> RestWebAppLoader -> the web app's descriptor) and the screen shows
 * the account chooser above the web view.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class BalancesWebAppJobTest {
    private StandInLogin app;

    @After
    public void stop() {
        if (app != null) app.close();
    }

    @Test
    public void balancesWebAppGetsItsAddressFromTheLinks() throws Exception {
        app = new StandInLogin();
        Activity main = app.mainScreen("demo", "demo123");

        main.startActivity(new Intent(main, BalancesWebAppActivity.class));

        assertTrue("no balances web app address", app.follow(15000, () -> app.top() instanceof BalancesWebAppActivity
                && RestWebAppDescriptor.byType(RestWebAppType.BALANCES) != null));
        assertEquals("http://127.0.0.1:" + app.server.getHttpPort() + "/webapps/portfolio_balances",
                RestWebAppDescriptor.byType(RestWebAppType.BALANCES).getUrlSpec().getBaseUrl());
        assertNotNull(app.find(R.id.accountChoicer));
        assertNotNull(app.find(R.id.web_app_fragment_holder));
    }
}
