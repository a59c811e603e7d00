package app.activity.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.Toast;

import androidx.preference.Preference;

import java.util.ArrayList;
import java.util.List;

import app.misc.Dispatcher;
import control.Control;
import sso.AssoAuthenticator;
import utils.MessageUtils;

/**
 * The private debug menu (fifth click on the header, the "debug key" of the login options, or a
 * typed private hot key): a list of {@link PrivateHotKey}s whose actions simulate server answers,
 * override settings and open test flows.
 */
public class DebugMenu {

    /** An action of the debug menu. */
    public interface ActionHandler {
        void perform(Activity activity);
    }

    private static DebugMenu s_instance;

    private final List<PrivateHotKey> m_hotKeys = new ArrayList<>();
    private final StringBuilder m_typed = new StringBuilder();

    public static synchronized DebugMenu initInstance() {
        if (s_instance == null) {
            s_instance = new DebugMenu();
        }
        return s_instance;
    }

    public static DebugMenu instance() {
        return initInstance();
    }

    private DebugMenu() {
        add("cqefirst", PrivateHotKeyActions.firstCounterAction, "Cycle forced CQE message");
        add("cqelogin", PrivateHotKeyActions.resetLoginMessagesAction, "Reset login messages time");
        add("cqetasks", PrivateHotKeyActions.forcePendingTasksAction, "Force pending portal tasks");
        add("cqelink", PrivateHotKeyActions.overrideCqeLinkAction, "Override CQE link");
        add("cqemocks", PrivateHotKeyActions.cycleUseMocksAction, "Cycle CQE mocks");
        add("cqecache", PrivateHotKeyActions.cqeCacheTimeAction, "CQE cache time 30 s");
        add("cqetime", PrivateHotKeyActions.resetPendingTasksTimeAction, "Reset pending tasks time");
        add("cqeinval", PrivateHotKeyActions.toggleCqeInvalidateAction, "Toggle web app CQE invalidate");
        add("noretry", PrivateHotKeyActions.toggleDoNotRetryParserAction, "Toggle do-not-retry parser");
        add("liqexpl", PrivateHotKeyActions.liquidationExplanationAction, "Liquidation explanation");
        add("submitfail", PrivateHotKeyActions.interceptSubmitAction, "Intercept order submit");
        add("papercnt", DebugHotKeys.showPaperCounterAction, "Cycle trade push ad setting");
        add("paperinapp", DebugHotKeys.showPaperCounterAltAction, "Cycle in-app trade push paper setting");
        add("mtabanner", DebugHotKeys.resetPushTradeAdvBannerAction, "Reset MTA push trade banner");
        add("ptsheet", DebugHotKeys.resetPushTradeBottomSheetAction, "Reset post-trade push sheet");
        add("recover", new RecoverAction(this), "Account recovery");
        add("pwdreset", new PasswordResetActionListener(this), "Password reset");
        add("secondfactor", new SecondFactorActionListener(this), "Second factor reset");
        add("adid", a -> new AdidSimulationInput(this, a, "ADID", null, "Empty text clears the simulation", a), "Simulate ADID");
        add("mcc", a -> new MccSimulationInput(this, a, "Simulated MCC", a), "Simulate MCC");
        add("redirect", a -> new RedirectSimulationInput(this, a, "Redirect", null, "User name to redirect", a), "Simulate redirect");
        add("threshold", a -> new ThresholdInput(this, a, "Search threshold", null, "Allocation search threshold", a), "Allocation search threshold");
        add("ssourl", a -> new SsoBaseUrlInput(this, a, "SSO base URL", "Empty text restores the default", a), "Override SSO base URL");
        add("ssoexp", a -> new SsoExpirationInput(this, a, "SSO expiration", "Minutes",
                String.valueOf(java.util.concurrent.TimeUnit.MILLISECONDS.toMinutes(AssoAuthenticator.tokenLifetimeMs)), a), "SSO expiration");
        add("qrcode", a -> new QrCodeOpener(this, a, "QR code", "Query of the QR code page", a), "Open QR code page");
        add("link", a -> new LinkOpener(this, a, "Open link", null, a), "Open link");
        add("hotkeys", a -> new HotkeyManagerInput(this, a, "Hot key manager URL", a), "Hot key manager");
        add("exception", a -> new ExceptionTestInput(this, a, "Test exception", "Text of the reported exception"), "Report test exception");
        add("conditions", a -> addFilter(a, new ConditionSimulationHandler(this)), "Simulate order conditions");
        add("crypto", a -> addFilter(a, new CryptoNoticeHandler(this)), "Simulate crypto notice");
        add("paxos", a -> addFilter(a, new PaxosNoticeHandler(this)), "Simulate Paxos notice");
        add("delaysubmit", a -> addFilter(a, new DelayedSubmitHandler(this)), "Delay order submit answer");
    }

