package sab.gt.app.launch;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.TypedArray;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import app.client.Client;
import app.client.TwsPlatform;
import app.config.AppServices;
import androidkeystore.AndroidKeyStoreProvider;
import app.shared.persistent.AppConfig;
import control.Control;
import control.DisconnectParams;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import sab.gt.activity.launcher.LauncherActivity;
import sab.gt.app.R;
import shared.app.BaseClient;
import shared.app.MiscUrlChecker;
import standin.StandInServer;

/**
 * Test support: the app's own start and login against the stand-in server (stubs/standin) run in-process on a
 * free port. The app's login options point at it (FARM iserver@127.0.0.1:port, secure connect off), as a person
 * sets them; the screens are Robolectric activities, started as the app starts them and run through their lifecycle
 * as Android runs a task: the screen below pauses (and stops under an opaque one) when a new one starts; when the
 * top one finishes, its result reaches the screen that started it for one, and the screen below resumes. The
 * device has a web view (its provider package), which Robolectric's lacks. The start driver (LaunchApp) runs on it.
 * <pre>
 *   StandInLogin app = new StandInLogin();          // stand-in started, login options set
 *   app.openLoginScreen();                          // launcher, splash, welcome, "Log in"
 *   Activity main = app.login("demo", "demo123");   // the main screen (or null) once logged in
 *   (or app.submitLogin(user, password); app.follow(ms, () -> ...); app.dialogTexts())
 *   ... app.server (the stand-in), app.top(), app.follow(ms) ...
 *   app.close();
 * </pre>
 */
public final class StandInLogin {
    public final StandInServer server = new StandInServer();
    private final List<Screen> stack = new ArrayList<>();
    /** The starts the app asked for with a request code, not yet taken into the stack (Robolectric lists them apart). */
    private final List<ShadowActivity.IntentForResult> forResult = new ArrayList<>();

    /** An activity of the task: its controller (which follows the activity a recreate makes) and its state. */
    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        /** The screen that started this one for a result, and the intent it started it with; else null. */
        final Screen caller;
        final Intent request;
        boolean resumed = true;
        boolean stopped;

        Screen(ActivityController<? extends Activity> controller, Screen caller, Intent request) {
            this.controller = controller;
            this.caller = caller;
            this.request = request;
        }

