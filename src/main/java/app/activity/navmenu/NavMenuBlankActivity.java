/*
 * Startup placeholder screen that, on fresh creation, works out which screen to open and starts
 * it. If the client asks for the portfolio on start, it opens the portfolio. Otherwise, if the
 * user is logged in or in demo, it reads the last active activity or fragment from user storage,
 * maps old activity classes onto RootContainerActivity fragments, adjusts the choice by homepage
 * and feature rules, and matches it against navigation menu descriptors to build the intent. If
 * neither holds, it logs out. While resumed, a handler shows a trouble-report area after one
 * second, and collapse state decides whether a restored instance redirects to a root intent.
 */
package app.activity.navmenu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.feedback.FeedbackPrompter;

import control.LogoffReason;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.activity.account.AccountActivity;
import app.activity.account.AccountFragment;
import app.activity.base.BaseActivity;
import app.activity.base.ActivityMarker;
import app.activity.base.Describable;
import app.activity.base.CollapseController;
import sab.gt.activity.calendar.CalendarActivity;
import sab.gt.activity.calendar.CalendarContainerFragment;
import sab.gt.activity.fenlemex.ScannersLibraryWebAppFragment;
import sab.gt.activity.fenlemex.ScannersWebAppActivity;
import app.activity.exercise.OptionExerciseListActivity;
import app.activity.exercise.OptionExerciseListFragment;
import sab.gt.activity.homepage.HomepageActivity;
import sab.gt.activity.homepage.HomepageFragment;
import sab.gt.activity.main.RootContainerActivity;
import sab.gt.activity.mta.MtaActivity;
import sab.gt.activity.mta.MtaFragment;
import app.activity.quotes.QuotesActivity;
import sab.gt.activity.scanners.ScannerActivity;
import sab.gt.activity.scanners.ScannersListActivity;
import sab.gt.activity.scanners.ScannersListFragment;
import sab.gt.activity.melneno.restapiwebapp.news2.NewsActivity;
import sab.gt.app.R;
import app.shared.fyi.BaseFyiListLogic;
import app.shared.log.Uploader;
import app.shared.persistent.UserPersistentStorage;
import app.shared.persistent.PersistentSettingsApi;
import app.shared.util.BaseUIUtil;
import shared.app.LogoutHelper;
import app.config.AppServices;
import app.config.ActivityRegistry;
import app.client.Client;
import app.impact.ImpactMenuItems;
import app.bulletin.LoginCallbacks;
import app.root.RootActivityHolder;
import app.compat.AndroidResources;
import text.CoreUtils;
import control.AllowedFeatures;
import control.Control;

import utils.MessageUtils;

public class NavMenuBlankActivity extends BaseActivity implements ActivityMarker, Describable, LoginCallbacks {

    /**
     * Delay in milliseconds between resume and showing the trouble-report area.
     */
    private static final int ONE_SEC = 1000;

    /**
     * Boxed so that null means "not sampled": allowedToCreate fills it when futureResult is true,
     * and allowedToShow reads it, then sets it back to null.
     */
    private Boolean m_collapsing;
    /**
     * Set when onCreateGuarded has just launched the destination; it stops the next allowedToShow
     * from redirecting, and that call clears it again.
     */
    private boolean m_firstOpen;


    private View m_troubleContainer;

    /**
     * Created in onCreateGuarded; the null checks elsewhere cover calls made before that.
     */
    private Handler m_handler;

    /**
     * Passed as the third argument to Uploader.reportCrash in onLogUpload; when it runs, it shows
     * the send-log dialog over this activity.
     */
    private final Runnable UPLOAD_FAILED_TASK = new Runnable() {
        @Override
        public void run() {
            BaseUIUtil.buildSendLogDialog(NavMenuBlankActivity.this).show();
        }
    };



    /**
     * Posted ONE_SEC after each resume; hideTroubleArea removes it on pause or before the next
     * posting, so the area appears only if the screen stays resumed that long.
     */
    private Runnable m_showTrouble = new Runnable() {
        @Override
        public void run() {
            m_troubleContainer.setVisibility(View.VISIBLE);
            MessageUtils.logError("Trouble Aarea shown on NAV Blank !");
        }
    };



	private static Class<? extends Fragment> allowedNewsFragment() {
		return AppServices.activityRegistry().newsFragment();
	}



