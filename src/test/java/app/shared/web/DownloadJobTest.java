package app.shared.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static sab.gt.app.launch.StandInLogin.withText;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import app.activity.base.BaseActivity;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import sab.gt.app.R;
import sab.gt.app.launch.StandInLogin;

/**
 * A download link in a web app's page: the page's web view hands the link to the app's
 * DownloadManagerMediator, which queues it in the system's download manager under the file name the server gives,
 * and registers OpenDownloadedContentBcastReceiver for its completion; once the device's download manager has fetched
 * it (ShadowDeviceDownloads), the receiver hands the file to a viewer. The web page is the feedback sheet's;
 * its link to the quotes file is read from the page the stand-in serves, and the tap on it is what the web
 * view reports to its download listener (web pages don't render here) with the server's answer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class DownloadJobTest {
    private static final ComponentName VIEWER = new ComponentName("viewer.app", "viewer.app.View");
    private StandInLogin app;

    @After
    public void stop() {
        if (app != null) app.close();
    }

    public static WebView webView(View v) {
        if (v instanceof WebView) return (WebView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            WebView w = webView(((ViewGroup) v).getChildAt(i));
            if (w != null) return w;
        }
        return null;
    }

    @Test
    public void downloadLinkOpensInTheViewer() throws Exception {
        app = new StandInLogin();
        BaseActivity<?> main = (BaseActivity<?>) app.mainScreen("demo", "demo123");
        main.getTwsToolbar().getNavigationView().performClick();
        app.follow(500, () -> false);
        StandInLogin.tap(withText(main.findViewById(R.id.nav_menu_recycler_view), "Send feedback or report a bug"));
        assertTrue("no feedback page", app.follow(15000, () -> {
            Dialog sheet = ShadowDialog.getLatestDialog();
            return sheet != null && sheet.isShowing() && webView(sheet.findViewById(R.id.tws_web_view)) != null
                    && Shadows.shadowOf(webView(sheet.findViewById(R.id.tws_web_view))).getDownloadListener() != null;
        }));
        // the page's download link, as the stand-in serves the page the web view loaded
        WebView page = webView(ShadowDialog.getLatestDialog().findViewById(R.id.tws_web_view));
        URL pageUrl = new URL(Shadows.shadowOf(page).getLastLoadedUrl());
        Matcher href = Pattern.compile("<a href=\"([^\"]+)\" download>").matcher(
                new String(pageUrl.openStream().readAllBytes(), StandardCharsets.UTF_8));
        assertTrue("no download link in the page", href.find());
        String link = new URL(pageUrl, href.group(1)).toString();
        // the device has a text viewer, and its public folders (Downloads) lie on its external storage
        HttpURLConnection answer = (HttpURLConnection) new URL(link).openConnection();
        String type = answer.getContentType().split(";")[0];
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(VIEWER);
        IntentFilter viewable = new IntentFilter(Intent.ACTION_VIEW);
        viewable.addDataType("text/*");
        viewable.addCategory(Intent.CATEGORY_DEFAULT);
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(VIEWER, viewable);
        // the tap on the link: the web view hands the server's answer to its download listener
        Shadows.shadowOf(page).getDownloadListener().onDownloadStart(link, "agent",
                answer.getHeaderField("Content-Disposition"), type, answer.getContentLengthLong());

        DownloadManager dm = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        String file;
        try (Cursor c = dm.query(new DownloadManager.Query())) {
            assertTrue(c.moveToFirst());
            assertEquals(link, c.getString(c.getColumnIndexOrThrow(DownloadManager.COLUMN_URI)));
            file = c.getString(c.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI));
        }
        assertTrue(file, file.endsWith("/Download/quotes.csv"));
        assertTrue("not the quotes", new String(Files.readAllBytes(Paths.get(Uri.parse(file).getPath())), StandardCharsets.UTF_8)
                .startsWith("symbol,last,change%\n"));
        // the download completes: its receiver hands the file to the viewer through the app's file provider
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Intent view = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no viewer intent", view);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getType(), view.getType().startsWith("text/"));
        assertEquals("content://sab.gt.fileprovider/downloads/quotes.csv", view.getDataString());
    }
}
