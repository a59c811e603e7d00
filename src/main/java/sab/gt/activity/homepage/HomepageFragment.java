/*
 * Shows the homepage as a web-driven page with an account chooser, and sends the user to the
 * portfolio page when the homepage feature is not allowed. While resumed, it listens for
 * login-state changes and web-app descriptor loads, and either one can trigger that redirect. The
 * subscription's configure menu drives the screen's state. While the menu is open, back and
 * nav-menu taps close it, the title and title view change, navigation shows a close icon and the
 * account chooser is hidden. The config items list offers a customize-home action, privacy-mode
 * entries and a trailing separator.
 */
package sab.gt.activity.homepage;

import app.config.AppServices;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.client.Client;

import control.AllowedFeatures;
import control.Control;
import control.LoginStateListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

import app.activity.base.BaseActivity;
import app.activity.base.IAccountChooserProvider;
import app.activity.base.ToolbarHost;
import app.activity.base.ViewState;
import sab.gt.activity.crypto.IHomePageNavigationActivity;
import app.activity.webdriver.WebDrivenFragment;
import app.activity.webdriver.WebDrivenSubscription;
import app.activity.webdriver.WebappConfigureMenuState;
import app.activity.webdriver.ConfigureMenuController;
import sab.gt.activity.melneno.restapiwebapp.WebAppProcessor;
import sab.gt.app.R;
import app.shared.activity.base.BaseSubscription;
import sab.gt.shared.activity.configmenu.PageConfigContext;
import app.shared.persistent.UserPersistentStorage;
import app.shared.persistent.PersistentSettingsApi;
import app.shared.ui.TwsToolbar;
import app.shared.ui.component.AccountChoicerView;
import app.shared.ui.component.AccountChoicerHolder;
import app.shared.util.BaseUIUtil;
import app.shared.util.RequestCodes;
import app.shared.recurringinvestment.RecurringInvestmentManager;

import app.navigation.Navigator;
import app.compat.AndroidResources;
import text.CoreUtils;

import utils.FinancialAccessChecks;

import webdriver.WebAppType;
import webdriver.RestWebAppDescriptor;

import app.root.UiHelper;

