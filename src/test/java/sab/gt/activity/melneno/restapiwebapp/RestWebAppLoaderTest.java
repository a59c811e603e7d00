package sab.gt.activity.melneno.restapiwebapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import app.activity.portfolio.PortfolioWebSubscription;
import app.activity.webdriver.ConverterKeyboardController;
import app.activity.webdriver.ActivityHost;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import sab.gt.app.R;
import webdriver.RestWebAppDescriptor;
import webdriver.RestWebAppType;
import webdriver.WebViewUrlSpec;

/**
 * The REST web app path (here the calendar's): the web app's URL comes from its
 * descriptor (the login's web apps file), the requested page (relative URL) is appended, and a web
 * app without SSO loads straight away; one with no base URL reports an error instead. The page's number input
 * (ConverterKeyboardController) shows a wheel only of the options it was given last.
 */
@RunWith(RobolectricTestRunner.class)
public class RestWebAppLoaderTest {

    private final List<String> loaded = new ArrayList<>();
    private final List<String> failed = new ArrayList<>();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private final ActivityHost host = new ActivityHost() {
        @Override public boolean onWebAppAction(WebViewUrlSpec spec) { loaded.add(spec.url); return true; }
        @Override public Activity activity() { return activity; }
        @Override public boolean onSsoRequestFailed(int errorCode, String errorMessage) { failed.add(errorCode + " " + errorMessage); return true; }
    };

    @Test
    public void descriptorGivesTheWebAppUrl() {
        RestWebAppDescriptor.createDescriptors("{\"webapps\": ["
                + "{\"type\": \"calendar\", \"url\": \"http://127.0.0.1:1/webapps/calendar\", \"sso\": false}]}");
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        RestWebAppLoader calendar = new RestWebAppLoader(host, RestWebAppType.CALENDAR) {
            @Override
            public app.shared.web.WebAppParams applyInitData(app.shared.web.WebAppParams params) {
                return params.setRelUrl("/search?conid=265598");
            }
        };
        calendar.loadUrl();
        assertEquals(1, loaded.size());
        assertTrue(loaded.get(0), loaded.get(0).startsWith("http://127.0.0.1:1/webapps/calendar/search?conid=265598"));
        // the descriptor keeps its own URL: the page asked for is not stored in it
        assertNull(RestWebAppDescriptor.byType(RestWebAppType.CALENDAR).getUrlSpec().getRelUrl());
        assertTrue(failed.isEmpty());

        // a described web app without a base URL can't be loaded: the host is told (error 300)
        RestWebAppDescriptor.createDescriptor(RestWebAppType.MARKETS, new app.shared.web.WebAppParams().setSkipSsoAuthentication(true));
        new RestWebAppLoader(host, RestWebAppType.MARKETS).loadUrl();
        assertEquals(1, loaded.size());
        assertEquals(1, failed.size());
        assertTrue(failed.get(0), failed.get(0).startsWith("300 "));
    }

    /** The page's number input shown with a wheel of options, then shown again with none: no wheel of the old options stays. */
    @Test
    public void inputWithoutOptionsShowsNoWheel() throws Exception {
        FrameLayout root = new FrameLayout(activity);
        FrameLayout keyboard = new FrameLayout(activity);
        keyboard.setId(R.id.converter_keyboard);
        root.addView(keyboard);
        ConverterKeyboardController controller = new ConverterKeyboardController(root,
                new PortfolioWebSubscription(new app.shared.activity.base.BaseSubscription.SubscriptionKey("wheel"), new app.shared.web.WebAppParams()));
        controller.bindOptions(true, null, new JSONArray("[{\"text\": \"100 EUR\", \"key\": \"100\"}]"));
        assertEquals(View.VISIBLE, root.findViewById(R.id.keyboard_wheel_group).getVisibility());
        controller.bindOptions(true, null, null);
        assertEquals(View.GONE, root.findViewById(R.id.keyboard_wheel_group).getVisibility());
    }
}
