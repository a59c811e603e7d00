/*
 * Connects shared, platform-neutral code to the Android app by implementing AppFacade,
 * ServiceHost, LorvaViaHost and CookieHost in one object. Each call either forwards to a static
 * helper or singleton (MessageUtils, Control, SubscriptionManager, TwsApp, TwsPlatform,
 * DialogFactory, Client), or returns one of the fields that hold an anonymous implementation,
 * lambda or method reference. Many answers choose between two activity classes at call time with
 * AllowedFeatures.isInternalBuild(), and scanner screens with TwsScannerType.allowedType().
 * Several fields call back into the bridge (getActivityRegistry(), openPortfolioPage,
 * getSessionController), so they work only once construction has finished and activityClasses is
 * assigned. The current activity is not stored here; setActivity and the getters go through
 * DialogFactory.
 */
package app.client;

import AlvoVik.IPlatformAccessor;
import AlvoVik.KeyCallbackError;
import AlvoVik.PhoneType;

import app.config.ActivityNavigator;
import app.config.RecordNavigator;
import app.config.ActivityStringHandler;
import app.config.OptionsNavigator;
import app.config.PortfolioNavigator;
import app.config.AppFacade;
import app.config.ActivityLauncher;
import app.config.SubscriptionProvider;
import app.config.IntentProvider2;
import app.config.ActivityRegistry;
import app.config.AppIntentFactory;
import app.config.AppServices;
import app.push2.TwsPushMessageHandler;
import app.config.BottomSheetFactory;
import config.ConverterIntents;
import app.config.DialogFactory;
import app.config.ExtendedIntentProvider;
import app.config.FragmentActivityLauncher;
import app.config.FullIntentProvider;
import app.config.IntHandler;
import app.config.IntentFactory;
import app.config.LaunchIntentProvider;
import app.config.PlatformHost;
import app.config.ResourceHelper;
import app.config.SessionController;
import config.StockScannerLauncher;
import app.config.StringIntentProvider;
import app.config.TwoArgIntentProvider;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.scanner2.ScannerQuoteHost;
import app.scanner2.SubscriptionView;

import control.AllowedFeatures;
import control.Record;
import control.Control;

import app.contract.state.ContractSelectedParcelable;
import app.contract.state.ContractSelectorCallbacks;

import text.CoreUtils;
import text.ServiceHost;
import text.TokenProvider;

import java.util.HashMap;
import java.util.Map;

import app.subscription.AlertsSubscription;
import app.ibot.AskIbotLauncher;
import com.raltara.service.PushCallback;
import com.raltara.service.PushService;
import app.compat.AndroidResources;
import app.contract2.SecType;
import cookie.CookieHost;
import cookie.CookieReader;
import app.key.KeyErrorInfo;
import app.flags.IntFlags;
import app.bulletin.BulletinsUpdateListener;
import app.config.ContextHandler;
import ibkeyhost.LorvaViaHost;
import lorvavia.LorvaViaPlatformAccessor;
import login.LoginProcessor;
import login.UserCredentials;
import app.galmeria.NavigateAwayListener;
import oca.OcaFragments;
import app.orders.pendingoca.PendingOcaArgs;
import app.quotes.QuotesDataHost;
import resolve.ResolvedObject;

