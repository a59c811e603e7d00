package sab.gt.activity.fenlemex;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.activity.base.BaseActivity;
import app.activity.quotes.QuotesSubscription;
import app.activity.webdriver.WebDrivenHostView;
import app.activity.webdriver.WebDrivenSubscription;
import app.client.SubscriptionManager;
import app.quote.QuoteDetailsParser;
import app.rules.ScannerContent;
import app.shared.activity.base.BaseSubscription;
import app.shared.fenlemex.WatchlistToCcpStorageMgr;
import app.shared.util.BaseUIUtil;
import sab.gt.app.R;
import text.CoreUtils;
import webdriver.HandshakePayload;
import webdriver.WebDrivenCommand;

/**
 * The watchlist library page (iServer web app): the handshake tells it the library tab and mode;
 * its server messages go through the WATCHLIST command. Its own actions drive the native screen:
 * <ul>
 * <li>"native_header": title, navigation (left) and header actions (right), in the header format
 * QuoteDetailsParser reads (entries COD = the message sent back when tapped, TXT = the text);</li>
 * <li>"tabs": the tabs to show, entries of the same format plus SEL (selected);</li>
 * <li>"add_watchlist": the page asks to add a watchlist (id, name, read_only, requestID); with a
 * confirm_text the user confirms first (dialog 142), the answer goes back as the same action with
 * "accepted";</li>
 * <li>"open_item": a watchlist or scanner of the library was chosen (id, name, scanner);</li>
 * <li>"block_nav_menu": whether the page holds the navigation menu closed.</li>
 * </ul>
 */
public class WatchlistLibraryWebAppSubscription extends WebDrivenSubscription {

    /** Where the library was opened from (the intent carries the code name). */
    public enum ScreenOpenMode {
        FROM_MONITOR("monitor"),
        FROM_CONFIGURATION("configuration"),
        FROM_MANAGE_TABS("manage_tabs");

        private final String m_codeName;

        ScreenOpenMode(String codeName) {
            m_codeName = codeName;
        }

        public String codeName() {
            return m_codeName;
        }

        public static ScreenOpenMode byCodeName(String codeName) {
            for (ScreenOpenMode mode : values()) {
                if (mode.m_codeName.equals(codeName)) {
                    return mode;
                }
            }
            return null;
        }
    }

    /** What the library shows: watchlists and scanners, or scanners only (handshake "SC"). */
    public enum WebAppMode {
        DUAL("DUAL"),
        SCANNERS("SCANNERS");

        private final String m_communicationName;

        WebAppMode(String communicationName) {
            m_communicationName = communicationName;
        }

        public String communicationName() {
            return m_communicationName;
        }
    }

    /** A header action or tab of the page: its text and the message it sends back. */
    public static class WebAppAction {
        private final String m_title;
        private final String m_value;
        private final boolean m_selected;

        public WebAppAction(String title, String value, boolean selected) {
            m_title = title;
            m_value = value;
            m_selected = selected;
        }

        public String getTitle() {
            return m_title;
        }

        public String getValue() {
            return m_value;
        }

        public boolean isSelected() {
            return m_selected;
        }
    }

    public WatchlistToCcpStorageMgr.LibraryTab libraryTab;
    public ScreenOpenMode screenOpenMode = ScreenOpenMode.FROM_MONITOR;
    /** The page is reloaded the next time it is shown. */
    public boolean needsRefresh;
    public boolean ready;
    public boolean blockingNavMenu;
    /** The last header message, put back when the screen is shown again. */
    public JSONObject nativeHeader;
    /** The request id of the big watchlist waiting for the user's answer. */
    public String pendingBigWatchlist;

    private final QuoteDetailsParser headerParser = new QuoteDetailsParser() {
        private final List<WebAppAction> m_actions = new ArrayList<>();

        @Override
        protected void setTitle(String title) {
            WatchlistLibraryWebAppFragment<?> fragment = fragment();
            if (fragment != null) {
                if (CoreUtils.isNotEmpty(title)) {
                    fragment.setHeaderTitle(title);
                } else {
                    fragment.resetHeaderTitle();
                }
            }
        }

        @Override
        protected void onLeftField(String key, String label, String condition) {
            // A page below the library's root shows back; its root shows the menu.
            WebDrivenSubscription.LeftIconType type = WebDrivenSubscription.LeftIconType.getByCodeName(condition);
            WatchlistLibraryWebAppFragment<?> fragment = fragment();
            if (fragment != null) {
                fragment.onWebAppRootChange(type != WebDrivenSubscription.LeftIconType.BACK);
            }
        }

        @Override
        protected void onNoLeftFields() {
            onLeftMissing();
        }

        @Override
        protected void onLeftMissing() {
            WatchlistLibraryWebAppFragment<?> fragment = fragment();
            if (fragment != null) {
                fragment.onWebAppRootChange(true);
            }
        }

        @Override
        protected void onRightStart() {
            m_actions.clear();
        }

        @Override
        protected void onRightField(String key, String label, String condition) {
            m_actions.add(new WebAppAction(label, key, false));
        }

        @Override
        protected void onNoRightFields() {
            onRightMissing();
        }

        @Override
        protected void onRightMissing() {
            m_actions.clear();
            WatchlistLibraryWebAppFragment<?> fragment = fragment();
            if (fragment != null) {
                fragment.removeHeaderActions();
            }
        }

        @Override
        public void parseResponse(JSONObject json) {
            super.parseResponse(json);
            WatchlistLibraryWebAppFragment<?> fragment = fragment();
            if (fragment != null && !m_actions.isEmpty()) {
                fragment.removeHeaderActions();
                fragment.addHeaderActions(new ArrayList<>(m_actions));
            }
        }
    };