	/**
	 * Maps an activity class saved by older code to the fragment now hosted in
	 * RootContainerActivity, for example QuotesActivity to the registry's quotes fragment or
	 * MtaActivity to MtaFragment. It returns null when no mapping exists, and the caller then
	 * keeps the activity as it is.
	 */
	private static Class<? extends Fragment> migrateActivityToFragmentClassIfNeeded(final Class<? extends Activity> appSaveClass) {
		final ActivityRegistry ar = AppServices.activityRegistry();

		Class<? extends Fragment> fragmentClass = null;

		if (appSaveClass.equals(HomepageActivity.class)) {
			fragmentClass = ar.homepageFragment();
        } else if (appSaveClass.equals(AccountActivity.class)) {
            fragmentClass = AccountFragment.class;
        } else if (appSaveClass.equals(QuotesActivity.class)) {
            fragmentClass = ar.quotesFragment();
        } else if (appSaveClass.equals(ar.migratedActivity())) {
            fragmentClass = ar.migratedFragment();
        } else if (appSaveClass.equals(OptionExerciseListActivity.class)) {
            fragmentClass = OptionExerciseListFragment.class;
        } else if (appSaveClass.equals(ScannersListActivity.class)) {
            fragmentClass = ScannersListFragment.class;
        } else if (appSaveClass.equals(ScannersWebAppActivity.class)) {
            fragmentClass = ScannersLibraryWebAppFragment.class;
        } else if (appSaveClass.equals(MtaActivity.class)) {
			fragmentClass = MtaFragment.class;
		} else if (appSaveClass.equals(CalendarActivity.class)) {
            fragmentClass = CalendarContainerFragment.class;
		} else if (NewsActivity.class.equals(appSaveClass)) {
			fragmentClass = allowedNewsFragment();
		}

		return fragmentClass;

	}



	public static void openDestinationActivity(AppCompatActivity menuActivity) {
		Client client = Client.getInstance();

		// The portfolio shortcut ignores all stored state and the FYI setting.
		if (client.openPortfolioOnStart()) {
			openPortfolio(menuActivity);
		} else if (client.isLoggedInOrDemo()) {
			PersistentSettingsApi settings = UserPersistentStorage.getInstance();
            Class<? extends Activity> lastActiveActivity = null;
            Class<? extends Fragment> lastActiveFragment = null;
            boolean isShownHomepage = false;
			String lastExtra = null;
			Intent lastIntent = null;
			// With no settings, the activity and fragment stay null and isShownHomepage stays
			// false, so the code below falls back to RootContainerActivity with the quotes
			// fragment, or the homepage if it is allowed.
			if (settings != null) {
				lastActiveActivity = settings.getLastActiveActivity();
				lastActiveFragment = settings.getLastActiveFragment();
				isShownHomepage = settings.isShownHomePage();
				lastExtra = settings.getLastActiveFragmentExtra();
			}

            boolean isHomepageAllowed = HomepageFragment.isHomePageAllowed();

			// The FYI list intent is chosen first; it survives only if none of the homepage rules
			// below clear it.
			if (Control.getInstance().features().openFyiListOnStart()) {
				lastIntent = BaseFyiListLogic.createFyiIntent(menuActivity);
			}

			// A migratable saved activity becomes RootContainerActivity plus its fragment, for
			// example a stored CalendarActivity turns into RootContainerActivity with
			// CalendarContainerFragment.
			if (lastActiveActivity != null && !lastActiveActivity.equals(RootContainerActivity.class)) {
				Class<? extends Fragment> fragmentClass = migrateActivityToFragmentClassIfNeeded(lastActiveActivity);
				if (fragmentClass != null) {
					lastActiveFragment = fragmentClass;
					lastActiveActivity = RootContainerActivity.class;
				}
			}

			if (lastActiveActivity == null) {
				lastActiveActivity = RootContainerActivity.class;
			}

			// Fragment rules run in this order: default to quotes, force the homepage once while
			// it has not been shown, then apply at most one of the else-if replacements.
			if (lastActiveActivity.equals(RootContainerActivity.class)) {
				if (lastActiveFragment == null) {
					lastActiveFragment = AppServices.activityRegistry().quotesFragment();
				}

				// Showing the homepage takes priority over the FYI list, so the FYI intent is
				// dropped.
				if (isHomepageAllowed && !isShownHomepage) {
					lastActiveFragment = AppServices.activityRegistry().homepageFragment();
					lastIntent = null;
				}

				// A saved homepage that is no longer allowed falls back to the portfolio fragment,
				// and any FYI intent is dropped too.
				if (!isHomepageAllowed && CoreUtils.stringsEqual(lastActiveFragment.getName(), HomepageFragment.class.getName())) {
					lastActiveFragment = AppServices.activityRegistry().portfolioFragment();
					MessageUtils.logInfo("Homepage is not allowed. " + lastActiveFragment + " will be used instead");
					lastIntent = null;
				} else if (Control.getInstance().features().isOptionExerciseDisabled() && CoreUtils.stringsEqual(OptionExerciseListFragment.class.getName(), lastActiveFragment.getName())) {
					lastActiveFragment = AppServices.activityRegistry().quotesFragment();
					MessageUtils.logInfo("Option Exercise is not allowed. " + lastActiveFragment + " will be used instead");
				} else if (AppServices.activityRegistry().newsFragment().equals(lastActiveFragment)) {
				    lastActiveFragment = allowedNewsFragment();
                }
			}

			// Still null unless the FYI intent survived, so the menu lookup is skipped when
			// opening the FYI list.
			if (lastIntent == null)
				lastIntent = getLastActiveActivityIntent(menuActivity, lastActiveActivity, lastActiveFragment, lastExtra);


			// Every destination intent, including the FYI one, carries the open_in_root flag.
			lastIntent.putExtra("open_in_root", true);

			menuActivity.startActivity(lastIntent);
		} else {
			MessageUtils.logWarning("Nav blank can not define initial activity. Login cancelled already! Logging out...");
			LogoutHelper.logout(LogoffReason.REGULAR);
		}

        // Runs after every branch, including the logout branch, but only in internal builds.
        if (AllowedFeatures.isInternalBuild()) {
			FeedbackPrompter.countLogin();
		}
	}



