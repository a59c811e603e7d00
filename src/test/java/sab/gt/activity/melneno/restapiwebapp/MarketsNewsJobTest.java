package sab.gt.activity.melneno.restapiwebapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import app.config.AppServices;
import app.shared.web.WebAppParams;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import sab.gt.activity.calendar.CalendarFlowTest;
import sab.gt.app.launch.StandInLogin;

/**
 * Markets and searchable news, logged in on the in-process stand-in: each screen, opened as the app's
 * screen registry gives it (NavMenuBuilder's MARKETS and NEWS_AND_RESEARCH items), takes its page from the login's web
 * apps file and loads it with the SSO session of the login's session token; the page a person then sees names the
 * signed-in user (the news page's address carries the session after the '#', which its script reads).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class MarketsNewsJobTest {
    private StandInLogin app;

    @After
    public void stop() {
        if (app != null) app.close();
    }

    private void loads(Intent screen, String type) throws Exception {
        app.top().startActivity(screen);
        String page = "http://127.0.0.1:" + app.server.getHttpPort() + "/webapps/" + type;
        boolean loaded = app.follow(15000, () -> {
            String url = CalendarFlowTest.loadedUrl(app.top().getWindow().getDecorView());
            return url != null && url.startsWith(page) && url.contains("userid=demo") && url.contains("session=");
        });
        assertTrue(type + " page was not loaded: " + app.top() + " "
                + CalendarFlowTest.loadedUrl(app.top().getWindow().getDecorView()), loaded);
        String shown = shownPage(CalendarFlowTest.loadedUrl(app.top().getWindow().getDecorView()));
        assertTrue(type + " page not signed in: " + shown, shown.contains("Demo Trader"));
    }

    /** What a browser has its page's scripts see: the address, its server, and the document they may rewrite. */
    private static final String BROWSER = "var base = new java.net.URL(address);\n"
            + "var location = {pathname: String(base.getPath()), hash: base.getRef() == null ? '' : '#' + base.getRef()};\n"
            + "var document = {written: null, open: function () { this.written = ''; }, write: function (s) { this.written += s; },"
            + " close: function () {}};\n"
            + "function XMLHttpRequest() {}\n"
            + "XMLHttpRequest.prototype.open = function (method, url) { this.url = new java.net.URL(base, url); };\n"
            + "XMLHttpRequest.prototype.send = function () {\n"
            + "  var c = this.url.openConnection();\n"
            + "  this.status = c.getResponseCode();\n"
            + "  this.responseText = String(new java.lang.String((this.status < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes(), 'UTF-8'));\n"
            + "  if (this.onload) this.onload();\n"
            + "};\n";

    /**
     * The page a person sees at the address: a browser asks the server for it without the part after the '#', then
     * runs its scripts with the whole address as their location (here in a JavaScript engine: Robolectric's web view
     * runs none).
     */
    private static String shownPage(String address) throws Exception {
        HttpURLConnection answer = (HttpURLConnection) new URL(address).openConnection();
        assertEquals(200, answer.getResponseCode());
        String page = new String(answer.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        Context js = Context.enter();
        try {
            js.setInterpretedMode(true);
            Scriptable window = js.initStandardObjects();
            ScriptableObject.putProperty(window, "address", address);
            js.evaluateString(window, BROWSER, "browser", 1, null);
            Matcher script = Pattern.compile("<script>(.*?)</script>", Pattern.DOTALL).matcher(page);
            while (script.find()) js.evaluateString(window, script.group(1), address, 1, null);
            Object written = js.evaluateString(window, "document.written", "browser", 1, null);
            return written == null || written instanceof Undefined ? page : Context.toString(written);
        } finally {
            Context.exit();
        }
    }

    @Test
    public void marketsAndNewsPagesLoad() throws Exception {
        app = new StandInLogin();
        Activity main = app.mainScreen("demo", "demo123");
        loads(new Intent(main, AppServices.screens().marketsActivity()), "markets");
        loads(AppServices.screens().newsIntent(main, new WebAppParams()), "searchable_news");
    }
}