    public WatchlistLibraryWebAppSubscription(BaseSubscription.SubscriptionKey key) {
        super(key);
    }

    public static ScreenOpenMode getScreenOpenMode(WatchlistLibraryWebAppSubscription subscription) {
        return subscription.screenOpenMode;
    }

    public void setLibraryTab(WatchlistToCcpStorageMgr.LibraryTab libraryTab) {
        this.libraryTab = libraryTab;
    }

    public void setScreenOpenMode(ScreenOpenMode screenOpenMode) {
        this.screenOpenMode = screenOpenMode;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public boolean isBlockingNavMenu() {
        return blockingNavMenu;
    }

    public JSONObject getNativeHeader() {
        return nativeHeader;
    }

    /** The library's host screen, when it is the watchlist library fragment. */
    public WatchlistLibraryWebAppFragment<?> fragment() {
        WebDrivenHostView host = hostView();
        return host instanceof WatchlistLibraryWebAppFragment ? (WatchlistLibraryWebAppFragment<?>) host : null;
    }

    public HandshakePayload createHandshakePayload() {
        return new WatchlistWebAppParams(libraryTab, WebAppMode.DUAL);
    }

    @Override
    public HandshakePayload getWebDrivenHandler() {
        return createHandshakePayload();
    }

    @Override
    public WebDrivenCommand.Type getCommandType() {
        return WebDrivenCommand.Type.WATCHLIST;
    }

    @Override
    public String loggerName() {
        return "WatchlistLibraryWebAppSubscription";
    }

    @Override
    public String processUrl(JSONObject json, String action) throws JSONException {
        JSONObject data = json.optJSONObject("data");
        if ("native_header".equals(action)) {
            putHeader(json, action);
        } else if ("tabs".equals(action)) {
            showTabs(data != null ? data.optJSONArray("tabs") : null);
        } else if ("add_watchlist".equals(action) && data != null) {
            onAddWatchlistRequest(data);
        } else if ("open_item".equals(action) && data != null) {
            processItemRequest(data.optString("id"), data.optString("tab"), data.optBoolean("scanner"), data.optString("name"));
        } else if ("block_nav_menu".equals(action)) {
            blockingNavMenu = data != null && data.optBoolean("block");
        } else {
            return super.processUrl(json, action);
        }
        return null;
    }

    /** A header message of the page (or the stored one again): kept and shown. */
    public void putHeader(JSONObject json, String source) throws JSONException {
        if (!"native_header".equals(source)) {
            throw new JSONException("not a header message: " + source);
        }
        nativeHeader = json;
        runOnUi(() -> headerParser.parseResponse(json));
    }

    private void showTabs(JSONArray tabs) throws JSONException {
        WatchlistLibraryWebAppFragment<?> fragment = fragment();
        if (fragment == null) {
            return;
        }
        fragment.removeTabs();
        if (tabs != null && tabs.length() > 0) {
            List<WebAppAction> actions = new ArrayList<>();
            for (int i = 0; i < tabs.length(); i++) {
                JSONObject tab = tabs.getJSONObject(i);
                actions.add(new WebAppAction(tab.getString("TXT"), tab.getString("COD"), tab.optBoolean("SEL")));
            }
            fragment.addTabs(actions);
        }
    }

    /** A big watchlist is added only after the user confirms it (dialog 142); others right away. */
    private void onAddWatchlistRequest(JSONObject data) {
        String id = data.optString("id");
        String name = data.optString("name");
        boolean readOnly = data.optBoolean("read_only");
        String requestId = data.optString("requestID");
        String confirmText = data.optString("confirm_text", null);
        Activity activity = activity();
        if (CoreUtils.isNotEmpty(confirmText) && activity != null) {
            pendingBigWatchlist = requestId;
            Bundle args = new Bundle();
            args.putString("confirm_text", confirmText);
            args.putString("id", id);
            args.putString("name", name);
            args.putBoolean("read_only", readOnly);
            args.putString("requestID", requestId);
            activity.runOnUiThread(() -> activity.showDialog(142, args));
        } else {
            addWatchlist(id, name, readOnly, requestId);
        }
    }

    /** The user accepted the watchlist: the page adds it, the monitor reloads its pages. */
    public void addWatchlist(String id, String name, Boolean readOnly, String requestId) {
        pendingBigWatchlist = null;
        answerAddWatchlist(requestId, true);
        QuotesSubscription quotes = SubscriptionManager.getQuotesController();
        if (quotes != null) {
            quotes.reloadPages(false);
        }
        logger().log(".addWatchlist id=" + id + " name=" + name + " readOnly=" + readOnly);
    }

    public void rejectBigWatchlist(String requestId) {
        answerAddWatchlist(requestId, false);
    }

    public void clearPendingBigWatchlist() {
        pendingBigWatchlist = null;
    }

    private void answerAddWatchlist(String requestId, boolean accepted) {
        try {
            JSONObject data = new JSONObject();
            data.put("requestID", requestId);
            data.put("accepted", accepted);
            JSONObject message = new JSONObject();
            message.put("action", "add_watchlist");
            message.put("data", data);
            sendToWebApp(message.toString());
        } catch (JSONException e) {
            logger().err(".answerAddWatchlist", e);
        }
    }

    /** A new scanner made in the native editor: saved with the watchlists and passed to the page. */
    public void createScanner(ScannerContent content) {
        if (content == null) {
            return;
        }
        QuotesSubscription quotes = SubscriptionManager.getQuotesController();
        if (quotes != null) {
            quotes.saveScannerDelayed(content);
        }
        try {
            JSONObject message = new JSONObject();
            message.put("action", "scanner_created");
            message.put("data", content.toJson());
            sendToWebApp(message.toString());
        } catch (JSONException e) {
            logger().err(".createScanner", e);
        }
    }

    /** The "add watchlist" dialog (103): a name for a new empty watchlist, passed to the page. */
    public Dialog buildAddWatchlistDialog(Context context) {
        final EditText input = new EditText(context);
        input.setSingleLine(true);
        return BaseUIUtil.newAlertDialogBuilder(context)
                .setTitle(R.string.ADD_WATCHLIST)
                .setView(input)
                .setPositiveButton(R.string.OK, (dialog, which) -> {
                    String name = input.getText().toString().trim();
                    if (!name.isEmpty()) {
                        sendCreateWatchlist(name);
                    }
                })
                .setNegativeButton(R.string.CANCEL, null)
                .create();
    }

    private void sendCreateWatchlist(String name) {
        try {
            JSONObject data = new JSONObject();
            data.put("name", name);
            JSONObject message = new JSONObject();
            message.put("action", "create_watchlist");
            message.put("data", data);
            sendToWebApp(message.toString());
        } catch (JSONException e) {
            logger().err(".sendCreateWatchlist", e);
        }
    }

    /** An item of the library was chosen. */
    public void processItemRequest(String id, String tab, boolean scanner, String name) {
        openItem(id, scanner, name);
    }

    /**
     * The chosen watchlist or scanner opens in the monitor: the monitor reloads its pages and the
     * library closes (RESULT_OK).
     */
    public void openItem(String id, boolean scanner, String name) {
        logger().log(".openItem id=" + id + " scanner=" + scanner + " name=" + name);
        QuotesSubscription quotes = SubscriptionManager.getQuotesController();
        if (quotes != null) {
            quotes.reloadPages(false);
        }
        Activity activity = activity();
        if (activity instanceof BaseActivity) {
            finishWebApp((BaseActivity) activity);
        }
    }

    /** The page asked to close ("close" action). */
    @Override
    public String handleExitAction(JSONObject json) {
        Activity activity = activity();
        if (activity instanceof BaseActivity) {
            finishWebApp((BaseActivity) activity);
            return null;
        }
        return super.handleExitAction(json);
    }

    public void finishWebApp(BaseActivity activity) {
        activity.runOnUiThread(activity::finish);
    }

    /** The library content changed elsewhere: the page loads again. */
    public void resubscribe() {
        needsRefresh = false;
        reload();
    }

    public void resetState() {
        nativeHeader = null;
        pendingBigWatchlist = null;
        blockingNavMenu = false;
        ready = false;
    }

    public void showError(String message, boolean finish) {
        showMessage(message, finish);
    }

    /** A short note on the screen; finish closes the library afterwards. */
    public void showMessage(String message, boolean finish) {
        Activity activity = activity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                if (finish) {
                    activity.finish();
                }
            });
        }
    }
}
