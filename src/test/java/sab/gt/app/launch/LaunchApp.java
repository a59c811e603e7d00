package sab.gt.app.launch;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import app.shared.persistent.AppConfig;
import app.shared.ui.TwsToolbar;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import standin.StandInServer;

/**
 * The start for a person: runs the launcher activity of the manifest in the app's Application under
 * Robolectric, prints the screen (view tree with texts), saves a PNG, and takes commands from standard input:
 *   tap TEXT | tap #id      click the view showing TEXT (or described as TEXT, shown in [ ]), or the view with that id
 *   type #id TEXT           put TEXT into a field
 *   back | menu TITLE       the back key | a menu item by its title
 *   nav                     the toolbar's navigation icon (drawer, account menu, back or close; it has no text or id)
 *   wait MS                 let MS milliseconds pass (the app's timers and the network)
 *   show | quit
 *   mvn -q test-compile exec:exec@launch   (add  < commands.txt  to script it)
 * The stand-in server (stubs/standin) runs in-process on a free port; the app's own login options point at it
 * (FARM iserver@127.0.0.1:port, secure connect off), as a person sets them. Log in as demo / demo123.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class LaunchApp {
    private final List<Activity> stack = new ArrayList<>();
    private int shot;

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // a device has an Android id (the app's local key seed); Robolectric's has none
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "5f1c0a9e3b7d2468");
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        if (found.isEmpty()) throw new AssertionError("no launcher activity in the manifest");
        System.out.println("application " + app.getClass().getName());
        StandInServer server = new StandInServer();
        server.start(0);
        AppConfig.instance.setFarm(server.getFarmSetting());
        AppConfig.instance.setUseNsSecureConnect(false);
        // the SSO server (the SSO base URL setting of the login options): the stand-in's SSO endpoint (SsoAuth)
        AppConfig.instance.setSimulateSsoBaseUrl("http://127.0.0.1:" + server.getHttpPort() + "/sso/AuthenticateTWS");
        System.out.println("stand-in server: FARM " + server.getFarmSetting());
        start(new Intent(main).setClassName(app, found.get(0).activityInfo.name));
        settle(500);
        show();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty()) continue;
            String[] w = line.split("\\s+", 3);
            try {
                switch (w[0]) {
                    case "quit": return;
                    case "show": break;
                    case "wait": settle(Long.parseLong(w[1])); break;
                    case "back": top().onBackPressed(); break;
                    case "nav": navigationIcon().performClick(); break;
                    case "tap": find(line.substring(4).trim()).performClick(); break;
                    case "type": ((EditText) find(w[1])).setText(w.length > 2 ? w[2] : ""); break;
                    case "menu": Shadows.shadowOf(top()).clickMenuItem(menuId(line.substring(5).trim())); break;
                    default: System.out.println("? " + line); continue;
                }
            } catch (RuntimeException e) {
                Throwable cause = e;
                while (cause.getCause() != null) cause = cause.getCause();
                System.out.println("! " + e + (cause != e ? " <- " + cause : ""));
                if (cause != e) cause.printStackTrace(System.out);
            }
            settle(300);
            show();
        }
    }

    private Activity top() {
        return stack.get(stack.size() - 1);
    }

    private void start(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("== start " + cls.getName());
        stack.add(Robolectric.buildActivity(cls, intent).setup().get());
    }

    /** Runs the main looper for the given time, starting the activities that the app starts, dropping finished ones. */
    private void settle(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        do {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            for (int i = stack.size() - 1; i >= 0; i--) {
                Intent next = Shadows.shadowOf(stack.get(i)).getNextStartedActivity();
                if (next != null && next.getComponent() != null) start(next);
            }
            Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) start(next);
            stack.removeIf(Activity::isFinishing);
            if (stack.isEmpty()) throw new IllegalStateException("every activity has finished");
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    private View root() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    private View find(String what) {
        View v = find(root(), what);
        if (v == null) throw new IllegalArgumentException("no view " + what);
        return v;
    }

    private View find(View v, String what) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (what.startsWith("#") ? what.substring(1).equals(idName(v))
                : v instanceof TextView && what.equalsIgnoreCase(((TextView) v).getText().toString().trim())
                        || what.equalsIgnoreCase(String.valueOf(v.getContentDescription()).trim())) {
            View c = v;
            while (!c.isClickable() && c.getParent() instanceof View) c = (View) c.getParent();
            return c.isClickable() ? c : v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), what);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** The navigation icon of the first toolbar on screen. */
    private View navigationIcon() {
        View toolbar = toolbar(root());
        if (toolbar == null) throw new IllegalArgumentException("no toolbar");
        return ((TwsToolbar) toolbar).getNavigationView();
    }

    private static View toolbar(View v) {
        if (v.getVisibility() != View.VISIBLE || v instanceof TwsToolbar) return v.getVisibility() == View.VISIBLE ? v : null;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View t = toolbar(((ViewGroup) v).getChildAt(i));
            if (t != null) return t;
        }
        return null;
    }

    private int menuId(String title) {
        android.view.Menu menu = Shadows.shadowOf(top()).getOptionsMenu();
        for (int i = 0; menu != null && i < menu.size(); i++) {
            if (title.equalsIgnoreCase(String.valueOf(menu.getItem(i).getTitle()))) return menu.getItem(i).getItemId();
        }
        throw new IllegalArgumentException("no menu item " + title);
    }

    private static String idName(View v) {
        try {
            return v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private void show() throws Exception {
        View root = root();
        System.out.println("---- " + top().getClass().getName() + " ----");
        dump(root, 0);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File(System.getProperty("launch.dir", "target/screenshots"), "screen" + (shot++) + ".png");
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("screenshot -> " + out.getAbsolutePath());
    }

    private static void dump(View v, int depth) {
        if (v.getVisibility() == View.GONE) return;
        StringBuilder sb = new StringBuilder("  ".repeat(depth)).append(v.getClass().getSimpleName());
        String id = idName(v);
        if (id != null) sb.append(" #").append(id);
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(" \"").append(((TextView) v).getText()).append('"');
        if (v.getContentDescription() != null && v.getContentDescription().length() > 0) sb.append(" [").append(v.getContentDescription()).append(']');
        if (v.getVisibility() != View.VISIBLE) sb.append(" (hidden)");
        System.out.println(sb);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), depth + 1);
        }
    }
}
