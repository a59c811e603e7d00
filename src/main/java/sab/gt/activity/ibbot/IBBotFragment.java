/*
 * Shows the IBot web app in a fragment and feeds its launch arguments into the bot subscription.
 * It adds an FAQ menu action that resolves a help link asynchronously and opens it in the browser.
 * It also times how long the web app takes to set up, from fragment creation to the handshake. If
 * that setup is slow, a process-wide low-performance flag is set and timing is skipped for later
 * instances. The navigation-root decision is shared with the activity through a static bundle
 * check, so the activity and fragment agree.
 */
package sab.gt.activity.ibbot;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import api.LinkItem;
import api.LinkType;
import api.LinksListener;

import bot.command.BotSubscription;

import control.Control;
import control.LinksCacheManager;

import app.compat.AndroidResources;

import text.CoreUtils;
import text.Timer2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

import app.activity.base.ViewState;
import app.activity.webdriver.WebDrivenFragment;
import sab.gt.activity.melneno.restapiwebapp.WebAppProcessor;
import sab.gt.app.R;
import app.shared.activity.base.BaseSubscription;
import sab.gt.shared.activity.configmenu.PageConfigContext;
import app.shared.activity.orders.OrderDataParcelable;
import app.shared.ui.TwsToolbar;
import app.shared.util.BaseUIUtil;
import app.shared.web.WebChromeClientWithExtraInjections;

import utils.PrivacyModeSnackbar;

import webdriver.WebAppType;

public class IBBotFragment extends WebDrivenFragment<BotSubscription> {
    /**
     * Fallback help address, used when the link lookup fails or returns no usable link.
     */
    private static final String HELP_URL = "https://www.broker.example/ibot";
    /**
     * Static, so one slow setup marks every later instance in the process as low-performance, and
     * none of them starts the timer again.
     */
    private static boolean s_lowPerformance = false;
    /**
     * Per-instance timer, started in onCreateGuarded and stopped in sendHandshakeIfNeeded; that
     * pair spans the web app's setup.
     */
    private final Timer2 s_statDataNano = new Timer2();

    /**
     * Static bridge that lets the anonymous LinksListener reach the private openURL of the
     * enclosing fragment.
     */
    public static void openUrlForFragment(IBBotFragment theFragment, Activity activity, String link) {
        theFragment.openURL(activity, link);
    }

    /**
     * Returns false (not a root) when the bundle has a non-blank "bot_origin" or "fyi_bot_start"
     * is true. For example, origin "x" gives false, while a null bundle or an empty origin with no
     * start flag gives true.
     */
    public static boolean isNavigationRootFromBundle(Bundle bundle) {
        if (bundle != null && (CoreUtils.isNotBlank(bundle.getString("bot_origin")) || bundle.getBoolean("fyi_bot_start", false))) {
            return false;
        }
        return true;
    }

    public static boolean lowPerformance() {
        return s_lowPerformance;
    }

