/*
 * A ViewPager2 adapter whose pages follow the order of the tabs list: each position maps to one
 * PagerTab, which creates the fragment and builds the title. Only the FYI mode yields a fragment,
 * taken from the host's FYI fragment. Titles append a live count from the matching counter or
 * handler to a label resolved once when the class loads.
 */
package app.shared.fyi;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;
import java.util.List;

import app.compat.AndroidResources;
import app.config.AppServices;
import app.push2.TwsPushMessageHandler;
import res.StringIds2;
import sab.gt.shared.bulletin.BulletinsMessageHandler;
import app.activity.base.ActivityHost;
import shared.app.HostCallbacks;
import app.strings.UiStrings;
import utils.MessageUtils;

/**
 * Adapter class to show the notification tabs in a ViewPager.
 */

public abstract class NotificationPagerAdapter extends FragmentStateAdapter {

    // translatable titles
    public static final String FYI_TITLE = AndroidResources.getString(StringIds2.fyi_title);

    /**
     * Both labels are resolved once, at class load, so they do not follow later changes to the
     * resources.
     */
    public static final String BULLETIN_TITLE = AndroidResources.getString(StringIds2.bulletins_title);

    public final HostCallbacks settings;
    /**
     * The adapter adds no tabs itself; positions, item count and titles all come from this list's
     * contents and order.
     */
    public final List<PagerTab> tabs = new ArrayList<>();
    /**
     * Access to the Fyi fragment.
     */
    public final FyiFragmentProvider host;

    public NotificationPagerAdapter(FyiFragmentProvider host, Fragment frag) {
        super(frag);
        this.host = host;
        this.settings = AppServices.getInstance().getHostCallbacks();
    }

    /**
     * Find index of Tab that has the specified mode.
     *
     * @param mode to look for
     * @return location in the tab list or -1 if the mode was not found.
     */
    public int indexOfMode(NotificationMode mode) {
        // Linear scan that compares modes by identity and returns the first match.
        for (int i = 0; i < tabs.size(); i++) {
            if (tabs.get(i).mode == mode) {
                return i;
            }
        }
        return -1;
    }

    public NotificationMode getModeAt(int position) {
        // Out-of-range positions yield null here, unlike createFragment and getPageTitle, which
        // index the list directly and throw.
        if (position >= 0 && position < tabs.size()) {
            return tabs.get(position).mode;
        } else {
            return null;
        }
    }

    @Override
    public Fragment createFragment(int position) {
        // May return null when the tab cannot build a fragment.
        return tabs.get(position).createFragment();
    }

    @Override
    public int getItemCount() {
        return tabs.size();
    }

    public CharSequence getPageTitle(int position) {
        return tabs.get(position).getTitle();
    }

    public class PagerTab {
        public final NotificationMode mode;

        public PagerTab(NotificationMode mode) {
            this.mode = mode;
        }

        public Fragment createFragment() {
            // FYI returns null when the host has no FYI fragment; every other mode, BULLETIN and
            // TWS_PUSH included, is logged as unknown and returns null.
            if (mode == NotificationMode.FYI) {
                ActivityHost fyiHost = host.fyiFragment();
                if (fyiHost != null) {
                    return fyiHost.getFragment();
                }
            } else {
                // The log shows the mode's string form.
                MessageUtils.logError(String.format("NotificationPagerAdapter: unknown Tab '%s'.", mode));
            }

            return null;
        }

        public String getTitle() {
            String title = null;
            if (mode == NotificationMode.FYI) {
                // Example: with 3 unread, the title is a space, the FYI label and then (3),
                // keeping the leading space in the format.
                title = String.format(" %s (%s)", FYI_TITLE, FyiUnreadCounterMgr.INSTANCE.getCountWithZero());
            } else if (mode == NotificationMode.BULLETIN) {
                // The client's bulletin handler counts the unread bulletins (popup or not).
                final BulletinsMessageHandler bulletins = AppServices.instance().client().handlers().bulletinsHandler();
                final int count = bulletins != null ? bulletins.countPopupBulletins() : 0;
                title = String.format(" %s (%s)", BULLETIN_TITLE, count);
            } else if (mode == NotificationMode.TWS_PUSH){
                // The label comes from UiStrings for the given template, and the count from the
                // push handler's unread total.
                title = String.format(" %s (%s)", UiStrings.getTemplate("${companyName}"), TwsPushMessageHandler.getInstance().countUnread());
            }
            // Modes other than the three handled give a null title.
            return title;
        }
    }
}
