package sab.gt.app.launch;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;
import app.shared.ui.TwsToolbar;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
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
import org.robolectric.shadows.ShadowToast;

/**
 * The start for a person: runs the launcher activity of the manifest in the app's Application under
 * Robolectric, prints the screen (view tree with texts, each view's place and size in px, and the controls that a finger
 * can't reach there: Reach), saves a PNG, and takes commands from standard input:
 *   tap TEXT | tap #id      click the view showing TEXT (or described as TEXT, shown in [ ]), or the view with that id
 *                           (a view with a touch listener gets a touch down and up)
 *   type #id TEXT           put TEXT into a field (focused first, as a tap on it does)
 *                           (or into the text field inside a compound editor)
 *   slide TEXT | slide #id  a finger drawn across the view from its start to its end (a slide-to-send slider)
 *   back | menu TITLE       the back key | a menu item by its title
 *   nav                     the toolbar's navigation icon (drawer, account menu, back or close; it has no text or id)
 *   launch                  the app's icon again: Android brings the running app's task to the front, and a
 *                           launcher activity that it starts there is not the task's root
 *   wait MS                 let MS milliseconds pass (the app's timers and the network)
 *   show | quit
 *   mvn -q test-compile exec:exec@launch   (add  < commands.txt  to script it)
 * The stand-in server (stubs/standin) runs in-process on a free port; the app's own login options point at it
 * (FARM iserver@127.0.0.1:port, secure connect off), as a person sets them. Log in as demo / demo123.
 * The screens run as StandInLogin runs them for the tests: started, paused, resumed, given results and ended as
 * Android runs a task (a screen that recreates itself, e.g. after a theme change, is followed).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-port-xhdpi")
public class LaunchApp {
    private StandInLogin task;
    private int shot;

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        if (found.isEmpty()) throw new AssertionError("no launcher activity in the manifest");
        System.out.println("application " + app.getClass().getName());
        task = new StandInLogin();
        System.out.println("stand-in server: FARM " + task.server.getFarmSetting());
        Intent launcher = new Intent(main).setClassName(app, found.get(0).activityInfo.name);
        start(launcher);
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
                    case "back": back(); break;
                    case "nav": navigationIcon().performClick(); break;
                    case "launch": start(launcher, false); break;
                    case "tap": StandInLogin.tap(find(line.substring(4).trim())); break;
                    case "type": StandInLogin.type(StandInLogin.field(find(w[1])), w.length > 2 ? w[2] : ""); break;
                    case "slide": StandInLogin.slide(find(line.substring(6).trim())); break;
                    case "menu": Shadows.shadowOf(top()).clickMenuItem(menuId(line.substring(5).trim())); break;
                    case "swipe": swipe(find(line.substring(5).trim())); break;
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
        return task.top();
    }

    private void start(Intent intent) {
        start(intent, true);
    }

    private void start(Intent intent, boolean taskRoot) {
        System.out.println("== start " + intent.getComponent().getClassName());
        task.start(intent, taskRoot);
    }

    /** Runs the main looper for the given time: the app's screens start and end as StandInLogin runs them. */
    private void settle(long ms) {
        task.follow(ms, () -> !task.running());
        if (!task.running()) throw new IllegalStateException("every activity has finished");
    }

    /** A finger on the view swipes the list or row holding it along by that list's own size (to what it hides). */
    private static void swipe(View v) {
        View list = v;
        while (!list.canScrollHorizontally(1) && !list.canScrollVertically(1) && list.getParent() instanceof View) {
            list = (View) list.getParent();
        }
        list.scrollBy(list.getWidth(), list.getHeight());
    }

    private View root() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    /** The view on screen first (not one of a pager's pages beside it), else any shown one. */
    private View find(String what) {
        View v = find(root(), what, true);
        if (v == null) v = find(root(), what, false);
        if (v == null) throw new IllegalArgumentException("no view " + what);
        return v;
    }

    private View find(View v, String what, boolean onScreen) {
        if (v.getVisibility() != View.VISIBLE || onScreen && !v.getGlobalVisibleRect(new android.graphics.Rect())) return null;
        if (what.startsWith("#") ? what.substring(1).equals(idName(v))
                : v instanceof TextView && what.equalsIgnoreCase(((TextView) v).getText().toString().trim())
                        || what.equalsIgnoreCase(String.valueOf(v.getContentDescription()).trim())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), what, onScreen);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** The back key, pressed and let go, on the dialog or screen in front. */
    private void back() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            KeyEvent key = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
            if (dialog != null && dialog.isShowing()) dialog.dispatchKeyEvent(key);
            else top().dispatchKeyEvent(key);
        }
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

    static String idName(View v) {
        try {
            return v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The last toast shown, printed once as a person sees it over the screen. */
    private Toast toast;

    private void show() throws Exception {
        View root = root();
        System.out.println("---- " + top().getClass().getName() + " ----");
        dump(root, 0);
        for (String fault : Reach.faults(root)) System.out.println("unreachable: " + fault);
        if (ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast() != toast) {
            toast = ShadowToast.getLatestToast();
            System.out.println("toast \"" + ShadowToast.getTextOfLatestToast() + '"');
        }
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
        StringBuilder sb = new StringBuilder("  ".repeat(depth)).append(Reach.describe(v));
        if (v.getVisibility() != View.VISIBLE) sb.append(" (hidden)");
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        System.out.println(sb.append(" @").append(at[0]).append(',').append(at[1]).append(' ').append(v.getWidth()).append('x').append(v.getHeight()));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), depth + 1);
        }
    }
}
