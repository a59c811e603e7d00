/*
 * Shows one bulletin at a time in a WebView, with previous and next buttons and an "n of m"
 * counter, all driven by the bulletins handler taken from the app services. On resume the fragment
 * registers itself as the handler's listener and renders either a remembered bulletin id or the
 * handler's current-or-first bulletin through updateFromBulletinHandler, the same callback the
 * handler later uses. Each render shows the HTML, refreshes the buttons and counter, schedules a
 * delayed dismiss on the main-thread handler and writes the shown id back into the arguments.
 * Pause unregisters the listener and cancels any pending dismiss, so a bulletin counts as read
 * only if it stays shown 500 ms while the fragment is on screen.
 */
package sab.gt.activity.bulletin;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import app.bulletin.BulletinListener;
import app.compat.AndroidResources;
import app.config.AppServices;
import app.notify2.Bulletin;

import app.activity.base.BaseFragment;
import sab.gt.app.R;
import app.shared.activity.base.BaseSubscription;
import shared.app.BaseClient;
import sab.gt.shared.bulletin.BulletinsMessageHandler;
import app.shared.ui.Dismissible;
import app.shared.util.WebHtmlUtil;

public class BulletinDetailsFragment extends BaseFragment
        implements BulletinListener {
    /**
     * Sentinel meaning no specific bulletin is remembered, so resume falls back to the handler's
     * current-or-first bulletin.
     */
    private static final int NO_BULLETIN = -1;
    /**
     * Message code for the delayed mark-as-read; it lets pending reads be cancelled as a group.
     */
    private static final int READ_MSG = 1;

    private BulletinsMessageHandler m_bulletinsHandler;
    private String m_bulletinStyle;
    private Button m_prevButton;
    private Button m_nextButton;
    private WebView m_webView;
    private TextView m_bulletinCountIndex;
    private View m_noBulletinText;
    private View m_warningImage;

    /**
     * True between resume and pause, or as set through onScreen; a read is only scheduled while it
     * is true.
     */
    private boolean m_onScreen;

    /**
     * Id of the bulletin to reopen on resume, restored from saved state or arguments; -1 means
     * none.
     */
    private int m_bulletinToShow = -1;

    /**
     * Runs on the main looper; each READ_MSG carries the Bulletin in obj and dismisses it through
     * the bulletins handler when delivered.
     */
    private final Handler m_readHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Bulletin bulletin = (Bulletin) msg.obj;
            getBulletinsHandler(BulletinDetailsFragment.this).dismissBulletin(bulletin);
        }
    };
    /**
     * When set, Next on the last bulletin dismisses the host instead of doing nothing, and Next
     * stays visible.
     */
    private Dismissible m_listener;

    private static BulletinsMessageHandler getBulletinsHandler(BulletinDetailsFragment bulletinDetailsFragment) {
        return bulletinDetailsFragment.m_bulletinsHandler;
    }

    private void configureWebView() {
        WebSettings webSettings = m_webView.getSettings();
        // prefer cached content, fall back to the network
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        // Enable JavaScript
        webSettings.setJavaScriptEnabled(true);
        // Set the WebViewClient to handle URL loading
        m_webView.setWebViewClient(new UrlLoadingWebViewClient());
    }

    /**
     * Clears any pending read first, so only the latest bulletin can be dismissed. For example,
     * flipping from A to B within 500 ms dismisses only B. Nothing is scheduled for null or while
     * off screen.
     */
    private void markAsReadIfNeeded(Bulletin bulletin) {
        m_readHandler.removeMessages(READ_MSG);
        if (bulletin != null && m_onScreen) {
            Message msg = m_readHandler.obtainMessage(READ_MSG, bulletin);
            m_readHandler.sendMessageDelayed(msg, 500);
        }
    }

    /**
     * The current id is kept only when the handler has no popups; otherwise the id resets to -1.
     * If there is no current bulletin the previous id stays. The id goes into the arguments so
     * that a recreated view can read it back.
     */
    private void saveLastSelectedBulletin() {
        if (m_bulletinsHandler.hasNoPopups()) {
            Bulletin bulletin = m_bulletinsHandler.getCurrent();
            if (bulletin != null) m_bulletinToShow = bulletin.getId();
        } else {
            m_bulletinToShow = NO_BULLETIN;
        }

        Bundle bundle = getArguments();
        if (bundle != null) {
            bundle.putInt("sab.gt.act.order.orderId", m_bulletinToShow);
        }
    }

    @Override
    public BaseSubscription createSubscription(
            BaseSubscription.SubscriptionKey key, Object... args) {
        return BaseSubscription.EMPTY;
    }

    public void dismissListener(Dismissible listener) {
        m_listener = listener;
    }

    /**
     * Returns an empty style when the bulletin HTML already carries its own styling (a style tag,
     * a styled TABLE, or an inline color or style attribute), so the theme style is injected only
     * into unstyled bulletins. The checks are exact substring matches.
     */
    public String getCustomStyle(String text) {
        return (text.indexOf("<style") >= 0
                || text.indexOf("<TABLE style") >= 0
                || text.indexOf(" color=") >= 0
                || text.indexOf(" style=") >= 0) ?
                "" : m_bulletinStyle;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater,
                                    ViewGroup container,
                                    Bundle savedInstanceState) {
        // When the returned flag is false, no widgets are bound and m_webView stays null, which
        // turns updateFromBulletinHandler into a no-op. The bulletins handler is fetched in both
        // cases because pause and resume use it unconditionally.
        Pair<Boolean, View> hasPermissionView = WebHtmlUtil
                .inflateWebView(inflater, R.layout.bulletin_details, container, false);
        View view = hasPermissionView.second;
        m_bulletinsHandler = AppServices.instance().client().handlers().bulletinsHandler();
        if (hasPermissionView.first) {

            m_bulletinStyle = WebHtmlUtil.buildThemeStyle(getContext());
            m_prevButton = view.findViewById(R.id.prev_button);
            m_nextButton = view.findViewById(R.id.next_button);
            m_webView = view.findViewById(R.id.bulletin_web_view);
            // Next advances while a later bulletin exists; on the last one it dismisses the host
            // only if a listener was set.
            View.OnClickListener listenerPopup = view1 -> {
                if (m_bulletinsHandler.hasNext()) {
                    m_bulletinsHandler.showAdjacent(BulletinsMessageHandler.Action.NEXT);
                } else if (m_listener != null) {
                    m_listener.dismiss();
                }
            };
            View.OnClickListener listenerPopup1 = view1 -> {
                m_bulletinsHandler.showAdjacent(BulletinsMessageHandler.Action.PREVIOUS);
            };
            m_nextButton.setOnClickListener(listenerPopup);
            m_prevButton.setOnClickListener(listenerPopup1);
            m_bulletinCountIndex = view.findViewById(R.id.bulletin_count_index);
            m_noBulletinText = view.findViewById(R.id.no_bulletin_text);
            m_warningImage = view.findViewById(R.id.warning_image);
            configureWebView();

            // A saved id takes priority; after it is read, the saved bundle's entry is overwritten
            // with -1.
            if (savedInstanceState != null) {
                m_bulletinToShow = savedInstanceState.getInt("sab.gt.act.order.orderId", NO_BULLETIN);
                savedInstanceState.putInt("sab.gt.act.order.orderId", NO_BULLETIN);
            }
            // The arguments are read only when no saved id was found and the handler has no
            // popups.
            if (m_bulletinToShow == NO_BULLETIN && m_bulletinsHandler.hasNoPopups()) {
                Bundle bundle = getArguments();
                m_bulletinToShow = bundle != null ?
                        bundle.getInt("sab.gt.act.order.orderId", NO_BULLETIN) : NO_BULLETIN;
            }
        }
        return view;
    }

    @Override
    public void onPauseGuarded() {
        super.onPauseGuarded();
        // Cancelling here keeps a bulletin that was shown for less than 500 ms from being
        // dismissed after the fragment leaves the screen.
        m_readHandler.removeMessages(READ_MSG);
        m_bulletinsHandler.setListener(null);
        m_onScreen = false;
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        m_onScreen = true;
        m_bulletinsHandler.setListener(this);
        // The fragment was registered as listener just above, so later handler updates also reach
        // updateFromBulletinHandler.
        if (m_bulletinToShow == NO_BULLETIN) {
            updateFromBulletinHandler(m_bulletinsHandler.getCurrentOrFirst(true));
        } else {
            updateFromBulletinHandler(m_bulletinsHandler.getBulletinById(m_bulletinToShow));
        }
    }

    @Override
    public void onSaveInstanceGuarded(Bundle outState) {
        Bulletin bulletin = m_bulletinsHandler.getCurrent();
        // With no current bulletin the key is left out, and a restore then reads -1.
        if (bulletin != null) outState.putInt("sab.gt.act.order.orderId", bulletin.getId());
    }

    @Override
    public void onScreen(boolean onScreen) {
        m_onScreen = onScreen;
        // The dialog can call this before the view exists, while the handler is still null, hence
        // the check.
        if (onScreen && m_bulletinsHandler != null) {
            markAsReadIfNeeded(m_bulletinsHandler.getCurrent());
        }
    }

    @Override
    public void updateFromBulletinHandler(Bulletin bulletin) {
        if (m_webView != null) {
            markAsReadIfNeeded(bulletin);
            if (bulletin != null) {
                // The style goes into the head, then RTL direction is applied, and the result
                // loads as UTF-8 HTML with no base URL.
                String modifiedHtml =
                        WebHtmlUtil.injectHeadContent(
                                bulletin.getText(), getCustomStyle(bulletin.getText()));
                m_webView.loadDataWithBaseURL(
                        null,
                        WebHtmlUtil.applyRtlDirection(modifiedHtml),
                        "text/html", "UTF-8", null);
            }
            int bulletinCount = m_bulletinsHandler.size();

            if (bulletinCount > 0) {
                // The counter is 1-based: a currentIndex of 0 with 3 bulletins formats 1 and 3
                // into BULLETIN_TITLE.
                m_bulletinCountIndex.setText(String
                        .format(AndroidResources.getString(R.string.BULLETIN_TITLE),
                                m_bulletinsHandler.currentIndex() + 1, bulletinCount));
                m_noBulletinText.setVisibility(View.GONE);
                m_warningImage.setVisibility(View.VISIBLE);
                m_webView.setVisibility(View.VISIBLE);
            } else {
                m_noBulletinText.setVisibility(View.VISIBLE);
                m_warningImage.setVisibility(View.GONE);
                m_webView.setVisibility(View.GONE);
            }

            // Next shows whenever more bulletins follow or a dismiss listener exists, reading Done
            // on the last one. Otherwise it is INVISIBLE, keeping its space, while bulletins
            // exist, and GONE when there are none.
            m_nextButton.setVisibility(
                    m_bulletinsHandler.hasNext() || m_listener != null ? View.VISIBLE :
                            bulletinCount > 0 ? View.INVISIBLE : View.GONE);
            m_nextButton.setText(AndroidResources.getString(m_bulletinsHandler.hasNext() ?
                    R.string.NEXT : R.string.DONE));

            m_prevButton.setVisibility(
                    m_bulletinsHandler.hasPrevious() ? View.VISIBLE :
                            bulletinCount > 0 ? View.INVISIBLE : View.GONE);

            // Runs last so that it records the handler's current bulletin after this render.
            saveLastSelectedBulletin();
        }
    }

    /**
     * Intercepts every link tap: the URL goes to BaseClient.loginWithUser, and returning true
     * stops the WebView from navigating itself.
     */
    public static class UrlLoadingWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            BaseClient.instance().loginWithUser(url);
            return true;
        }
    }
}