    @Override
    public BotSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... args) {
        final BotSubscription subscription = new BotSubscription(key);

        final Bundle bundle = getArguments();
        if (bundle != null) {
            final OrderDataParcelable orderData = bundle.containsKey("sab.gt.bot.order.data") ? bundle.getParcelable("sab.gt.bot.order.data") : null;
            subscription.setOrderData(orderData);
            subscription.setOriginId(bundle.getString("bot_origin"));
            subscription.setConId(bundle.getString("bot_conidex"));
            subscription.setIntent(bundle.getString("sab.gt.bot.intent.id"), bundle.getBundle("sab.gt.bot.intent.parameters"));
        }
        return subscription;
    }

    /**
     * Asks the links cache for the IBot help link and opens it once the links arrive. A missing
     * item, an empty URL or a failed request all fall back to HELP_URL, so the user always gets a
     * page.
     */
    private void openIBotHelpURL(Activity activity) {
        final LinkType linkType = LinkType.ibotHelpLink;
        LinksCacheManager.getInstance().requestLinks(linkType, new LinksListener() {
            @Override
            public void onLinksLoaded(Map map) {
                final LinkItem linkItem = LinksCacheManager.findLinkForDescriptorType(linkType, map);
                final String link;
                if (linkItem != null) {
                    link = linkItem.getResolvedUrl();
                } else {
                    link = null;
                }
                if (!CoreUtils.isEmpty(link)) {
                    openUrlForFragment(IBBotFragment.this, activity, link);
                } else {
                    logger().err("No IBot help link in ibot_help_link response.");
                    openUrlForFragment(IBBotFragment.this, activity, HELP_URL);
                }
            }

            @Override
            public void onFailure(String errMsg) {
                logger().err("Failed to get " + linkType);
                openUrlForFragment(IBBotFragment.this, activity, HELP_URL);
            }
        });
    }

    /**
     * Launches the browser inside runOnUiThread, so the Toast and the launch happen on the UI
     * thread whatever thread calls in. A null activity drops the request silently.
     */
    private void openURL(Activity activity, String link) {
        if (activity != null) {
            activity.runOnUiThread(() -> {
                if (!BaseUIUtil.openUrl(activity, link)) {
                    Toast.makeText(activity, R.string.UNABLE_TO_OPEN_BROWSER, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public ViewState backPressActionForLoadedWebApp() {
        return ViewState.VISIBLE;
    }

    @Override
    public boolean closeOnNavMenuClick() {
        return true;
    }

    @Override
    public List<PageConfigContext> configItemsList() {
        final List<PageConfigContext> contexts = new ArrayList<>();
        if (!Control.isMobileBuild()) {
            final Runnable runnable = () -> {
                // The activity is read when the action runs, not when the menu is built, so a
                // detached fragment does nothing.
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    openIBotHelpURL(activity);
                    dismissPageConfigurationDialog();
                }
            };
            contexts.add(new PageConfigContext(R.string.FAQ, PageConfigContext.PageConfigType.ACTION, runnable, null, "FAQ", Integer.valueOf(R.drawable.ic_help)));
        }
        return contexts;
    }

    @Override
    public WebAppProcessor createWebDrivenWebAppProcessor() {
        // Anonymous processor that only supplies a processor name and a Chrome client with extra
        // injections.
        return new WebAppProcessor(this) {
            @Override
            public String getProcessorName() {
                return "IBBotFragment.Gen2BaseWebAppProcessor";
            }

            @Override
            public WebChromeClient createChromeClient() {
                return new WebChromeClientWithExtraInjections(this, getLogger());
            }
        };
    }

    @Override
    public String getTitle() {
        return AndroidResources.getString(R.string.IBOT);
    }

    @Override
    public boolean isNavigationRoot() {
        return isNavigationRootFromBundle(getArguments());
    }

    @Override
    public String loggerName() {
        return "IBBotFragment";
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) throws JSONException {
        // Timing starts only while the process has not yet been flagged as slow.
        if (!s_lowPerformance) {
            s_statDataNano.setEnabled(true);
            s_statDataNano.start();
        }
        super.onCreateGuarded(savedInstanceState);
        // Keeps this fragment instance alive across configuration changes, so the timer and
        // subscription are not recreated.
        setRetainInstance(true);
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) {
        // A root screen uses the toolbar's root navigation type and others use a back arrow; with
        // null arguments the back arrow is always chosen.
        if (twsToolbarAccessor() != null) {
            twsToolbarAccessor().setNavigationType(
                    (getArguments() != null && isNavigationRoot())
                            ? TwsToolbar.rootNavigationType() : TwsToolbar.NavDefaultDrawable.BACK);
        }
        new PrivacyModeSnackbar().showForFragment(this, contentView());
    }

    @Override
    public void sendHandshakeIfNeeded() {
        if (!s_lowPerformance) {
            // Elapsed nanos compared with 2 seconds (2,000,000,000 ns): 2.5 s = 2,500,000,000 ns
            // exceeds it, sets the static flag and logs the timer summary.
            long nanos = s_statDataNano.stop();
            if (nanos > TimeUnit.SECONDS.toNanos(2L)) {
                s_lowPerformance = true;
                logger().warning("Setup of IBot webapp took: " + s_statDataNano.summary());
            }
        }
        // Disabled in every case after the first handshake, so later handshakes in this instance
        // are not timed.
        s_statDataNano.setEnabled(false);

        super.sendHandshakeIfNeeded();
    }

    @Override
    public WebAppType webappType() {
        return WebAppType.IServer;
    }
}