public class HomepageFragment<SubsT extends WebDrivenSubscription> extends WebDrivenFragment<SubsT> implements IAccountChooserProvider
{
	/**
	 * Option key put into the creation map for WebAppProcessor, always with the value true.
	 */
	private static String SUPPORTS_SHORTCUTS_OPTION = "supportsHomeShortcutsConfig";
    private AccountChoicerHolder m_accountChooserAdapter;
    private ViewGroup m_accountChooserContainer;
	/**
	 * Registered only from onResumeGuarded to onPauseGuarded; it redirects only when login is
	 * authorized and the homepage is not allowed.
	 */
	private final LoginStateListener m_featureListener = (featureItem, authorized) -> 
	{
		if (authorized && !isHomePageAllowed())
		{
			finishAndOpenPortfolio(); 
		}
	};
	/**
	 * The portfolio intent carries only "open_in_root". A Navigator host switches pages in place
	 * using those extras; any other activity is finished first and then the portfolio is started.
	 */
	private void finishAndOpenPortfolio() 
	{
        Activity a = getActivityIfSafe();
        // A null from getActivityIfSafe makes the redirect a no-op.
        if (a != null) 
        {
            Class<?> portfolio = AppServices.getInstance().portfolioActivityClass();
            Intent portfolioIntent = new Intent(a, portfolio);
            portfolioIntent.putExtra("open_in_root", true);
            
            if (a instanceof Navigator) 
            {
            	((Navigator) a).switchPage(AppServices.getInstance().portfolioPage(), portfolioIntent.getExtras());
            }
            else 
            {
                a.finish(); 
                startActivity(portfolioIntent);
            }
        }
    }
	/**
	 * Runs on each web-app descriptor load while resumed; it does the same check as the feature
	 * listener but without the authorization condition.
	 */
	private final Runnable m_webAppDescriptorListener = () ->
	{
		if (!isHomePageAllowed())
		{
			finishAndOpenPortfolio(); 
		}
	};
    public static boolean isHomePageAllowed()
    {
        return Client.getInstance().supportsFeature();
    }
	/** The loaded page takes the back key (an open config menu is closed first, see onBackPressed). */
	@Override
	public ViewState backPressActionForLoadedWebApp() {
		return ViewState.SEND_ACTION_TO_WEB_APP;
	}
	@Override
	public List<PageConfigContext> configItemsList() {
		// Entries are added in this order: customize action, privacy-mode items (non-internal
		// builds only), separator.
		List<PageConfigContext> pageConfigList = new ArrayList<>(); 
		boolean isTws = AllowedFeatures.isInternalBuild();
        boolean isHomePageConfigEnabled = Control.getInstance().getCacheManager().isHomepageConfigEnabled()
                ;
        boolean isSessionReady = FinancialAccessChecks.isSessionReady(); 
        boolean allowFeedback = allowFeedback();
         
        if (isHomePageConfigEnabled)
        {
        	SubsT subscription = subscription();
        	// The customize action is offered only while the menu is closed. It opens HOME_GENERAL
        	// only when a web view exists and the page has loaded, and it dismisses the dialog
        	// either way.
        	if (!subscription.configureMenu().isOpen())
			{
				pageConfigList.add(new PageConfigContext(R.string.CUSTOMIZE_HOME, PageConfigContext.PageConfigType.ACTION,
						() -> 
            		  {
					          if (webView() != null && pageLoaded())
					          {
					          	  subscription.configureMenu()
					          			.open(WebappConfigureMenuState.HOME_GENERAL);
							  } 
					          dismissPageConfigurationDialog();
            		  }, null, "HomepageSettings", R.drawable.ic_settings));
        	}
        }
        if (!isTws)
        {
           	UiHelper.addPrivacyModeConfig((BaseActivity) getActivity(), pageConfigList);
        }
        // For example, an internal build with home config disabled gets no separator, even when
        // the session is ready.
        if ((isSessionReady || allowFeedback) && (isHomePageConfigEnabled || !isTws))
        {
            pageConfigList.add(new PageConfigContext(PageConfigContext.PageConfigType.SEPARATOR));
        }
		return pageConfigList;
	}
	@Override
	public WebAppProcessor createWebDrivenWebAppProcessor() {
		Map<String, Object> creationMap = new HashMap<>();
		creationMap.put(SUPPORTS_SHORTCUTS_OPTION, true);
        return WebAppProcessor.newInstance(this, creationMap, null);
	}
	@Override
	public String getTitle()
	{
		// Mobile builds always show the HOMEPAGE string. Other builds take the title from the
		// configure-menu state.
		if (Control.isMobileBuild())
        {
        	return AndroidResources.getString(R.string.HOMEPAGE);
        }
		
		// The cast holds because createSubscription always builds a HomepageSubscription.
		HomepageSubscription subscription = (HomepageSubscription) subscription();
		if (subscription.configureMenu().getState() == WebappConfigureMenuState.HOME_GENERAL)
    	{
			return AndroidResources.getString(R.string.CUSTOMIZE_HOME);
    	}
		else if (subscription.configureMenu().getState() == WebappConfigureMenuState.HOME_SHORTCUTS)
    	{
    		String section = subscription.getCurrentSection();
    		// Returns the section only when CoreUtils.isNotBlank is true for it; every other case
    		// falls through to an empty title.
    		if (CoreUtils.isNotBlank(section))
    		{
    			return section;
    		}
    	}
        return "";
	}
	