	/**
	 * Collects candidate intents from the navigation menu descriptors and uses one only when
	 * exactly one matches; otherwise it falls back to scanners, the portfolio, or the quotes
	 * fragment.
	 */
	private static Intent getLastActiveActivityIntent(AppCompatActivity menuActivity, Class<? extends Activity> lastActiveActivity, Class<? extends Fragment> fragmentClass, String extraData) {
		String lastActiveActivityName = lastActiveActivity.getName();
		String lastActiveFragmentName = null;
		// A fragment name is matched only when the destination is RootContainerActivity; for any
		// other activity, descriptors can match only by intent component.
		if (lastActiveActivityName.equals(RootContainerActivity.class.getName()) && fragmentClass != null) {
			lastActiveFragmentName = fragmentClass.getName();
		}


        Map<String , NavMenuItemDescriptor> menuItems;
        // Internal builds read their descriptors from ImpactMenuItems, other builds from
        // NavMenuMapProvider.
        if (AllowedFeatures.isInternalBuild()) {
            menuItems = ImpactMenuItems.INSTANCE.getMenuItems(menuActivity, false);
        } else {
            menuItems = NavMenuMapProvider.INSTANCE.getMenuItems(menuActivity, false);
        }

        List<Intent> items = new ArrayList<>();

        for (String key : menuItems.keySet()) {
            NavMenuItemDescriptor d = menuItems.get(key);
            Intent intent = d.getIntent();
            Class<?> fClass = d.getTargetClass();
            // A descriptor matches when its intent targets the saved activity class, or, failing
            // that, when its target class has the saved fragment name.
            if (intent != null && intent.getComponent() != null && CoreUtils.stringsEqual(intent.getComponent().getClassName(), lastActiveActivityName)) {
                items.add(intent);
            } else if (fClass != null && fClass.getName().equals(lastActiveFragmentName)) {
                // A fragment match is rebuilt as an intent for lastActiveActivity that keeps the
                // descriptor's extras and adds the fragment class under the root-fragment key.
                Intent rootIntent = new Intent(menuActivity, lastActiveActivity);
                if (intent != null && intent.getExtras() != null) {
                    rootIntent.putExtras(intent.getExtras());
                }
                rootIntent.putExtra("sab.gt.root.fragment", fClass);
				// When an extra was saved, a fragment match counts only if the descriptor's extra
				// data equals it; with no saved extra, every fragment match counts.
				if (extraData != null) {
					if (CoreUtils.stringsEqual(extraData, d.getExtraData()))
						items.add(rootIntent);
					} else {
						items.add(rootIntent);
					}
            }
        }


        Intent lastIntent;
        // Only a single candidate is trusted: for example, two descriptors targeting the same
        // fragment with no saved extra give two items and fall through to the fallbacks below, as
        // do zero items.
        if (items.size() == 1) {
            lastIntent = items.get(0);
        } else {
            Class<? extends Activity> finalDest;
            // A saved ScannerActivity reopens the web app or the native scanner, depending on the
            // useScannersWebApp feature.
            if (CoreUtils.stringsEqual(lastActiveActivityName, ScannerActivity.class.getName())) {
                if (Control.getInstance().features().useScannersWebApp()) {
                    finalDest = ScannersWebAppActivity.class;
                } else {
                    finalDest = ScannerActivity.class;
                }
                lastIntent = new Intent(menuActivity, finalDest);
            } else if (CoreUtils.stringsEqual(lastActiveActivityName, RootContainerActivity.class.getName()) && CoreUtils.objectsEqual(fragmentClass, AppServices.activityRegistry().portfolioFragment())) {
                lastIntent = new Intent(menuActivity, lastActiveActivity);
                lastIntent.putExtra("sab.gt.root.fragment", AppServices.activityRegistry().portfolioFragment());
            } else {
                // Any other unmatched case opens lastActiveActivity with the quotes fragment in
                // the root-fragment extra.
                MessageUtils.logWarning("Problem with location of last active activity! Returning quotes. Found items: " + items);
                lastIntent = new Intent(menuActivity, lastActiveActivity);
                lastIntent.putExtra("sab.gt.root.fragment", AppServices.activityRegistry().quotesFragment());
            }
        }
		MessageUtils.logWithFlag("Last activity intent: " + lastIntent, true);

		return lastIntent;
	}