        Activity activity() {
            return controller.get();
        }
    }

    public StandInLogin() throws IOException {
        server.start(0);
        Application app = RuntimeEnvironment.getApplication();
        // a device has an Android id (the app's local key seed); Robolectric's has none
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f1c0a9e3b7d2468");
        // a device has a web view (the provider package that GuardedWebView checks); Robolectric's has none
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // a device has a key store (the "AndroidKeyStore" provider that KeyStoreAccessor2 asks for); Robolectric's has none
        AndroidKeyStoreProvider.install();
        AppConfig.instance.setFarm(server.getFarmSetting());
        AppConfig.instance.setUseNsSecureConnect(false);
        // the SSO server (the SSO base URL setting of the login options): the stand-in's SSO endpoint (SsoAuth)
        AppConfig.instance.setSimulateSsoBaseUrl("http://127.0.0.1:" + server.getHttpPort() + "/sso/AuthenticateTWS");
    }

    /**
     * The start up to the login screen: launcher, splash (platform init), first-run welcome, its "Log in" button.
     * The platform starts once per process (a second launcher asks for a process restart): when an earlier test
     * of this JVM logged in through it, the login screen is opened as the welcome's "Log in" opens it. A test class
     * that only starts the launcher/splash leaves a platform that was never initialized: run app-start tests in
     * their own JVM (surefire reuseForks=false).
     */
    public Activity openLoginScreen() {
        Application app = RuntimeEnvironment.getApplication();
        if (TwsPlatform.getInstance() != null) {
            // as a changed FARM setting does (ProdLoginOptionsFragment): the server's SSL probe, forced
            MiscUrlChecker.checkSslWithPathProbe(null, true, null);
            follow(15000, () -> AppConfig.isHostExempt("127.0.0.1:" + server.getPort()));
            start(new Intent(app, AppServices.instance().loginActivityClass()).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), true);
        } else {
            start(new Intent(app, LauncherActivity.class), true);
        }
        // the welcome's "Log in" is tapped when it shows, however late (a loaded machine's start can take over 45 s)
        if (!follow(55000, () -> {
            if (find(R.id.log_in_button) != null) find(R.id.log_in_button).performClick();
            return find(R.id.edit_username) != null;
        })) {
            throw new IllegalStateException("no login screen: " + top().getClass().getName());
        }
        return top();
    }

    /** Types the user and password into the login screen, taps its login button and follows the screens it opens. */
    public Activity login(String user, String password) {
        submitLogin(user, password);
        follow(20000, () -> find(R.id.bottomNavigation) != null && top().getClass().getName().endsWith(".RootContainerActivity"));
        return top().getClass().getName().endsWith(".RootContainerActivity") ? top() : null;
    }

    /** Opens the login screen and logs in as a job test starts: the main screen, which must come. */
    public Activity mainScreen(String user, String password) {
        openLoginScreen();
        Activity main = login(user, password);
        org.junit.Assert.assertNotNull("no main screen after the login", main);
        return main;
    }

    /** A device has a browser for the scheme (the app starts only intents that something resolves). */
    public static void installBrowser(String scheme) {
        org.robolectric.shadows.ShadowPackageManager pm =
                Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        android.content.ComponentName browser =
                new android.content.ComponentName("org.example.browser", "org.example.browser.Browser");
        pm.addActivityIfNotPresent(browser);
        android.content.IntentFilter web = new android.content.IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme(scheme);
        pm.addIntentFilterForActivity(browser, web);
    }

    /** The view under the given root showing the given text (a drawer item's title, a button, a tab), or null. */
    public static View withText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = withText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Taps the given view as a finger does: the view, or the row or button around it that takes the tap; a row of a
     * list (a dialog's choices) is clicked through its list.
     */
    public static void tap(View v) {
        View target = v;
        while (!target.isClickable() && target.getParent() instanceof View && !(target.getParent() instanceof AdapterView)) {
            target = (View) target.getParent();
        }
        if (!target.isClickable() && target.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) target.getParent();
            int position = list.getPositionForView(target);
            list.performItemClick(target, position, list.getItemIdAtPosition(position));
        } else if (touchListener(target) != null) {
            // a view that acts on its touch listener (a press-and-hold button) gets a finger's down and up
            long now = android.os.SystemClock.uptimeMillis();
            for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                MotionEvent event = MotionEvent.obtain(now, now, action, target.getWidth() / 2f, target.getHeight() / 2f, 0);
                target.dispatchTouchEvent(event);
                event.recycle();
            }
        } else {
            (target.isClickable() ? target : v).performClick();
        }
    }

    private static View.OnTouchListener touchListener(View v) {
        Object listeners = ReflectionHelpers.getField(v, "mListenerInfo");
        return listeners == null ? null : ReflectionHelpers.getField(listeners, "mOnTouchListener");
    }

    /** Types into a field as a person does: a tap focuses it first, then the text goes in. */
    public static void type(EditText field, String text) {
        field.requestFocus();
        field.setText(text);
    }

    /** The field a tap on the view types into: the view itself, or the text field inside a compound editor. */
    public static EditText field(View v) {
        for (int i = 0; !(v instanceof EditText) && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText inside = field(((ViewGroup) v).getChildAt(i));
            if (inside != null) return inside;
        }
        return v instanceof EditText ? (EditText) v : null;
    }

    /** A finger put down at the start of the view (a slider's thumb) and drawn to its end edge, then lifted. */
    public static void slide(View v) {
        // the screen has drawn the slider before a finger touches it (its thumb stands where its drawing puts it)
        v.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), android.graphics.Bitmap.Config.ARGB_8888)));
        long now = android.os.SystemClock.uptimeMillis();
        float y = v.getHeight() / 2f;
        float[] xs = {y, v.getWidth(), v.getWidth()};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            MotionEvent event = MotionEvent.obtain(now, now, actions[i], xs[i], y, 0);
            v.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /** Types the user and password into the login screen and taps its login button. */
    public void submitLogin(String user, String password) {
        // the app ignores a login attempt within a second of the previous one (LoginTask): an earlier test's
        long last = Client.getInstance().getLoginTimestamp();
        follow(1100, () -> System.currentTimeMillis() - last > 1000L);
        ((EditText) top().findViewById(R.id.edit_username)).setText(user);
        ((EditText) top().findViewById(R.id.edit_password)).setText(password);
        top().findViewById(R.id.login_button).performClick();
    }

    /** The texts of the dialog on screen (empty without one). */
    public List<String> dialogTexts() {
        List<String> texts = new ArrayList<>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) collectTexts(dialog.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collectTexts(View v, List<String> texts) {
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) texts.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectTexts(((ViewGroup) v).getChildAt(i), texts);
        }
    }

    public Activity top() {
        return stack.get(stack.size() - 1).activity();
    }

    /** Whether any screen is left (each has finished otherwise). */
    boolean running() {
        return !stack.isEmpty();
    }

    public View find(int id) {
        return stack.isEmpty() ? null : top().findViewById(id);
    }

    /** Runs the main looper (and lets the app's threads work) until done or the time is up; starts the screens the app starts. */
    public boolean follow(long maxMillis, BooleanSupplier done) {
        long end = System.currentTimeMillis() + maxMillis;
        while (System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            step();
            if (done.getAsBoolean()) return true;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /**
     * Taps the view that target finds until started holds (the screen it opens shows), as a person taps again: when
     * the view shown is another than the one tapped (a list rebound its rows) or a tap opened nothing in 5 s (a busy
     * machine took it before the row was bound; an opener gave up waiting for its answer).
     */
    public boolean tapUntil(long maxMillis, Supplier<View> target, BooleanSupplier started) {
        View[] tapped = {null};
        long[] retap = {0};
        return follow(maxMillis, () -> {
            if (started.getAsBoolean()) return true;
            View v = target.get();
            if (v != null && v.isShown() && (v != tapped[0] || System.currentTimeMillis() > retap[0])) {
                tap(v);
                tapped[0] = v;
                retap[0] = System.currentTimeMillis() + 5000;
            }
            return false;
        });
    }

    /**
     * One frame of the task: the views compute their scroll as a drawn frame does (a drawer's slide, a fling), the
     * activities the app started start, the finished ones end.
     */
    private void step() {
        if (!stack.isEmpty()) {
            computeScroll(top().getWindow().getDecorView());
            for (ShadowActivity.IntentForResult r; (r = Shadows.shadowOf(top()).getNextStartedActivityForResult()) != null; ) {
                forResult.add(r);
            }
        }
        for (Intent next; (next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            // a screen the app starts joins its task (its root only in a new, cleared task)
            if (next.getComponent() != null) start(next, stack.isEmpty() || (next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (i < stack.size() && stack.get(i).activity().isFinishing()) end(stack.remove(i));
        }
    }

    private static void computeScroll(View v) {
        v.computeScroll();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            computeScroll(((ViewGroup) v).getChildAt(i));
        }
    }

    /**
     * Starts the given activity over the top one, which pauses before the new one is created (and stops when that
     * hides it), as Android runs it.
     */
    void start(Intent intent, boolean taskRoot) {
        Screen below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null && below.resumed) {
            below.controller.pause();
            below.resumed = false;
        }
        // a screen that asks for a result while it is created (in its onResume) asks before the step collects it
        for (ShadowActivity.IntentForResult r; below != null && (r = Shadows.shadowOf(below.activity()).getNextStartedActivityForResult()) != null; ) {
            forResult.add(r);
        }
        ShadowActivity.IntentForResult request = null;
        for (int i = 0; i < forResult.size() && request == null; i++) {
            if (forResult.get(i).intent == intent) request = forResult.remove(i);
        }
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
            Shadows.shadowOf(controller.get()).setIsTaskRoot(taskRoot);
            stack.add(new Screen(controller.setup(), request != null && request.requestCode >= 0 ? below : null, intent));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (top().isFinishing()) {
            // a screen that finishes as it is created (the launcher) ends at once: the one below resumes
            end(stack.remove(stack.size() - 1));
            return;
        }
        if (below != null && !below.stopped && !showsThrough(top())) {
            below.controller.stop();
            below.stopped = true;
        }
    }

    private static boolean showsThrough(Activity activity) {
        TypedArray a = activity.obtainStyledAttributes(new int[] {android.R.attr.windowIsTranslucent, android.R.attr.windowIsFloating});
        boolean through = a.getBoolean(0, false) || a.getBoolean(1, false);
        a.recycle();
        return through;
    }

    /**
     * A finished screen ends as Android ends it: it pauses, its result reaches the screen that started it for one,
     * the screen now on top resumes, and the finished one stops and is destroyed.
     */
    private void end(Screen done) {
        if (done.resumed) done.controller.pause();
        Screen top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (top != null && top.stopped) {
            top.controller.restart();
            top.stopped = false;
        }
        if (done.caller != null && stack.contains(done.caller)) {
            ShadowActivity result = Shadows.shadowOf(done.activity());
            Shadows.shadowOf(done.caller.activity()).receiveResult(done.request, result.getResultCode(), result.getResultIntent());
        }
        if (top != null && !top.resumed) {
            top.controller.resume();
            top.resumed = true;
        }
        if (!done.stopped) done.controller.stop();
        done.controller.destroy();
    }

    /**
     * Stops the stand-in, then drops the app's session (it lives in the process, past this test). The server goes
     * first and no logout message is sent, so nothing here waits on a connection: its sockets are closed, a sender
     * blocked on them fails and lets go. The app side runs on a thread of its own and is given 5 s at most.
     */
    public void close() {
        server.stop();
        Thread teardown = new Thread(() -> {
            Control.getInstance().logoutAndDisconnect(new DisconnectParams().setSendLogoutMsg(false));
            BaseClient.getInstance().cleanup();
            BaseClient.getConnectLogic().beginAuth();
        }, "StandInLogin.close");
        teardown.setDaemon(true);
        teardown.start();
        try {
            teardown.join(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