	@Override
	public String loggerName() {
		return "HomepageFragment";
	}
	@Override
	public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) 
	{
		// Refresh and reload request codes both send the same refresh action to the page before
		// the base handling runs.
		if (RequestCodes.REFRESH_REQUEST == requestCode || RequestCodes.RELOAD_REQUEST == requestCode)
		{
			sendToWebApp("{\"action\":\"refresh\"}");
		}
		super.onActivityResultGuarded(requestCode, resultCode, data);
	}
	
	@Override
	public boolean onBackPressed() {
		// A back press while the menu is open only closes the menu and is reported as consumed.
		if (subscription().configureMenu().isOpen())
		{
			subscription().configureMenu().close();
			return true;
		}
		return super.onBackPressed();
	}
	/** The page's config actions (code -> text) as toolbar buttons; a tap sends the code to the page. */
	public void showConfigActions(Map<String, String> actions) {
		ToolbarHost toolbar = twsToolbarAccessor();
		if (toolbar == null) {
			return;
		}
		// Existing tool views are cleared, so each call replaces the buttons shown before.
		toolbar.clearToolbarToolViews();
		for (Map.Entry<String, String> action : actions.entrySet()) {
			List views = toolbar.addToolbarCustomToolView(R.layout.web_driven_header_action, ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.MATCH_PARENT, 0, 0, android.view.Gravity.END, action.getKey());
			// Each returned view is cast to a TextView labelled with the map value; a tap sends
			// the map key through the subscription. A null result adds nothing for that action.
			if (views != null) {
				for (Object v : views) {
					((android.widget.TextView) v).setText(action.getValue());
					((View) v).setOnClickListener(clicked -> subscription().sendCommand(action.getKey()));
				}
			}
		}
	}

	@Override
	public void onConfigureMenu(ConfigureMenuController menuController) {
		// Config mode sets the CLOSE nav icon and hides the chooser; when the menu closes, the
		// root nav type returns and the chooser is shown again if its container allows it.
		boolean isConfigureMode = subscription().configureMenu().isOpen();
        ToolbarHost twsToolbarAccessor = twsToolbarAccessor();
        if (twsToolbarAccessor != null) {
            twsToolbarAccessor.setTitle(getTitle(), getTitleView());
        	twsToolbarAccessor.setNavigationType(isConfigureMode ? TwsToolbar.NavDefaultDrawable.CLOSE : TwsToolbar.rootNavigationType());
            twsToolbarAccessor.refreshToolbar();
        }
        showAccountChooserInGUI(!isConfigureMode);
		super.onConfigureMenu(menuController);
	}

	@Override
	public void onCreateGuarded(Bundle savedInstanceState) throws JSONException {
		super.onCreateGuarded(savedInstanceState);
		
		// Keeps this instance, and so its chooser fields, across configuration changes.
		setRetainInstance(true);
	}

	@Override
	public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = super.onCreateViewGuarded(inflater, container, savedInstanceState);
		// Runs after the base view is built; setupAccountChooser does nothing if the web view is
		// still null.
		setupAccountChooser(rootView);
        PersistentSettingsApi s = UserPersistentStorage.getInstance();
        // Records in user storage that the homepage was shown, when that storage exists.
        if (s != null)
        	s.setShownHomePage(true);
        return rootView;
	}
	@Override
	public Boolean onNavMenuClick(View v) {
		if (subscription().configureMenu().isOpen())
		{
			subscription().configureMenu().close();
			return true;
		}
		
		return super.onNavMenuClick(v);
	}
	public void onNewIntent() {
		((HomepageSubscription) subscription()).handleNewIntent();
	}
	
	@Override
	public void onPauseGuarded() {
		// Removes exactly the listeners added in onResumeGuarded, so no redirect fires while the
		// fragment is paused.
		Control.getInstance().getCacheManager().removeListener(m_featureListener);
		RestWebAppDescriptor.removeLoadListener(m_webAppDescriptorListener);
		super.onPauseGuarded();
		
		if (m_accountChooserAdapter != null)
			m_accountChooserAdapter.onPause();
	}
	@Override
	public void onResumeGuarded() {
		super.onResumeGuarded();
		
		resumeAccChooserAdapter();
		
		Control.getInstance().getCacheManager().addListener(m_featureListener);
		RestWebAppDescriptor.addLoadListener(m_webAppDescriptorListener);
		// requireContext throws if the fragment is not attached.
		RecurringInvestmentManager.getInstance().loadAccountsIfNeeded(requireContext());
	}
	/** The screen's dark / light mode changed (HomepageSubscription.onThemeChanged): the chooser is styled again. */
	public void onThemeChange() {
		// Rebuilds the chooser inside the current root view.
		setupAccountChooser(rootView());
	}

	@Override
	public boolean privacyModeSupport() {
		return true;
	}
	
	public void scrollToSection(IHomePageNavigationActivity.HomepageSection section)
	{
		HomepageSubscription subscription = (HomepageSubscription) subscription();
		logger().log("HomepageFragment.scrollToSection: " + section);
		subscription.scrollToSection(section);
	}
    public void setAccountChooser(View handoverView)
    {
    	// The container must exist in handoverView, or the cast result is null and the next call
    	// fails. Old views are removed before the new holder is added.
    	m_accountChooserContainer = (ViewGroup) handoverView.findViewById(R.id.account_selector_container);
    	m_accountChooserContainer.removeAllViews();
        m_accountChooserAdapter = AccountChoicerHolder.createDefaultHolder(getContext());
        m_accountChooserAdapter.addTo(m_accountChooserContainer);
    }
    @Override
    public void showAccountChooserInGUI(boolean visible) 
	{
		Activity activity = activity();
		if (activity != null)
			activity.runOnUiThread(() -> BaseUIUtil.setVisibleOrGone(m_accountChooserContainer, visible && accountChoicerContainerVisible()));
		else
			logger().err("HomepageFragment.showAccountChooserInGUI can't hide/show account chooser. Activity destroyed");
    }
	@Override
	public boolean subscribeOnActivityResume() {
		return false;
	}
	@Override
	public boolean webAppHasConfigPage() {
		return true;
	}
	@Override
	public WebAppType webappType() {
		return WebAppType.IServer_AccountSupport_SSO_JSI;
	}
	
	@Override
	public int getWebDrivenLayout() {
		return R.layout.web_driven_layout_with_acc_chooser;
	}
	@Override
	public int getTitleView() {
		HomepageSubscription subscription = (HomepageSubscription) subscription();
		// The home title layout is used only on non-mobile builds with the menu closed; otherwise
		// the base layout is used.
		if (!Control.isMobileBuild() &&
			!subscription.configureMenu().isOpen())
		{
			return R.layout.home_screen_title;
		}
		
		return super.getTitleView();
	}
	private void resumeAccChooserAdapter() {
		if (m_accountChooserAdapter != null)
			m_accountChooserAdapter.onResume();
	}
	private void setupAccountChooser(View handoverView)
    {
		// Skips setup when the container is hidden or there is no web view. The old holder is
		// paused and dropped before it is replaced, so only one holder is resumed.
		if (!accountChoicerContainerVisible() || webView() == null)
			return;
		
	    if (m_accountChooserAdapter != null) 
	    {	        m_accountChooserAdapter.onPause();
	        m_accountChooserAdapter = null;
	    }

		setAccountChooser(handoverView);
		resumeAccChooserAdapter();
	}

	@Override
	public SubsT createSubscription(BaseSubscription.SubscriptionKey killSwitchKey, Object... params) {
		// Unchecked cast; the casts to HomepageSubscription elsewhere depend on this being the
		// only subscription type made.
		return (SubsT) new HomepageSubscription(killSwitchKey);
	}

	@Override
	public AccountChoicerView getAccountChoicerView() {
		// Null until setupAccountChooser has run successfully.
		if (m_accountChooserAdapter != null)
		{
			return m_accountChooserAdapter.getChoicerView();
		}
		return null;
	}
}