	/**
	 * Opens RootContainerActivity in root mode, showing the registry's portfolio fragment.
	 */
	private static void openPortfolio(Activity activity) {
        Intent startIntent = new Intent(activity, RootContainerActivity.class);

        Class<? extends Fragment> customClass = AppServices.activityRegistry().portfolioFragment();
        startIntent.putExtra("sab.gt.root.fragment", customClass);
        startIntent.putExtra("open_in_root", true);

        activity.startActivity(startIntent);
    }



    public static View getTroubleContainer(NavMenuBlankActivity activity) {
        return activity.m_troubleContainer;
    }



    /**
     * Cancels a pending show before hiding; both checks cover calls made before onCreateGuarded
     * has set the fields.
     */
    private void hideTroubleArea() {
        if (m_handler != null) {
            m_handler.removeCallbacks(m_showTrouble);
        }
        if (m_troubleContainer != null) {
            m_troubleContainer.setVisibility(View.GONE);
        }
    }



    @Override
    public RootActivityHolder description() {
        return new RootActivityHolder(NavMenuBlankActivity.class);
    }



    @Override
    public boolean isFeatureBottomNavMenu() {
        return false;
    }



	@Override public boolean supportsTheming() { return true; }


    @Override
    public boolean allowShowNavMenu() {
        return false;
    }



    @Override
    public boolean allowSmsToLorvaViaAds() {
        return false;
    }



    @Override
    public boolean showFeedbackButton() {
        return false;
    }



    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        setContentView(R.layout.nav_menu_blank_activity);
        m_handler = new Handler();
        m_troubleContainer = findViewById(R.id.trouble_report_container);
        Button openNav = (Button) findViewById(R.id.open_navigation);
        openNav.setText(BaseUIUtil.htmlToSpanned(AndroidResources.getString(R.string.OPEN_NAVIGATION_UDERLINED)));
        Button reportTrouble = (Button) findViewById(R.id.report_problems);
        reportTrouble.setText(BaseUIUtil.htmlToSpanned(AndroidResources.getString(R.string.REPORT_PROBLEM_UDERLINED)));

        // Only a fresh creation launches the destination; a restored instance leaves m_firstOpen
        // false, so allowedToShow may redirect it.
        if (savedInstanceState == null) {
            NavMenuBlankActivity.openDestinationActivity(this);
            m_firstOpen = true;
        }
    }



    /**
     * Samples the pending-collapse state only when futureResult is true, leaving m_collapsing null
     * otherwise so allowedToShow checks the controller live.
     */
    @Override
    public boolean allowedToCreate(boolean futureResult) {
        if (futureResult) {
            m_collapsing = CollapseController.getInstance().isCollapsePending();
        }

        return super.allowedToShow();
    }



    @Override
    public boolean allowedToShow() {
        // Redirects when no collapse is pending (the sampled value, or a live check if none was
        // sampled) and this is not the show right after the destination was launched. For example,
        // a restored instance with m_collapsing false and m_firstOpen false starts the root
        // intent.
        if (((m_collapsing != null && !m_collapsing) || (m_collapsing == null && !CollapseController.getInstance().isCollapsePending())) && !m_firstOpen) {
            Intent intent = CollapseController.createRootIntent(this);
            intent.putExtra("open_in_root", true);
            startActivity(intent);
            MessageUtils.logError("restoring NavMenuBlankActivity when not collapsing - open QuotesActivity");
        }

        // Both flags reset so each later show decides afresh.
        m_collapsing = null;
        m_firstOpen = false;

        return super.allowedToShow();
    }



    /**
     * Hides first, which also removes an earlier posting, so at most one show is pending per
     * resume.
     */
    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        hideTroubleArea();
        if (m_handler != null) {
            m_handler.postDelayed(m_showTrouble, ONE_SEC);
        }
    }



    /**
     * Takes a View so it can act as a click handler; it reports logs with a null second argument
     * and the upload-failed task.
     */
    public void onLogUpload(View v) {
        Uploader.reportCrash(this, null, UPLOAD_FAILED_TASK);
    }



    /**
     * Hides the area and cancels the delayed show, so it never appears while paused.
     */
    @Override
    public void onPause() {
        super.onPause();

        hideTroubleArea();
    }



    @Override
    public boolean isHandleStartupMode() {
        return false;
    }
}