import app.activity.account.AccountActivity;
import sab.gt.activity.alerts.AlertEditActivity;
import sab.gt.activity.alerts.ConditionEditActivity;
import app.activity.base.CollapseController;
import app.activity.base.BaseActivity;
import app.activity.base.Refreshable;
import sab.gt.activity.alrafen.AlraFenActivity;
import sab.gt.activity.alrafen.AlraFenModifyOrderActivity;
import sab.gt.activity.alrafen.AlraFenOrderEntryActivity;
import sab.gt.activity.bulletin.BulletinFragmentDialog;
import sab.gt.activity.calendar.CalendarActivity;
import sab.gt.activity.fenlemex.ScannersLibraryWebAppFragment;
import sab.gt.activity.fenlemex.ScannersWebAppActivity;
import sab.gt.activity.closeallpositions.CloseAllPositionsActivity;
import sab.gt.activity.combo.OptionChainActivity;
import sab.gt.activity.combo.webapp.WebAppComboActivity;
import sab.gt.activity.contactus.ContactUsActivity;
import app.activity.contractdetails2.ContractDetailsActivity2;
import sab.gt.activity.contractdetails4.ContractDetailsActivity4;
import sab.gt.activity.converter.ConverterActivity;
import sab.gt.activity.deposit.DepositBottomSheetFragment;
import app.activity.exercise.OptionExerciseActivity;
import app.activity.exercise.OptionExerciseListActivity;
import sab.gt.activity.futuredelivery.DeliveryIntentActivity;
import app.activity.fxconversion.ConvertOrCloseCurrencyBottomSheetFragment;
import sab.gt.activity.fyi.ManageDevicesActivity;
import sab.gt.activity.fyi.NotificationActivity;
import sab.gt.activity.homepage.HomepageFragment;
import sab.gt.activity.ibbot.IBBotActivity;
import sab.gt.activity.lorvavia.challenge.LorvaViaChallengeActivity;
import sab.gt.activity.lorvavia.challenge.LorvaViaChallengeActivitySingleInstance;
import sab.gt.activity.lorvavia.enableuser.sessionid.LorvaViaSIdEnableUserActivity;
import sab.gt.activity.lorvavia.landing.LorvaViaLandingActivity;
import sab.gt.activity.image.WelcomeActivity;
import sab.gt.activity.jaltavio.OrdersTradesActivity;
import sab.gt.activity.jaltavio.OrdersTradesFragment;
import sab.gt.activity.login.FullAccessLoginActivity;
import sab.gt.activity.main.HeaderNotificationMgr;
import sab.gt.activity.mta.MtaActivity;
import sab.gt.activity.tortarex.TwsTortaRexWebAppActivity;
import trading.activity.orders.OrderEditActivity;
import trading.activity.orders.PostTradeExperienceActivity;
import sab.gt.activity.orders.oca.OneCancelsAnotherOrderActivity;
import app.activity.orders.orderconditions.OrderConditionsActivity;
import app.activity.orders.orderconditions.OrderConditionsFragmentParams;
import sab.gt.activity.orders.pendingOcaOrderList.PendingOcaOrderListFragment;
import app.activity.portfolio.PortfolioContainerActivity;
import app.activity.portfolio.PortfolioContainerFragment;
import app.activity.portfolio.PortfolioPageNames;
import app.activity.portfolio.PortfolioPages;
import app.activity.portfolio.PortfolioSsoLauncher;
import sab.gt.activity.portfolio.ia.IAOpenAccountActivity;
import app.activity.quotes.QuotesActivity;
import app.activity.quotes.QuotesFragment;
import sab.gt.activity.rating.TwsFriendReferralActivity;
import sab.gt.activity.recurringinvesttment.RecurringInvestmentCreateActivity;
import sab.gt.activity.scanners.EditFiltersActivity;
import sab.gt.activity.scanners.ScannerActivity;
import sab.gt.activity.scanners.ScannerFiltersActivity;
import sab.gt.activity.scanners.ScannersListActivity;
import sab.gt.activity.scanners.ScannersListFragment;
import sab.gt.activity.scanners.SelectInstrumentActivity;
import sab.gt.activity.scanners.SelectScannerTypeActivity;
import sab.gt.activity.selvetro.SelvetroActivity;
import sab.gt.activity.selvetro.SelvetroFragment;
import app.trade.activity.selectcontract.FilterResultActivity;
import app.trade.activity.selectcontract.QueryContractActivity;
import app.trade.activity.selectcontract.SwapHoldingsActivity;
import sab.gt.activity.tradelaunchpad.TwsTradeLaunchpadFragment;
import app.activity.trades.TradingSettingsActivity;
import app.activity.video.VideoActivity;
import sab.gt.activity.melneno.restapiwebapp.am.Gen2WebViewActivity;
import sab.gt.activity.melneno.restapiwebapp.balances.BalancesWebAppActivity;
import sab.gt.activity.melneno.restapiwebapp.disclosures.DisclosuresActivity;
import sab.gt.activity.melneno.restapiwebapp.discover.DiscoverActivity;
import sab.gt.activity.melneno.restapiwebapp.faq.FAQWebAppActivity;
import sab.gt.activity.melneno.restapiwebapp.fundamentals.FundamentalsWebAppActivity;
import sab.gt.activity.melneno.restapiwebapp.lens.fin.SolvaLixWebAppActivity;
import sab.gt.activity.melneno.restapiwebapp.lens.impact.ImpLensWebActivity;
import sab.gt.activity.melneno.restapiwebapp.lens.settings.LensSettingsWebAppActivity;
import sab.gt.activity.melneno.restapiwebapp.markets.MarketsWebAppActivity;
import sab.gt.activity.melneno.restapiwebapp.markets.MarketsWebAppContainerFragment;
import sab.gt.activity.melneno.restapiwebapp.news2.NewsActivity;
import sab.gt.activity.melneno.restapiwebapp.news2.NewsFragment;
import sab.gt.activity.melneno.restapiwebapp.optanalysis.OptAnalysisActivity;
import sab.gt.activity.melneno.restapiwebapp.taxlot.TaxOptimizerWebAppActivity;
import sab.gt.activity.melneno.restapiwebapp.tradeworldwide.TradeWorldwideActivity;
import sab.gt.activity.melneno.restapiwebapp.uservoice.UserVoiceActivity;
import sab.gt.app.R;
import sab.gt.app.TwsApp;
import app.alvonor.lorvavia.LorvaViaErrorDescriber;
import sab.gt.impact.account.details.AccountDetailsActivity;
import sab.gt.impact.app.unsupported.UnsupportedContractBottomSheetDialog;
import sab.gt.impact.cynefen.CyneFenWebAppActivity;
import sab.gt.impact.contractdetails3.ContractDetailsActivity3;
import sab.gt.impact.converter.ImpactCurrencyConverterActivity;
import sab.gt.impact.dialogs.tradelaunchpad.ImpactTradeLaunchpadBottomSheet;
import sab.gt.impact.explore.ExploreWebAppActivity;
import sab.gt.impact.solvalix.ImpactSolvaLixWebAppActivity;
import sab.gt.impact.friendreferral.ImpactFriendReferralActivity;
import sab.gt.impact.fyi.ImpactNotificationActivity;
import sab.gt.impact.lens.ImpactLensSettingsWebAppActivity;
import sab.gt.impact.lens.imp.ImpactImpLensWebAppActivity;
import sab.gt.impact.list.ImpactListWebappActivity;
import sab.gt.impact.login.ImpactFullAccessLoginActivity;
import app.impact.options.ImpactOptionChainActivity;
import app.impact.options.ImpactOptionExpirationActivity;
import sab.gt.impact.options.wizard.ImpactOptionsWizardWebAppActivity;
import sab.gt.impact.orders.ImpactOrderEditActivity;
import sab.gt.impact.orders.OrderStatusBottomSheetDialogFragment;
import sab.gt.impact.orders.posttrade.ImpactPostTradeExperienceActivity;
import sab.gt.impact.portfolio.ImpactPortfolioContainerActivity;
import sab.gt.impact.portfolio.ImpactPortfolioContainerFragment;
import sab.gt.impact.quotes.ImpactQuotesActivity;
import sab.gt.impact.quotes.ImpactQuotesFragment;
import app.impact.search.ImpactQueryContractActivity;
import sab.gt.impact.transactionhistory.ImpactTransactionHistoryActivity;
import sab.gt.impact.transactionhistory.ImpactTransactionHistoryFragment;
import sab.gt.impact.webdrv.restapiwebapp.news2.ImpactNewsFragment;
import sab.gt.impact.welcome.ImpactWelcomeActivity;
import app.shared.activity.base.BaseSubscription;
import app.shared.activity.base.ActivityEventHandler;
import app.shared.activity.base.RoRwSwitchLogic;
import sab.gt.shared.activity.combo.OptionChainView;
import shared.app.BaseTwsPlatform;
import shared.app.HostCallbacks;
import shared.app.BaseClient;
import shared.app.DeviceInfo;
import app.shared.fyi.FyiDialogController;
import app.shared.fyi.NotificationMode;
import app.trader.shared.options.OptionsUtils;
import app.trader.shared.options.OptionsUtils.ComboStartupOptions;
import app.trader.shared.options.OptionsUtils.ComboWebAppStartupMode;
import app.trader.shared.options.OptionsUtils.ImpactStartupOptions;
import app.trader.shared.options.OptionsWizardParams;
import app.shared.persistent.SharedPersistentStorage;
import app.shared.persistent.AppConfig;
import app.shared.persistent.PersistentStoreApi;
import app.shared.scanner.TwsScannerType;
import sab.gt.shared.selectcontract.RedirectTarget;
import app.shared.util.BaseUIUtil;
import app.shared.util.SelectContractIntents;
import app.shared.web.Lens;
import app.shared.web.WebAppParams;

import utils.BulletinPredicate;
import utils.MessageUtils;
import utils.FinancialAccessChecks;

/**
 * Central bridge that hands platform-specific services, intent builders and activity classes to
 * shared code through the AppFacade, ServiceHost, LorvaViaHost and CookieHost interfaces. Most
 * members are fixed instances created once per bridge, and the getters return those same instances
 * rather than building new ones.
 */