    private void add(String key, ActionHandler action, String description) {
        m_hotKeys.add(new PrivateHotKey(key, true, action, description));
    }

    private static void addFilter(Activity activity, Dispatcher.MessageFilter filter) {
        Control.getInstance().getConnection().getDispatcher().addMessageFilter(filter);
        Toast.makeText(activity, "Added " + filter.getClass().getSimpleName(), Toast.LENGTH_SHORT).show();
    }

    public List<PrivateHotKey> hotKeys() {
        return m_hotKeys;
    }

    /** Called for each activity as it is created: typed hot keys start afresh on every screen. */
    public static void register(Activity activity) {
        DebugMenu menu = instance();
        synchronized (menu.m_typed) {
            menu.m_typed.setLength(0);
        }
    }

    /** Opens the list of debug actions. */
    public static void open(final Activity activity) {
        final List<PrivateHotKey> keys = instance().m_hotKeys;
        String[] titles = new String[keys.size()];
        for (int i = 0; i < titles.length; i++) {
            PrivateHotKey key = keys.get(i);
            titles[i] = key.getDescription() != null ? key.getDescription() : key.getKey();
        }
        new AlertDialog.Builder(activity)
                .setTitle("Debug")
                .setItems(titles, (dialog, which) -> keys.get(which).invoke(activity))
                .show();
    }

    public static void showDebugHotkeyDialog(Activity activity) {
        open(activity);
    }

    /** The "debug key" preference opens the debug menu. */
    public static void attachDebugKeyListener(Preference preference, final Activity activity) {
        if (preference != null) {
            preference.setOnPreferenceClickListener(p -> {
                open(activity);
                return true;
            });
        }
    }

    /**
     * Collects typed characters; when they end with the key of an enabled hot key, its action runs.
     */
    public static void onHotKey(Activity activity, KeyEvent event) {
        int ch = event.getUnicodeChar();
        if (ch == 0) {
            return;
        }
        DebugMenu menu = instance();
        PrivateHotKey match = null;
        synchronized (menu.m_typed) {
            menu.m_typed.append((char) ch);
            if (menu.m_typed.length() > 32) {
                menu.m_typed.delete(0, menu.m_typed.length() - 32);
            }
            String typed = menu.m_typed.toString();
            for (PrivateHotKey key : menu.m_hotKeys) {
                if (key.isEnabled() && typed.endsWith(key.getKey())) {
                    match = key;
                    menu.m_typed.setLength(0);
                    break;
                }
            }
        }
        if (match != null) {
            match.invoke(activity);
        }
    }

    /** Shows a message of a debug flow from any thread. */
    public static void dispatchContextMessage(DebugMenu menu, final Activity activity, final String message, final int duration) {
        MessageUtils.logWithFlag("DebugMenu: " + message, true);
        if (activity != null) {
            activity.runOnUiThread(() -> Toast.makeText(activity, message, duration).show());
        }
    }

    /** A dialog with one text field; shows itself when built. */
    public abstract static class TextInputDialog {
        public final Context context;
        public final EditText input;

        public TextInputDialog(Context context, String title) {
            this(context, title, null, null);
        }

        public TextInputDialog(Context context, String title, String defaultText) {
            this(context, title, defaultText, null);
        }

        public TextInputDialog(Context context, String title, String defaultText, String message) {
            this.context = context;
            input = new EditText(context);
            if (defaultText != null) {
                input.setText(defaultText);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setView(input)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> onTextEntered(input.getText().toString()))
                    .setNegativeButton(android.R.string.cancel, null);
            if (message != null) {
                builder.setMessage(message);
            }
            builder.show();
        }

        public abstract void onTextEntered(String text);
    }

    /** A dialog to pick one of several values; shows itself when built. */
    public abstract class ChoiceDialog {
        public ChoiceDialog(Context context, String title, final String[] items) {
            new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setItems(items, (dialog, which) -> onChoiceSelected(items[which]))
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }

        public abstract void onChoiceSelected(String choice);
    }
}
