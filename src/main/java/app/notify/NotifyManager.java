package app.notify;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.bulletin.BulletinsUpdateListener;
import app.contract2.PromptRequest;
import app.notify2.ActionSet;
import app.notify2.Bulletin;
import app.notify2.ContentLimit;
import app.notify2.InboxMessage;
import app.notify2.NotifyProcessor;
import app.notify2.SprdIdsEntry;
import app.notify2.TypeAndId;
import res.ViewIds;
import sab.gt.shared.bulletin.BulletinsMessageHandler;
import shared.app.AsyncPromptHandler;
import shared.app.AsyncToastHandler;
import shared.app.AsyncWizardHandler;
import shared.app.FyiCounterHandler;
import shared.app.HostCallbacks;
import utils.MessageUtils;

/**
 * The session's notification processor (LoginSubscription registers it with Control): each kind of
 * notification goes to the handler that keeps it until a screen can show it: server prompts, toasts,
 * wizards, bulletins, inbox messages (shown in the activity's inbox view), FYI requests and the
 * server's property updates.
 */
public class NotifyManager extends NotifyProcessor {
    public final HostCallbacks host;
    public final FyiCounterHandler fyiHandler;
    public final AsyncPromptHandler promptHandler;
    public final AsyncToastHandler toastHandler;
    public final AsyncWizardHandler wizardHandler;
    public final BulletinsMessageHandler bulletinsHandler;
    private final InboxView webView = new InboxView();
    private final List<InboxMessage> inbox = new ArrayList<>();
    private final Map<String, String> properties = new HashMap<>();
    private volatile ContentLimit contentLimit;

    public NotifyManager(HostCallbacks host, FyiCounterHandler fyiHandler) {
        this.host = host;
        this.fyiHandler = fyiHandler;
        promptHandler = new AsyncPromptHandler(host);
        toastHandler = new AsyncToastHandler(host);
        wizardHandler = new AsyncWizardHandler(host);
        bulletinsHandler = new BulletinsMessageHandler(host);
    }

    /** A new login session: the stored bulletins' read state is loaded and the FYI state starts over. */
    public void onLogin() {
        fyiHandler.reset();
        bulletinsHandler.loadPersistentAsync();
    }

    /** A screen came up: whatever waits to be shown goes to it. */
    public void attach(Activity activity) {
        webView.attach(activity);
        promptHandler.show(activity);
        toastHandler.show(activity);
        wizardHandler.show(activity);
        fyiHandler.tryShow(activity);
    }

    /** The session ended: nothing pending is shown any more. */
    public void clear() {
        promptHandler.clear();
        toastHandler.clear();
        bulletinsHandler.clearOnMainThread();
        synchronized (inbox) {
            inbox.clear();
        }
        synchronized (properties) {
            properties.clear();
        }
        contentLimit = null;
        fyiHandler.reset();
        host.postToUi(webView::reload);
    }

    /** An inbox message made by the app itself (e.g. the update notice) goes the server's way. */
    public void dispatchPrompt(InboxMessage message) {
        handleInbox(message);
    }

    /** The session's bulletins (the notification screens and the bulletin button read them). */
    public BulletinsMessageHandler bulletinsHandler() {
        return bulletinsHandler;
    }

    public InboxView getWebView() {
        return webView;
    }

    public ContentLimit getContentLimit() {
        return contentLimit;
    }

    /** The value of a server property (SUBMSG_TYPE=U), or null. */
    public String getProperty(String key) {
        synchronized (properties) {
            return properties.get(key);
        }
    }

    @Override
    public void handleLimit(ContentLimit limit) {
        contentLimit = limit;
        host.postToUi(() -> {
            Activity activity = host.activity();
            if (activity instanceof BulletinsUpdateListener) {
                ((BulletinsUpdateListener) activity).onInNutshellFyiCountUpdated();
            }
        });
    }

    @Override
    public void handleInbox(InboxMessage message) {
        synchronized (inbox) {
            inbox.remove(message);
            if (message.isShowable()) {
                inbox.add(message);
            }
        }
        host.postToUi(webView::reload);
    }

    @Override
    public void handleBulletin(Bulletin bulletin) {
        bulletinsHandler.submitBulletin(bulletin);
    }

    @Override
    public void handleModel(PromptRequest promptRequest) {
        promptHandler.addPrompt(promptRequest);
    }

    @Override
    public void handleUpdate(SprdIdsEntry sprdIdsEntry) {
        if (sprdIdsEntry.getKey() == null) {
            MessageUtils.logWarning("NotifyManager: property update without a key");
            return;
        }
        synchronized (properties) {
            if (sprdIdsEntry.getValue() == null) {
                properties.remove(sprdIdsEntry.getKey());
            } else {
                properties.put(sprdIdsEntry.getKey(), sprdIdsEntry.getValue());
            }
        }
    }

    /** The server asks for the FYI screen: it opens on the current screen, or when one can show it. */
    @Override
    public void handleSignal() {
        host.postToUi(() -> fyiHandler.showIfPossible(host.activity(), true));
    }

    @Override
    public void handleActionSet(ActionSet actionSet) {
        if (actionSet != null) {
            toastHandler.addToast(actionSet);
        }
    }

    @Override
    public void handleTypeId(TypeAndId tid) {
        wizardHandler.setWizard(tid);
    }

    /**
     * The inbox view of the current screen (ViewIds.inbox_layout / inbox_text): shows the newest
     * showable inbox message; a tap on it dismisses that message.
     */
    public class InboxView {
        private Activity activity;
        private InboxMessage shown;

        void attach(Activity activity) {
            this.activity = activity;
            reload();
        }

        /** Picks the newest message still showable and shows it (hides the view when none is). */
        public void reload() {
            synchronized (inbox) {
                shown = null;
                for (int i = inbox.size() - 1; i >= 0 && shown == null; i--) {
                    if (inbox.get(i).isShowable()) {
                        shown = inbox.get(i);
                    }
                }
            }
            refresh();
        }

        /** Shows the current message again on the screen (its text and the view's visibility). */
        public void refresh() {
            final Activity a = activity;
            if (a == null) {
                return;
            }
            final InboxMessage message = shown;
            a.runOnUiThread(() -> {
                View layout = a.findViewById(ViewIds.inbox_layout);
                TextView text = a.findViewById(ViewIds.inbox_text);
                if (layout == null || text == null) {
                    return;
                }
                if (message == null) {
                    layout.setVisibility(View.GONE);
                    return;
                }
                String body = message.getDisplayText() != null ? message.getDisplayText()
                        : message.getBody() != null ? message.getBody() : message.getMessageId();
                text.setText(message.getTitle() != null ? message.getTitle() + "\n" + body : body);
                layout.setVisibility(View.VISIBLE);
                layout.setOnClickListener(v -> {
                    message.dismissed = true;
                    reload();
                });
            });
        }
    }
}