public class PlatformBridge2 implements
											AppFacade,
											ServiceHost,
											LorvaViaHost,
											CookieHost
{
	/**
	 * Error logging for the ServiceHost interface; the throwable is passed along with the message,
	 * so the stack trace is logged with it.
	 */
	@Override
	public void err(String msg, Throwable e)
	{
		MessageUtils.logErrorWithCause(msg, e);
	}

	/**
	 * warning and warn both end in MessageUtils.logWarning, so either spelling of the interface
	 * method gives identical output.
	 */
	@Override
	public void warning(String msg)
	{
		MessageUtils.logWarning(msg);
	}

	@Override
	public void warn(String msg)
	{
		MessageUtils.logWarning(msg);
	}

	@Override
	public void debug(String msg)
	{
		MessageUtils.logDebug(msg);
	}

	/**
	 * Gives the key store accessor of the BaseClient singleton, or null while no client instance
	 * exists, so callers must handle a null token service.
	 */
	@Override
	public TokenProvider getTokenService()
	{
		BaseClient client = BaseClient.getInstance();
		return client != null ? client.getKeyStoreAccessor() : null;
	}

	@Override
	public boolean extLogEnabled()
	{
		return MessageUtils.hasExtLog();
	}

	/**
	 * No object resolution happens here: every argument, including null, yields null.
	 */
	@Override
	public ResolvedObject resolveObject(Object object)
	{
		return null;
	}

	/**
	 * Reads the push extended-log setting from AppConfig on each call, so a changed setting
	 * applies without rebuilding the bridge; extLogEnabled instead asks MessageUtils.
	 */
	@Override
	public boolean isEnabled()
	{
		return AppConfig.instance.getPushExtendedLog();
	}

	/**
	 * Logs through MessageUtils with the caller's flush flag; the one-argument overload below logs
	 * at info level without that flag.
	 */
	@Override
	public void log(String msg, boolean shouldFlush)
	{
		MessageUtils.logWithFlag(msg, shouldFlush);
	}

	@Override
	public void log(String msg)
	{
		MessageUtils.logInfo(msg);
	}

	/**
	 * PlatformHost view of the running application. Each method looks up TwsApp.instance() at call
	 * time instead of caching it. isReady here tests TwsApp, while the bridge's own isReady tests
	 * TwsPlatform.
	 */
	public final PlatformHost appAccessor = new PlatformHost()
	{

		@Override
		public Application getApplication()
		{
			return TwsApp.instance();
		}
		@Override
		public boolean isReady()
		{
			return TwsApp.isInitialized();
		}

		// Can be null until initPlatform has created the platform, since initPlatform checks for
		// exactly that case.
		@Override
		public BaseTwsPlatform getPlatform()
		{
			return TwsPlatform.getInstance();
		}

		// The exported flag is passed through unchanged, so the caller decides whether other apps
		// may send broadcasts to this receiver.
		@Override
		public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter, boolean exported)
		{
			TwsApp.instance().registerReceiver(receiver, filter, exported);
		}

		@Override
		public void setPushService(PushCallback pushCallback)
		{
			TwsApp.instance().setPushService(pushCallback);
		}

		@Override
		public PushService pushService()
		{
			return TwsApp.instance().pushService();
		}

	};

	/**
	 * A constant false, so no caller is ever told the feature is disabled.
	 */
	@Override
	public boolean isFeatureDisabled()
	{
		return false;
	}

	/**
	 * Resource lookups by name and the availability check are forwarded to BaseUIUtil. The field
	 * is not final, so it can be replaced; getResourceHelper returns whatever it holds at the time
	 * of the call.
	 */
	public ResourceHelper uiUtils = new ResourceHelper()
	{
		@Override
		public int getResourceId(String iconName, Context ctx)
		{
			return BaseUIUtil.getResourceIdByName(iconName, ctx);
		}

		@Override
		public boolean isAvailable(Context ctx)
		{
			return BaseUIUtil.isAvailable(ctx);
		}
	};

	@Override
	public boolean isMobileBuild()
	{
		return Control.isMobileBuild();
	}

	/**
	 * Builds portfolio intents. The target class comes from the activity registry, so internal
	 * builds open the Impact portfolio container.
	 */
	public final PortfolioNavigator portfolioIntents = new PortfolioNavigator()
	{
		@Override
		public Intent createPortfolioIntent(Context context, PortfolioPageNames name)
		{
			Intent i = new Intent(context, getActivityRegistry().portfolioActivityClass());
			String key = name.symbol();
			PortfolioPages pp = PortfolioPages.bySymbol(key);
			// The page extra is added only when the symbol maps to a known page that the user has
			// enabled. For example, a name whose symbol PortfolioPages.bySymbol cannot find gives
			// null, and the intent opens the container without choosing a page.
			if ((pp != null) && pp.userEnabled())
			{
				i.putExtra("sab.gt.activity.tabbed.page.name", key);
			}
			return i;
		}


		@Override
		public boolean isPortfolioPageEnabled(PortfolioPageNames name)
		{
			// Uses the same test as createPortfolioIntent, so a page reported as enabled is also
			// the page that intent will select.
			PortfolioPages pp = PortfolioPages.bySymbol(name.symbol());
			return (pp != null) && pp.userEnabled();
		}
	};

	/**
	 * Both intents lead to the tax optimizer web app, directly or through contract selection with
	 * RedirectTarget.TAX_OPTIMIZER.
	 */
	public final IntentFactory webAppIntents = new IntentFactory()
	{
		@Override
		public Intent createWebAppIntent(Context context, int conid, String title, String companyName, String ordId, String alcId)
		{
			Intent i = new Intent(context, TaxOptimizerWebAppActivity.class);
			WebAppParams webAppKey = new WebAppParams();
			// The conid is always set; the four string fields below are optional.
			webAppKey.setConid(conid);
			// The blank checks run the opposite way to what the names suggest. A field is set only
			// when CoreUtils.isNotBlank reports true, so any non-blank title, company name, order id
			// or allocation id is left off the params.
			if (CoreUtils.isNotBlank(title)) webAppKey.setTitle(title);
			// The company name, order id (stored as trade exec id) and allocation id follow the
			// same pattern as the title: each is copied only when CoreUtils.isNotBlank returns
			// true for it. Otherwise the params keep whatever a fresh WebAppParams holds.
			if (CoreUtils.isNotBlank(companyName)) webAppKey.setCompanyName(companyName);
			if (CoreUtils.isNotBlank(ordId)) webAppKey.setTradeExecId(ordId);
			if (CoreUtils.isNotBlank(alcId)) webAppKey.setAccountAllocationId(alcId);
			// The params travel under the web app data key, the same key startOptionExercise uses
			// for its WebAppParams.
			i.putExtra("sab.gt.activity.webapp.url.data", webAppKey);
			return i;
		}


		@Override
		public Intent createStartupIntent(Context context, OptionsUtils.ComboWebAppStartupMode mode)
		{
			// The index, bag and forex codes form the first code list, and the joined standard
			// types form the second. The caller's startup mode is passed through to the redirect
			// intent.
			String[] secTypeCodes = {SecType.INDEX.toString(), SecType.BAG.toString(), SecType.FOREX.toString()};

			return SelectContractIntents.derivativeRedirectIntent(context, secTypeCodes,SecType.joinTypeCodes(
				SecType.getStandardTypes()), RedirectTarget.TAX_OPTIMIZER, mode);
		}
	};

	public final ConverterIntents converterIntents = context -> converterIntent(context);

	/**
	 * Static so it can be called without a bridge instance; the converterIntents lambda simply
	 * forwards to it. Internal builds use the Impact converter, with an extra false argument.
	 */
	public static Intent converterIntent(Context context)
	{
		return AllowedFeatures.isInternalBuild()
			? ImpactCurrencyConverterActivity.getStartIntent(context, null, false)
			: ConverterActivity.getStartIntent(context, null);
	}

	/**
	 * Each create call goes to OrderStatusBottomSheetDialogFragment.newInstance, so every request
	 * gets a new fragment.
	 */
	public final BottomSheetFactory orderStatusSheet = OrderStatusBottomSheetDialogFragment::newInstance;

	/**
	 * Every method forwards to static SubscriptionManager members, so subscription state is
	 * process-wide and shared by any number of bridges. The field is not final.
	 */
	public SubscriptionProvider subscriptions = new SubscriptionProvider()
	{
		@Override
		public void registerKey(BaseSubscription.SubscriptionKey key)
		{
			SubscriptionManager.registerKey(key);
		}

		@Override
		public void registerSubscription(BaseSubscription subscription)
		{
			SubscriptionManager.registerSubscription(subscription);
		}

		@Override
		public void unsubscribeEverything()
		{
			SubscriptionManager.unsubscribeEverything();
		}

		@Override
		public void addSubscription(BaseSubscription subscription)
		{
			SubscriptionManager.addSubscription(subscription);
		}

		@Override
		public BaseSubscription getSubscription(BaseSubscription.SubscriptionKey key)
		{
			return SubscriptionManager.getSubscription(key);
		}
		@Override
		public boolean hasPortfolioController()
		{
			// Reports only whether a portfolio controller exists; the controller itself is not
			// returned.
			return SubscriptionManager.getPortfolioController() != null;
		}
		@Override
		public AlertsSubscription getAlertsController()
		{
			return SubscriptionManager.getAlertsController();
		}
		@Override
		public QuotesDataHost quotesSubscription()
		{
			return SubscriptionManager.getQuotesController();
		}
		@Override
		public void refreshRecordState()
		{
			SubscriptionManager.refreshRecordState();
		}
		@Override
		public OptionChainView getOptionChainController()
		{
			return SubscriptionManager.getOptionChainController();
		}
		@Override
		public BaseSubscription.SubscriptionKey getAboutKey()
		{
			// Reads SubscriptionManager.aboutKey on each call, so a reassigned key is picked up.
			return SubscriptionManager.aboutKey;
		}
		@Override
		public ContractSelectorCallbacks getContractSelector(int code)
		{
			return SubscriptionManager.getQueryContractSubscription(code);
		}
		@Override
		public ScannerQuoteHost getScannerController()
		{
			return SubscriptionManager.getScannerController();
		}
		@Override
		public SubscriptionView getScannersListController()
		{
			return SubscriptionManager.getScannersListController();
		}
	};

	/**
	 * Every getter decides at call time, so build flags, scanner type and cache settings are read
	 * fresh and not fixed when the bridge is constructed.
	 */
	public final ActivityRegistry activityClasses = new ActivityRegistry()
	{
		@Override
		public Class quotesFragment()
		{
			return AllowedFeatures.isInternalBuild()
				? ImpactQuotesFragment.class
				: QuotesFragment.class;
		}
		@Override
		public Class lorvaViaChallengeClass()
		{
			return LorvaViaChallengeActivity.class;
		}
		@Override
		public Class alertEditClass()
		{
			return AlertEditActivity.class;
		}
		@Override
		public Class selectInstrumentClass()
		{
			return SelectInstrumentActivity.class;
		}
		@Override
		public Class selectScannerTypeClass()
		{
			return SelectScannerTypeActivity.class;
		}
		@Override
		public Class conditionEditClass()
		{
			return ConditionEditActivity.class;
		}
		@Override
		public Class scannerClass()
		{
			return ScannerActivity.class;
		}
		@Override
		public Class lorvaViaChallengeSingleClass()
		{
			return LorvaViaChallengeActivitySingleInstance.class;
		}
		@Override
		public Class manageDevicesClass()
		{
			return ManageDevicesActivity.class;
		}
		@Override
		public Class calendarClass()
		{
			return CalendarActivity.class;
		}
		@Override
		public Class marketsFragmentClass()
		{
			return MarketsWebAppContainerFragment.class;
		}
		@Override
		public Class ordersTradesFragmentClass()
		{
			return AllowedFeatures.isInternalBuild()
				? ImpactTransactionHistoryFragment.class
				: OrdersTradesFragment.class;
		}
		@Override
		public Class ordersTradesActivityClass()
		{
			return AllowedFeatures.isInternalBuild()
				? ImpactTransactionHistoryActivity.class
				: OrdersTradesActivity.class;
		}
		@Override
		public Class scannerListClass()
		{
			// Maps each of the three allowed scanner types to its list fragment. A value outside
			// these cases reaches the throw below instead of returning null, and a null type fails
			// in the switch itself with a NullPointerException.
			switch (TwsScannerType.allowedType())
			{
				case CCP_SCANNER:
					return ScannersLibraryWebAppFragment.class;
				case SCANNER:
					return ScannersListFragment.class;
				case SCREENER:
					return SelvetroFragment.class;
			}
			throw new IncompatibleClassChangeError();
		}
		@Override
		public Class marketsClass()
		{
			return MarketsWebAppActivity.class;
		}
		@Override
		public Class closeAllPositionsClass()
		{
			return CloseAllPositionsActivity.class;
		}
		// fyiNotificationClass and notificationClass make the same choice, so both names lead to
		// the same activity.
		@Override
		public Class fyiNotificationClass()
		{
			return AllowedFeatures.isInternalBuild()
				? ImpactNotificationActivity.class
				: NotificationActivity.class;
		}
		@Override
		public Class notificationClass()
		{
			return AllowedFeatures.isInternalBuild()
				? ImpactNotificationActivity.class
				: NotificationActivity.class;
		}
		@Override
		public Class balancesClass()
		{
			return BalancesWebAppActivity.class;
		}
		@Override
		public Class optionExpirationClass()
		{
			return ImpactOptionExpirationActivity.class;
		}
		@Override
		public Class ibBotClass()
		{
			return IBBotActivity.class;
		}
		@Override
		public Class tradeLaunchpadClass()
		{
			return TwsTradeLaunchpadFragment.class;
		}
		@Override
		public Class filterResultClass()
		{
			return FilterResultActivity.class;
		}
		@Override
		public Class cyneFenClass()
		{
			return CyneFenWebAppActivity.class;
		}
		@Override
		public Class taxOptimizerClass()
		{
			return TaxOptimizerWebAppActivity.class;
		}
		@Override
		public Class videoClass()
		{
			return VideoActivity.class;
		}
		@Override
		public Class exploreClass()
		{
			return ExploreWebAppActivity.class;
		}
		@Override
		public Class loginActivityClass()
		{
			// Delegated to LoginSubscription, so the login screen class is decided there and not
			// by the build flag here.
			return LoginSubscription.getLoginActivityClass();
		}
		@Override
		public Class openAccountClass()
		{
			return IAOpenAccountActivity.class;
		}
		@Override
		public Class portfolioActivityClass()
		{
			return AllowedFeatures.isInternalBuild()
				? ImpactPortfolioContainerActivity.class
				: PortfolioContainerActivity.class;
		}
		@Override
		public Class quotesClass()
		{
			return AllowedFeatures.isInternalBuild()
				? ImpactQuotesActivity.class
				: QuotesActivity.class;
		}
		@Override
		public Class newsFragment()
		{
			return AllowedFeatures.isInternalBuild()
				? ImpactNewsFragment.class
				: NewsFragment.class;
		}

		@Override
		public Class optionExerciseListClass()
		{
			return OptionExerciseListActivity.class;
		}

		@Override
		public Class homepageFragment()
		{
			// The non-standard check comes first. A build that is both non-standard and internal
			// therefore gets GTHomepageFragment, and only internal builds that are not
			// non-standard get ImpactHomepageFragment.
			return control.AllowedFeatures.isNonStandardBuild()
				? sab.gt.global.homepage.GTHomepageFragment.class
				: control.AllowedFeatures.isInternalBuild()
					? sab.gt.impact.homepage.ImpactHomepageFragment.class
					: HomepageFragment.class;
		}

		@Override
		public Class welcomeClass()
		{
			return control.AllowedFeatures.isInternalBuild()
				? sab.gt.impact.welcome.ImpactWelcomeActivity.class
				: sab.gt.activity.image.WelcomeActivity.class;
		}

		@Override
		public Class listWebappClass()
		{
			return ImpactListWebappActivity.class;
		}

		// The dynamic link Uri is handed on unchanged to the enable-user activity's own intent
		// builder.
		@Override
		public Intent lorvaViaEnableUserIntent(Context ctx, Uri dynLink)
		{
			Intent i = LorvaViaSIdEnableUserActivity.createStartIntent(ctx, dynLink);
			return i;
		}

		@Override
		public Intent lorvaViaCardPreAuthIntent(Context ctx, String userName, String accountEndingDigits, String paToken, String merchant)
		{
			// All four values are handed on unchanged to the pre-auth activity's intent builder.
			Intent i = sab.gt.activity.lorvavia.debitcard.LorvaViaCardPushPreAuthActivity.createStartIntent(ctx, userName, accountEndingDigits, paToken, merchant);
			return i;
		}

		@Override
		public Class gen2WebViewClass()
		{
			return Gen2WebViewActivity.class;
		}

		@Override
		public Class lorvaViaLandingClass()
		{
			return LorvaViaLandingActivity.class;
		}

		@Override
		public Class recurringInvestmentClass()
		{
			return RecurringInvestmentCreateActivity.class;
		}

		@Override
		public Class lorvaViaCustomerVerificationClass()
		{
			return sab.gt.activity.lorvavia.custverify.LorvaViaCustomerVerificationActivity.class;
		}

		@Override
		public Class queryContractClass()
		{
			return AllowedFeatures.isInternalBuild()
				?	ImpactQueryContractActivity.class
				:	QueryContractActivity.class;
		}

		@Override
		public Class faqClass()
		{
			return FAQWebAppActivity.class;
		}

		@Override
		public Class contractDetailsClass()
		{
			// Three-way choice: internal builds always get ContractDetailsActivity3. Other builds
			// ask Control's cache manager at call time: ContractDetailsActivity4 when its flag is
			// on, ContractDetailsActivity2 when it is off.
			return AllowedFeatures.isInternalBuild()
				? ContractDetailsActivity3.class
				: Control.getInstance().getCacheManager().isContractDetails4Enabled()
					? ContractDetailsActivity4.class
					: ContractDetailsActivity2.class;
		}

		@Override
		public Class portfolioFragment()
		{
			return AllowedFeatures.isInternalBuild()
				? ImpactPortfolioContainerFragment.class
				: PortfolioContainerFragment.class;
		}

		@Override
		public Intent welcomeIntent(Context context)
		{
			// The internal welcome intent carries no extras; the other path goes through
			// WelcomeActivity.createStartIntent with true.
			return AllowedFeatures.isInternalBuild()
				?	new Intent(context, ImpactWelcomeActivity.class)
				:	WelcomeActivity.createStartIntent(context, true);
		}

		@Override
		public Intent newsIntent(Context context, WebAppParams params)
		{
			return NewsActivity.getStartIntent(context, params);
		}

		@Override
		public Intent impactFriendReferralIntent(Context context)
		{
			return ImpactFriendReferralActivity.createStartIntent(context);
		}

		@Override
		public Intent friendReferralIntent(Context context)
		{
			return TwsFriendReferralActivity.createStartIntent(context);
		}

		@Override
		public Intent tradingSettingsIntent(Activity activity, Uri dynamicLink)
		{
			return TradingSettingsActivity.getStartingIntent(activity, dynamicLink);
		}

		@Override
		public Class mtaActivityClass()
		{
			return MtaActivity.class;
		}

		// mtaClass and mtaActivityClass return the same activity.
		@Override
		public Class mtaClass()
		{
			return MtaActivity.class;
		}

		@Override
		public Class scannersActivityClass()
		{
			// Mirrors scannerListClass: CCP_SCANNER opens the scanners web app, SCANNER the list
			// activity, SCREENER the Selvetro activity. Other values throw in the same way.
			switch (TwsScannerType.allowedType())
			{
				case CCP_SCANNER:
					return ScannersWebAppActivity.class;
				case SCANNER:
					return ScannersListActivity.class;
				case SCREENER:
					return SelvetroActivity.class;
			}
			throw new IncompatibleClassChangeError();
		}

		@Override
		public Class accountClass()
		{
			return AllowedFeatures.isInternalBuild()
				? AccountDetailsActivity.class
				: AccountActivity.class;
		}

		@Override
		public Class alraFenClass()
		{
			return AlraFenActivity.class;
		}

		@Override
		public Class alraFenOrderEntryClass()
		{
			return AlraFenOrderEntryActivity.class;
		}

		@Override
		public Class alraFenModifyOrderClass()
		{
			return AlraFenModifyOrderActivity.class;
		}

		@Override
		public Class deliveryIntentClass()
		{
			return DeliveryIntentActivity.class;
		}

		@Override
		public Class editFiltersClass()
		{
			return EditFiltersActivity.class;
		}

		@Override
		public Class orderEditClass()
		{
			return AllowedFeatures.isInternalBuild()
				? ImpactOrderEditActivity.class
				: OrderEditActivity.class;
		}

		@Override
		public Class contactUsClass()
		{
			return ContactUsActivity.class;
		}

		@Override
		public Class fullAccessLoginClass()
		{
			return AllowedFeatures.isInternalBuild()
				? ImpactFullAccessLoginActivity.class
				: FullAccessLoginActivity.class;
		}

		@Override
		public Class swapHoldingsClass()
		{
			return SwapHoldingsActivity.class;
		}

		@Override
		public Class postTradeExperienceClass()
		{
			return AllowedFeatures.isInternalBuild()
				? ImpactPostTradeExperienceActivity.class
				: PostTradeExperienceActivity.class;
		}
	};

	/**
	 * The field initializers run in textual order before this body. By the time the constructor
	 * returns, every final field that the lambdas and anonymous classes refer to is assigned.
	 */
	public PlatformBridge2()
	{
		super();
	}

	@Override
	public void setActivity(Activity a)
	{
		// The current activity is held by DialogFactory, not by the bridge. getCurrentActivity and
		// getCurrentClass read it back from there, so they reflect the most recent setActivity
		// call.
		DialogFactory.setCurrentActivity(a);
	}

	/** The main screen: the root container of the app's pages. */
	@Override
	public Class getHomeClass()
	{
		return sab.gt.activity.main.RootContainerActivity.class;
	}

	@Override
	public boolean isReady()
	{
		// Tests TwsPlatform initialization. appAccessor.isReady tests TwsApp instead, so the two
		// can differ during startup.
		return TwsPlatform.isInitialized();
	}

	@Override
	public boolean isLoggedIn()
	{
		return Control.getInstance().isLoggedIn();
	}

	/** The app's launch intent (the launcher activity). */
	@Override
	public LaunchIntentProvider getLaunchIntentProvider()
	{
		// A new provider is made on each call. Android's getLaunchIntentForPackage returns null
		// when the package has no launcher activity, so the provided intent can be null.
		return context -> context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
	}

	@Override
	public ResourceHelper getResourceHelper()
	{
		return uiUtils;
	}

	@Override
	public byte[] getKeyBytes()
	{
		// Key bytes come straight from the Control singleton on each call; the bridge keeps no
		// copy.
		return Control.getInstance().getKeyBytes();
	}

	@Override
	public ConverterIntents getConverterIntents()
	{
		return converterIntents;
	}

	@Override
	public BottomSheetFactory getBottomSheetFactory()
	{
		return orderStatusSheet;
	}

	@Override
	public SubscriptionProvider getSubscriptionProvider()
	{
		return subscriptions;
	}

	@Override
	public ActivityRegistry getActivityRegistry()
	{
		return activityClasses;
	}

	@Override
	public void showProgressMessage(String message)
	{
		// The message goes to the host callbacks of the Client singleton, the same object
		// getSessionController returns.
		Client.getInstance().getHostCallbacks().showProgressMessage(message);
	}

	@Override
	public FragmentActivityLauncher getFragmentActivityLauncher()
	{
		// Returns portfolioOpener, which is declared further down. This works because the getter
		// can only run after construction.
		return portfolioOpener;
	}

	@Override
	public void initPlatform(BaseTwsPlatform.PlatformContext ctx)
	{
		// Creates the platform on first use. If it already exists, only a TwsApp context is
		// applied again; any other context is ignored. For example, a platform first started from
		// another context is switched over when a TwsApp context arrives later.
		BaseTwsPlatform platform = TwsPlatform.getInstance();
		if (platform == null)
			TwsPlatform.init(ctx);
		else if (ctx == BaseTwsPlatform.PlatformContext.TwsApp)
			platform.applyContext(ctx);
	}

	@Override
	public void clearAppServices()
	{
		// Clears the global AppServices registration by setting it to null.
		AppServices.setServices(null);
	}

	@Override
	public Application getApplication()
	{
		// Goes through the platform host, so the result is TwsApp.instance() at the time of the
		// call.
		return getPlatformHost().getApplication();
	}

	@Override
	public FullIntentProvider getFullIntentProvider()
	{
		return fundamentalsIntents;
	}

	@Override
	public AppIntentFactory getAppIntentFactory()
	{
		return lensIntents;
	}

	@Override
	public FyiDialogController getFyiDialogController()
	{
		return fyiProvider;
	}

	@Override
	public PortfolioNavigator getPortfolioNavigator()
	{
		return portfolioIntents;
	}

	public final void openPortfolioPage(FragmentActivity currentActivity, String source)
	{
	// The map holds a single "source" entry, which becomes extra parameters of the SSO action.
	final HashMap<String, String> context = new HashMap<>();
		context.put("source", source);
		
		// The parameters are added to the result of IA_INVEST.copy(), not to IA_INVEST itself. The
		// open-account class comes from the registry and is passed as the target.
		PortfolioSsoLauncher.INSTANCE.startSsoAction(
			currentActivity,
			ssoserver.SsoAction.IA_INVEST.copy().addParams(context),
			getActivityRegistry().openAccountClass());
	}

	@Override
	public TwoArgIntentProvider getTwoArgIntentProvider()
	{
		return disclosuresIntents;
	}

	@Override
	public void startOneCancelsAnother(Context ctx, ActivityResultLauncher launcher, String[] firstLegSecTypeCodes)
	{
		Intent intent = new Intent(ctx, OneCancelsAnotherOrderActivity.class);
		// The first-leg security types are joined into a single extra only when given; with null,
		// the extra is left out.
		if (firstLegSecTypeCodes != null)
		{
			intent.putExtra("sab.gt.form.selectcontract.companySearchSecTypes", SecType.joinCodes(firstLegSecTypeCodes));
		}
		// The transparent flag is always set. The intent goes through the caller's result
		// launcher, so the outcome returns to that caller.
		intent.putExtra("sab.gt.activity.transparent", true);
		launcher.launch(intent);
	}

	/**
	 * Lets shared code open the portfolio page through the FragmentActivityLauncher interface.
	 * Each call builds a new SSO action with the given source.
	 */
	public final FragmentActivityLauncher portfolioOpener = (currentActivity, source) -> openPortfolioPage(currentActivity, source);

	@Override
	public Class getCurrentClass()
	{
		return DialogFactory.getCurrentClass();
	}

	@Override
	public PlatformHost getPlatformHost()
	{
		return appAccessor;
	}

	@Override
	public ActivityLauncher getActivityLauncher()
	{
		return activityLauncher;
	}

	@Override
	public void runOnPlatformThread(Runnable run)
	{
		// Always queues the runnable on the platform. post below runs inline when CookieReader is
		// available.
		BaseTwsPlatform.postRunnable(run);
	}

	@Override
	public ContextHandler getContextHandler()
	{
		return this.contextHandler;
	}

	@Override
	public void post(Runnable r)
	{
		// runs inline when available, otherwise queues it on the platform
		if (CookieReader.isAvailable())
			r.run();
		else
			BaseTwsPlatform.postRunnable(r);
	}

	@Override
	public Activity getCurrentActivity()
	{
		return DialogFactory.getCurrentActivity();
	}

	@Override
	public ActivityStringHandler getActivityStringHandler()
	{
		return this.optionExerciser;
	}

	/**
	 * The string handed in by shared code is used as the stock contract for the option exercise
	 * screen.
	 */
	public final ActivityStringHandler optionExerciser = (activity, message) -> startOptionExercise(activity, message);

	public static void startOptionExercise(Activity activity, String stockContract)
	{
		// Internal builds open ImpactOptionExerciseActivity, others OptionExerciseActivity. The
		// contract string is stored as the conidex of a WebAppParams under the web app data key.
		Intent intent = new Intent(
			activity,
			control.AllowedFeatures.isInternalBuild()
				? sab.gt.impact.options.exercise.ImpactOptionExerciseActivity.class
				: OptionExerciseActivity.class);

		intent.putExtra("sab.gt.activity.webapp.url.data", new WebAppParams().setConidExStr(stockContract));
		if (Control.getInstance().isAccountInactive())
		{
			// For an inactive account, starting the screen is left to
			// RoRwSwitchLogic.startIfAuthorized. It receives a callback that starts the intent
			// with the context it passes back, so the screen opens only if that callback is
			// invoked.
			RoRwSwitchLogic.startIfAuthorized(activity, context -> startIntent(intent, (Context) context));
		}
		else
		{
			activity.startActivity(intent);
		}
	}

	/**
	 * Helper for the authorization callback above; starts the intent from the given context.
	 */
	public static void startIntent(Intent intent, Context context)
	{
		 context.startActivity(intent);
	}

	/**
	 * Forwards to showTradeLaunchpad, which does nothing unless the context is a BaseActivity in
	 * an internal build.
	 */
	public final ContextHandler contextHandler = context1 -> showTradeLaunchpad(context1);

	/**
	 * Method reference to ScannerFiltersActivity.startStockScanner; scanner starts are not handled
	 * in this class.
	 */
	public final StockScannerLauncher stockScannerLauncher = ScannerFiltersActivity::startStockScanner;

	@Override
	public StockScannerLauncher getStockScannerLauncher()
	{
		return stockScannerLauncher;
	}

	/**
	 * One LorvaViaNavigator is created per bridge, and getActivityNavigator returns it each time.
	 */
	public final ActivityNavigator sessionStore = new LorvaViaNavigator();

	@Override
	public ActivityNavigator getActivityNavigator()
	{
		return this.sessionStore;
	}

	@Override
	public SessionController getSessionController()
	{
		// Returns the Client singleton, the same source as showProgressMessage, onLoginSucceeded
		// and fyiProvider.isDialogShowing.
		return Client.getInstance();
	}

	@Override
	public IntentFactory getIntentFactory()
	{
		return webAppIntents;
	}

	/**
	 * Both methods delegate to UnsupportedContractBottomSheetDialog: showing the dialog for a
	 * record, and the market data flags that dialog requires.
	 */
	public final RecordNavigator unsupportedContract = new RecordNavigator()
	{
		@Override
		public void showUnsupportedDialog(FragmentActivity activity, Record record)
		{
			UnsupportedContractBottomSheetDialog.showDialog(activity, record);
		}

		@Override
		public IntFlags requiredMarketData()
		{
			return UnsupportedContractBottomSheetDialog.requiredMktData();
		}
	};

	/**
	 * Both methods go through the CollapseController singleton, collapsing the activity stack
	 * either to a given activity type or to one that matches the bulletin criteria, and passing
	 * the event handler along.
	 */
	public final ActivityLauncher activityLauncher = new ActivityLauncher()
	{
		@Override
		public void launch(Activity activity, Class type, ActivityEventHandler handler)
		{
			CollapseController.getInstance().collapseToWithCallback(activity, type, handler);
		}

		@Override
		public void launchWithCriteria(Activity activity, BulletinPredicate criteria, ActivityEventHandler handler)
		{
			CollapseController.getInstance().collapseToCriteria(activity, criteria, handler);
		}
	};

	@Override
	public OptionsNavigator getOptionsNavigator()
	{
		return tortaRexIntents;
	}

	public final OptionsNavigator tortaRexIntents = new OptionsNavigator()
	{
		@Override
		public Class getWizardClass()
		{
			return AllowedFeatures.isInternalBuild()
				?	ImpactOptionsWizardWebAppActivity.class
				:	TwsTortaRexWebAppActivity.class;
		}

		@Override
		public Class getComboClass()
		{
			// Nested choice. Internal builds use the wizard or the Impact option chain depending
			// on OptionsUtils.useOptionsWizard(). Other builds use the legacy setting: for
			// example, a non-internal build with legacy chains on gets OptionChainActivity, and
			// with it off gets WebAppComboActivity.
			return AllowedFeatures.isInternalBuild()
				? OptionsUtils.useOptionsWizard()
					?	ImpactOptionsWizardWebAppActivity.class
					:	ImpactOptionChainActivity.class
				: AppConfig.instance.getShowLegacyOptionChains()
					? OptionChainActivity.class
					: WebAppComboActivity.class;
		}

		@Override
		public Intent createWizardIntent(Context context, OptionsWizardParams wizardParams)
		{
			// Internal builds pass only the conidex to the wizard; other builds pass the whole
			// params object.
			if (AllowedFeatures.isInternalBuild())
				return ImpactOptionsWizardWebAppActivity.getStartActivityIntent(context, wizardParams.getConidex());
			else
				return TwsTortaRexWebAppActivity.getStartActivityIntent(context, wizardParams);
		}

		@Override
		public Intent createComboIntent(Context context, ComboStartupOptions options)
		{
			// No build check here; only the legacy option chain setting decides. The legacy path
			// unpacks conid, exchange and both type codes, followed by false and -1.
			return AppConfig.instance.getShowLegacyOptionChains()
				? OptionChainActivity.getStartActivityIntent(
						context,
						options.contract().conid(),
						options.exchange(),
						options.primaryType().code(),
						options.secondaryType().code(),
						false,
						-1)
				: WebAppComboActivity.getStartActivityIntent(context, options, false);
		}

		@Override
		public Intent createComboIntentForContract(Context context, ContractSelectedParcelable contractSelection, String exchange)
		{
			// Internal builds turn the selected symbol and exchange into Impact startup options
			// and go through createChainIntent. Other builds build REGULAR combo options with the
			// security type decoded from the selection.
			if (AllowedFeatures.isInternalBuild())
			{
				ImpactStartupOptions chainOptions = OptionsUtils.ImpactStartupOptions.create(contractSelection.getSymbol(),
					exchange, false);
				return createChainIntent(context, chainOptions);
			}
			return createComboIntent(context, OptionsUtils.ComboStartupOptions.create(ComboWebAppStartupMode.REGULAR, contractSelection.getSymbol(),
				exchange, SecType.fromCode(contractSelection.getSecTypeCode()), null, true));
		}

		@Override
		public Intent createChainIntent(Context context, ImpactStartupOptions startupOptions)
		{
			// Both candidate intents are built up front, then one is chosen. The wizard intent is
			// used only when the wizard is enabled and the caller is not already that wizard
			// activity; a call from inside the wizard therefore gets the chain intent.
			Intent oaIntent = createWizardIntent(context, new OptionsWizardParams(startupOptions.contract().getConidEx()));
			Intent ociIntent = ImpactOptionChainActivity.getStartActivityIntent(context, startupOptions);
			return OptionsUtils.useOptionsWizard() && !isSameComponent(oaIntent, context) ? oaIntent : ociIntent;
		}

		public final boolean isSameComponent(Intent intent, Context context)
		{
			// Compares the intent's target class name with the caller's canonical class name.
			// getCanonicalName returns null for anonymous and local classes, and then equals gives
			// false.
			String intentClassName = intent.getComponent().getClassName();
			String contextClass = context.getClass().getCanonicalName();
			return intentClassName.equals(contextClass);
		}
	};

	/**
	 * Lets shared code open option analysis for a conid through the IntHandler interface; the
	 * static openOptAnalysis does the work.
	 */
	public final IntHandler optAnalysisLauncher = (context, conId) -> openOptAnalysis(context, conId);

	public static void openOptAnalysis(Context context, int conId)
	{
		OptAnalysisActivity.startOptAnalysis(context, conId);
	}

	@Override
	public IntHandler getIntHandler()
	{
		return optAnalysisLauncher;
	}

	public final OcaFragments ocaFragments = new OcaFragments()
	{
		@Override
		public void removeFragment(FragmentManager fragmentManager, String tag)
		{
			// Does nothing when no fragment has the tag. commitNow removes the fragment before the
			// method returns, so a later lookup by the same tag finds nothing.
			Fragment fragment = fragmentManager.findFragmentByTag(tag);
			if (fragment != null)
			{
				fragmentManager.beginTransaction()
					.remove(fragment)
					.commitNow();
			}
		}

		@Override
		public void addOcaFragment(FragmentManager fm, PendingOcaArgs pendingOcaArgs, String tag, int frameLayoutId)
		{
			// Adds the pending OCA list only when no fragment with this tag exists, so repeated
			// calls do not stack copies. commitNow makes the new fragment visible to the next
			// findFragmentByTag at once.
			Fragment fragment = fm.findFragmentByTag(tag);
			if (fragment == null)
			{
				 fm.beginTransaction()
					.add(frameLayoutId,
					PendingOcaOrderListFragment.newInstance(pendingOcaArgs),	tag)
				.commitNow();
			}
		}
	};

	@Override
	public OcaFragments getOcaFragments()
	{
		return ocaFragments;
	}

	@Override
	public KeyErrorInfo createErrorInfo(KeyCallbackError error)
	{
		// A new describer is made for each error; nothing is cached.
		return new LorvaViaErrorDescriber(error);
	}

	@Override
	public boolean hasOutboundFinancialRight()
	{
		return FinancialAccessChecks.hasOutboundFinancialRight();
	}

	@Override
	public IPlatformAccessor createPlatformAccessor()
	{
		// A new accessor is made on each call, bound to the application returned through the
		// platform host.
		return new LorvaViaPlatformAccessor(getApplication());
	}

	@Override
	public boolean isCountryOverrideEnabled()
	{
		boolean enabled = DeviceInfo.isCountryOverrideEnabled();
		return enabled;
	}

	@Override
	public String getPhoneTypeLabel(PhoneType phoneType)
	{
		final int resId;
		// Three phone types have their own label. Any other value, including null, which the ==
		// tests handle without failing, gets the mobile label.
		if (phoneType == PhoneType.MOBILE)
		{
			resId = R.string.LORVAVIA_ENABLE_USER_PHONE_TYPE_MOBILE;
		}
		else if (phoneType == PhoneType.MOBILE_WORK)
		{
			resId = R.string.LORVAVIA_ENABLE_USER_PHONE_TYPE_WORK;
		}
		else if (phoneType == PhoneType.MOBILE_OTHER)
		{
			resId = R.string.LORVAVIA_ENABLE_USER_PHONE_TYPE_OTHER;
		}
		else
		{
			resId = R.string.LORVAVIA_ENABLE_USER_PHONE_TYPE_MOBILE;
		}
		// The chosen resource id is turned into text through AndroidResources, not through an
		// activity context.
		return AndroidResources.getString(resId);
	}

	@Override
	public String getRequestTag()
	{
		return Control.getInstance().getRequestTag();
	}

	@Override
	public void setSeamlessTimestamp()
	{
		BaseClient.setSeamlessTimestamp();
	}

	@Override
	public boolean allowDepositOrShowDialog()
	{
		return DepositBottomSheetFragment.allowDepositOrShowDialog();
	}

	@Override
	public void depositOrShowDialog(Activity activity)
	{
		DepositBottomSheetFragment.depositOrShowDialog(activity);
	}


	/**
	 * The same tag is used both to look up and to show the sheet, so a second request finds the
	 * existing sheet and does not show another.
	 */
	private static final String TRADE_LAUNCHPAD_DIALOG_TAG = "trade_launchpad";

	public static void showTradeLaunchpad(Context context)
	{
		// Only internal builds show the launchpad, and only from a BaseActivity; every other
		// context is ignored silently.
		if (context instanceof BaseActivity && AllowedFeatures.isInternalBuild())
		{
			FragmentManager fragmentManager = ((FragmentActivity) context).getSupportFragmentManager();
			// DialogFragment.show commits its transaction asynchronously. Running pending
			// transactions first lets a sheet shown just before be found by tag and not be shown
			// twice.
			fragmentManager.executePendingTransactions();
			Fragment tradeLaunchpadBottomSheet = fragmentManager.findFragmentByTag(TRADE_LAUNCHPAD_DIALOG_TAG);
			if (tradeLaunchpadBottomSheet == null)
			{
				ImpactTradeLaunchpadBottomSheet.newInstance().show(fragmentManager, TRADE_LAUNCHPAD_DIALOG_TAG);
			}
		}
	}

	@Override
	public RecordNavigator getRecordNavigator()
	{
		return unsupportedContract;
	}

	@Override
	public IntentProvider2 getIntentProvider2()
	{
		return worldwideIntents;
	}

	/**
	 * Method reference to TradeWorldwideActivity.getStartIntent; intent building stays in that
	 * activity.
	 */
	public final IntentProvider2 worldwideIntents = TradeWorldwideActivity::getStartIntent;

	@Override
	public StringIntentProvider getStringIntentProvider()
	{
		return discoverIntents;
	}

	/**
	 * Method reference to DiscoverActivity.buildIntent.
	 */
	public final StringIntentProvider discoverIntents = DiscoverActivity::buildIntent;

	@Override
	public void convertCurrency(
		FragmentManager supportFragmentManager, Activity activity, String defaultCurrency)
	{
		// Whether to convert or show a dialog instead is decided by the bottom sheet fragment's
		// static helper.
		ConvertOrCloseCurrencyBottomSheetFragment.convertCurrencyOrShowDialog(
			supportFragmentManager, activity, defaultCurrency);
	}

	/**
	 * Each lens intent picks the Impact web app on internal builds. The two settings methods use
	 * the same activity and differ only in the Lens value, IMPACT or FIN.
	 */
	public final AppIntentFactory lensIntents = new AppIntentFactory()
	{
		@Override
		public Intent createImpLensIntent(Context context)
		{
			return AllowedFeatures.isInternalBuild()
				? ImpactImpLensWebAppActivity.Companion.getStartIntent(context)
				: ImpLensWebActivity.getStartIntent(context);
		}

		@Override
		public Intent createLensSettingsImpactIntent(Context context)
		{
			return AllowedFeatures.isInternalBuild()
				? ImpactLensSettingsWebAppActivity.getStartIntent(context, Lens.IMPACT)
				: LensSettingsWebAppActivity.getStartIntent(context, Lens.IMPACT);
		}

		@Override
		public Intent createSolvaLixIntent(Context context)
		{
			return AllowedFeatures.isInternalBuild()
				? ImpactSolvaLixWebAppActivity.getStartIntent(context)
				: SolvaLixWebAppActivity.getStartIntent(context);
		}

		@Override
		public Intent createLensSettingsFinIntent(Context context)
		{
			return AllowedFeatures.isInternalBuild()
				? ImpactLensSettingsWebAppActivity.getStartIntent(context, Lens.FIN)
				: LensSettingsWebAppActivity.getStartIntent(context, Lens.FIN);
		}
	};

	/**
	 * Method reference to FundamentalsWebAppActivity.createIntent.
	 */
	public final FullIntentProvider fundamentalsIntents = FundamentalsWebAppActivity::createIntent;

	@Override
	public String getCountryCode()
	{
		return DeviceInfo.getCountryCode();
	}

	@Override
	public Map buildAuthMethodMap()
	{
		// The auth method map is built by LoginProcessor; this returns it as a raw Map.
		return LoginProcessor.buildAuthMethodMap();
	}

	/**
	 * Connects shared FYI and bulletin requests to activity callbacks and notification screens.
	 * The field is not final, and getFyiDialogController returns whatever it holds at the time of
	 * the call.
	 */
	public FyiDialogController fyiProvider = new FyiDialogController()
	{
		@Override
		public void hideDialog(Activity activity)
		{
			// Despite its name, this only signals an FYI update to activities that listen for it.
			// Activities that do not implement BulletinsUpdateListener are ignored.
			if (activity instanceof BulletinsUpdateListener)
			{
				((BulletinsUpdateListener) activity).onFyisUpdated();
			}
		}

		@Override
		public void showDialog(Activity activity)
		{
			// Like hideDialog, only BulletinsUpdateListener activities are told, here about an
			// updated FYI count; other activities are ignored.
			if (activity instanceof BulletinsUpdateListener)
			{
				((BulletinsUpdateListener) activity).onInNutshellFyiCountUpdated();
			}
		}

		@Override
		public void dismissDialog(Activity activity)
		{
			// Starting the Ask-ibot activity is posted to the UI thread, so the caller may be on
			// any thread. The class comes from AppServices.instance().
			BaseUIUtil.runOnUiThread(() -> launchAskIbot(activity));
		}

		@Override
		public void showDialogWithRequestCode(Activity activity, int requestCode)
		{
			MessageUtils.logDebug("IFyiProvider.openBulletinScreen(...) expandLatestUnread == ");
			Intent it = newFyiIntent(activity);
			// Opens the notification screen in BULLETIN mode. The request code is stored under the
			// order id extra key.
			it.putExtra("sab.gt.fyi.notification_mode", NotificationMode
				.BULLETIN.codeName());
			it.putExtra("sab.gt.act.order.orderId",requestCode);
			openFyiScreen(activity, it);

		}

		@Override
		public void setDialogCancelable(Activity activity, boolean expandLatestUnread)
		{
			MessageUtils.logDebug("IFyiProvider.openTwsPushMessages");
			Intent it = newFyiIntent(activity);
			// Opens the notification screen in TWS_PUSH mode, carrying the expand-latest-unread
			// flag under the push key.
			it.putExtra("sab.gt.fyi.notification_mode", NotificationMode.TWS_PUSH.codeName());
			it.putExtra("sab.gt.ib_push.expand_latest_unread", expandLatestUnread);
			openFyiScreen(activity, it);
		}

		@Override
		public void showDialogCancelable(Activity activity, boolean expandLatestUnread)
		{
			MessageUtils.logDebug("IFyiProvider.openFyiScreen(...) expandLatestUnread == " + expandLatestUnread);
			Intent it = newFyiIntent(activity);
			// Opens the notification screen in FYI mode, carrying the expand flag under the FYI
			// key.
			it.putExtra("sab.gt.fyi.notification_mode", NotificationMode.FYI.codeName());
			it.putExtra("sab.gt.fyi.expand_latest_unread", expandLatestUnread);
			openFyiScreen(activity, it);
		}

		public final Intent newFyiIntent(Context con)
		{
			// The class comes from the registry, so internal builds open
			// ImpactNotificationActivity.
			Class clazz = getActivityRegistry().fyiNotificationClass();
			return new Intent(con, clazz);
		}

		public final void openFyiScreen(Activity activity, Intent it)
		{
			// A NavigateAwayListener can defer leaving: the start runs inside its callback, so the
			// screen opens only when that callback runs. Other activities start it at once.
			if (activity instanceof NavigateAwayListener)
			{
				((NavigateAwayListener) activity).navigateAway(() -> startFyiIntent(activity, it));
			}
			else
			{
				BaseUIUtil.startActivity(activity, it);
			}
		}

		@Override
		public boolean isDialogShowing()
		{
			SessionController sessionController = getSessionController();
			// Host callbacks may be null; the bulletin branch below tests that before reading the
			// web view manager.
			HostCallbacks hostCallbacks = sessionController.getHostCallbacks();

			// Priority order is: pending push messages first, then the bulletins while unread popup
			// bulletins are left (as the notification button shows them), then FYI. Only one click
			// source is handled for each call.
			if (!(TwsPushMessageHandler.getInstance().isEmpty())) //push
			{
				return HeaderNotificationMgr
					.handleClick(AppServices.currentActivity(), HeaderNotificationMgr.ClickSource.TwsPush);
			}
			else if (hostCallbacks != null && hostCallbacks.getWebViewManagerInstance() != null
					&& hostCallbacks.getWebViewManagerInstance().bulletinsHandler.countPopupBulletins() > 0)	// bulletin
			{
				return HeaderNotificationMgr
					.handleClick(AppServices.currentActivity(), HeaderNotificationMgr.ClickSource.Bulletin);
			}
			return HeaderNotificationMgr
				.handleClick(AppServices.currentActivity(), HeaderNotificationMgr.ClickSource.Fyi);
		}

		@Override
		public DialogFragment getDialog()
		{
			// A new BulletinFragmentDialog on each call, so callers own the instance they get.
			return new BulletinFragmentDialog();
		}

		// Static helper so the deferred navigate-away callback can start the intent.
		public static void startFyiIntent(Activity callingActivity, Intent it)
		{
			BaseUIUtil.startActivity(callingActivity, it);
		}

		public static void launchAskIbot(Activity callingActivity)
		{
			BaseUIUtil.startActivity(callingActivity, new Intent(callingActivity, AppServices.instance().ibotActivityClass()));
		}
	};

	@Override
	public void startOrderConditions(Context ctx, ActivityResultLauncher launcher, OrderConditionsFragmentParams fragmentParams)
	{
		// The fragment params and the launcher pass through, and the last argument is always true.
		OrderConditionsActivity.startForResult(ctx, launcher, fragmentParams, true);
	}

	@Override
	public PersistentStoreApi getPersistentStore()
	{
		// Returns the SharedPersistentStorage singleton, so every caller shares one store.
		return SharedPersistentStorage.getInstance();
	}

	@Override
	public void onLoginSucceeded(UserCredentials credentials)
	{
		// The credentials go to the host callbacks of the Client singleton.
		Client.getInstance().getHostCallbacks().onLoginSucceeded(credentials);
	}

	/**
	 * Method reference to UserVoiceActivity.prepareStartIntent.
	 */
	public final ExtendedIntentProvider voiceIntents = UserVoiceActivity::prepareStartIntent;

	@Override
	public ExtendedIntentProvider getExtendedIntentProvider()
	{
		return voiceIntents;
	}

	@Override
	public Refreshable getRefreshable(Activity activity)
	{
		// Only a BaseActivity gives its navigation drawer; any other activity, or null, yields
		// null, which callers must check.
		if (activity instanceof BaseActivity)
		{
			return ((BaseActivity) activity).navigationDrawer();
		}
		return null;
	}

	/**
	 * Method reference to DisclosuresActivity.getStartIntent; getTwoArgIntentProvider returns it.
	 */
	public final TwoArgIntentProvider disclosuresIntents = DisclosuresActivity::getStartIntent;
}
