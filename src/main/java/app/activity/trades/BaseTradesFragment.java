/*
 * Base fragment for a trades list. It exposes the subscription's filter and builds the page
 * configuration menu, which can hold up to three groups: a tax-lot web app action, an
 * enhanced-trades switch, and a trade push-ads setting row placed between two separators.
 * refreshTradePushAds registers m_fyiCallback, and that callback writes the FYI setting into the
 * fragment arguments. configItemsList and configItemsPresent later read the setting back from
 * there. openTradeDetails packs a TradeRow into intent extras under the same keys that
 * BaseTradeDetailsActivity reads.
 */
package app.activity.trades;

import app.config.AppServices;
import app.contract2.ContractDescription2;
import app.contract2.ContractDescriptor;
import app.contract2.ContractDetails;
import app.contract2.SecType;
import app.contract.state.ContractSelectedParcelable;
import app.compat.AndroidResources;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import control.Control;
import control.AllowedFeatures;
import control.OrderTicket;

import feature.fyi.lib.model.InternedIdentifier;

import orders.list.CaseInsensitiveKey;

import app.fyi.FYIManager;

import fyi.config.FyiSettingConf;

import java.util.ArrayList;
import java.util.List;

import app.activity.base.BaseFragment;
import app.activity.base.FeedbackHost;
import sab.gt.activity.config.SettingsActivity;
import sab.gt.activity.fyi.BaseFyiSettingsFragment;
import sab.gt.activity.jaltavio.OrdersTradesFragment;
import sab.gt.app.R;
import sab.gt.impact.transactionhistory.ImpactTradeDetailsActivity;
import sab.gt.shared.activity.config.SettingScreen;
import sab.gt.shared.activity.configmenu.ConfigMenuProvider;
import sab.gt.shared.activity.configmenu.PageConfigContext;
import shared.app.BaseClient;
import app.trader.shared.options.OptionsUtils;
import sab.gt.shared.orderstrades.OrdersTradesUtils;
import app.shared.persistent.AppConfig;
import app.shared.util.ConfigurationBundles;

import app.jaltavio.TradesSubscriptionBase;

import rentenex.TradeRecord;

import utils.FeaturesHelper;

public abstract class BaseTradesFragment<T extends TradesSubscriptionBase> extends BaseFragment<T> implements ConfigMenuProvider {

	/**
	 * Writes FYI setting results into this fragment's arguments bundle. accept casts its input to
	 * FyiSettingConf, so any other type would throw ClassCastException.
	 */
	private final FYIManager.SettingCallback m_fyiCallback = new FYIManager.SettingCallback() {
		@Override
		public void onSetting(InternedIdentifier category) {
			ConfigurationBundles.putConfiguration(getArguments(), category);
		}

		@Override
		public void accept(Object fyiSettingConf) {
			onSettingReceived((FyiSettingConf) fyiSettingConf);
		}

		public void onSettingReceived(FyiSettingConf fyiData) {
			ConfigurationBundles.putConfigurationWithEnabled(getArguments(), fyiData.getName(), fyiData.getEnabled());
		}
	};

	public CaseInsensitiveKey filter() {
		return getOrCreateSubscription().getTradesFilter();
	}

	public boolean filter( CaseInsensitiveKey assetType, boolean b ) {
		return getOrCreateSubscription().setFilter(assetType, b);
	}

	/**
	 * True when this fragment's arguments or its parent's arguments hold local search text, or
	 * when this fragment's own arguments hold a conid exchange.
	 */
	private boolean isInSearchByConIdExOrSearchByExactSymbolMode() {
		final Fragment parent = getParentFragment();
		return OrdersTradesUtils.hasLocalSearchText(getArguments()) ||
				(parent != null && OrdersTradesUtils.hasLocalSearchText(parent.getArguments())) ||
				OrdersTradesUtils.hasConidExchange(getArguments());
	}

	private boolean isSearchByConIdEx() {
		final Bundle bundleArgs = getArguments();
		return OrdersTradesUtils.hasConidExchange(bundleArgs);
	}

	/**
	 * Returns false while the cache manager has the web app disabled. When the list is filtered to
	 * one conid exchange, it is allowed only for standard security types. Any other case allows
	 * it.
	 */
	public boolean taxOptimizerWebAppAllowed() {
		if (!Control.getInstance().getCacheManager().isTaxOptimizerWebappEnabled()) {
			return false;
		}

		final Bundle bundleArgs = getArguments();
		if (bundleArgs != null && isSearchByConIdEx()) {
			final List<SecType> allowedTypes = SecType.getStandardTypes();

			final String secType = bundleArgs.getString("sab.gt.activity.secType");
			SecType type = SecType.fromCode(secType);

			// Resolve the sec type from the contract record
			if (type == SecType.UNKNOWN) {
				final String conidEx = bundleArgs.getString("sab.gt.activity.conidExchange");

				final ContractDescriptor descriptor = new ContractDescriptor(conidEx);
				type = SecType.fromCode(Control.getInstance().ensureLiveRecords().lookup(descriptor, null, null).getSecType());
			}

			return allowedTypes.contains(type);
		}

		return true;
	}

	@Override
	public List<PageConfigContext> configItemsList() {
		final List<PageConfigContext> list = new ArrayList<>();

		if (taxOptimizerWebAppAllowed()) {
			final Runnable tto = () -> {
				Activity act = getActivity();

				if (act != null) {
					final Intent webAppStartupIntent;
					// A contract-filtered list opens the web app for that contract; an unfiltered
					// list opens it in single-selection mode.
					if (isSearchByConIdEx()) {
						Bundle bundleArgs = getArguments();
						if (bundleArgs == null) {
							logger().err(".configItemsList Can't open TAX optimizer webapp due arguments missed");
							return;
						}
						final String conidEx = bundleArgs.getString("sab.gt.activity.conidExchange");
						final int conid      = ContractDescriptor.parseConId(conidEx);

						// When the hosting activity's intent carries a selected contract, its
						// quote gives the symbol, and the contract details supply the description,
						// or null if there are none. Without one, the record found by conid
						// supplies the symbol and its status in the same argument positions.
						final ContractSelectedParcelable tc = ContractSelectedParcelable.fromIntent(act.getIntent());
						if (tc != null) {
							final ContractDescription2 quote = tc.getQuote();
							final ContractDetails cd = Control.getInstance().getRecordFromOrder(quote).getContractDetails();
							webAppStartupIntent = AppServices.getInstance().createWebAppIntentForContract(
									act,
									conid,
									quote.getSymbol(),
									(cd != null) ? cd.getDescription() : null,
									null,
									null
							);
						}
						else {
							final OrderTicket order = Control.getInstance().getRecordByConid(conidEx);
							webAppStartupIntent = AppServices.getInstance().createWebAppIntentForContract(
									act,
									conid,
									order.getSymbol(),
									order.getStatus(),
									null,
									null
							);
						}
					}
					else {
						webAppStartupIntent = AppServices.getInstance().createWebAppIntent(act, OptionsUtils.ComboWebAppStartupMode.SINGLE_SELECTION);
					}

					roRwSwitchLogic()
							.startActivity(webAppStartupIntent);
				} else {
					logger().err(".configItemsList Can't open TAX optimizer webapp due can't get activity to start");
				}
			};
			list.add(
				new PageConfigContext(
					AndroidResources.getString(R.string.CHANGE_TAX_LOTS),
					PageConfigContext.PageConfigType.ACTION,
					tto,
					null,
					"WebTaxOptimizer"
				)
			);
		}

		// Toggles between legacy and enhanced trades. Enhanced with the first-time flag set: the
		// flag is cleared, legacy is turned on, and the feedback form opens without a reload.
		// Enhanced without the flag: legacy is turned on and the list reloads. Legacy: it switches
		// back to enhanced and reloads. Nothing happens without a host activity.
		final Runnable onTradesByModeChanged = () -> {
			FeedbackHost baseActivity = getBaseActivity();
			if (baseActivity != null) {
				if (!AppConfig.instance.shouldShowLegacyTradesScreen()) {
					if (AppConfig.instance.getSwitchToLegacyTradesFirstTime()) {
						AppConfig.instance.setSwitchToLegacyTradesFirstTime(false);
						AppConfig.instance.setShowLegacyTradesScreen(true);

						baseActivity.startFeedbackForm();
					} else {
						AppConfig.instance.setShowLegacyTradesScreen(true);
						refreshTradesFragment();
					}
				} else {
					AppConfig.instance.setShowLegacyTradesScreen(false);
					refreshTradesFragment();
				}
			}
		};
		// The switch appears only when legacy trades are enabled, old trades are not forced and no
		// search or contract filter is applied. It shows checked while the enhanced screen is
		// active.
		if (AppConfig.instance.isLegacyTradesEnabled() && !OrdersTradesFragment.forceOldTrades()) {
			if (!filterApplied()) {
				list.add(
					new PageConfigContext(
						AndroidResources.getString(R.string.ENHANCED_TRADES_SCREEN),
						PageConfigContext.PageConfigType.SWITCH_DISMISS,
						onTradesByModeChanged,
						!AppConfig.instance.shouldShowLegacyTradesScreen(),
						null
					)
				);
			}
		}

		// Non-null only after m_fyiCallback has stored a setting in the arguments; the same
		// separator type is added before and after the row.
		ConfigurationBundles.ConfigurationData configuration = ConfigurationBundles.getConfiguration(getArguments());
		if (configuration != null) {
			PageConfigContext.PageConfigType separatorType;
			list.add(new PageConfigContext(separatorType = PageConfigContext.PageConfigType.SEPARATOR));

			list.add(new PageConfigContext(
					R.layout.trade_push_adv_config_item,
					(itemView, configMenu) -> {
						TextView title = itemView.findViewById(R.id.item_title);
						TextView state = itemView.findViewById(R.id.item_state);

						title.setText(configuration.getName());

						Boolean enabled = configuration.getEnabled();
						// With a null enabled value the state text is left as the layout set it.
						if (enabled != null) {
							state.setText(AndroidResources.getString(enabled ? R.string.On : R.string.Off));
						}

						itemView.setOnClickListener(v -> {
							// Opens the notification settings scrolled to the "TP" section, then
							// dismisses the config menu.
							SettingsActivity.startConfigurationActivityWithSubScreen(requireActivity(), SettingScreen.NOTIFICATION, BaseFyiSettingsFragment.scrollBundle("TP"));
							configMenu.dismissPageConfigurationDialog();
						});
					},
					null
			));

			list.add(new PageConfigContext(separatorType));
		}

		return list;
	}

	@Override
	public boolean configItemsPresent() {
		// The menu counts as present if any source would add items. The push ads check reads the
		// same arguments that configItemsList reads.
		return ConfigMenuProvider.super.configItemsPresent()
				|| taxOptimizerWebAppAllowed()
				|| ConfigurationBundles.getConfiguration(getArguments()) != null;
	}

	/**
	 * Checks only this fragment's own arguments, unlike
	 * isInSearchByConIdExOrSearchByExactSymbolMode, which also reads the parent's.
	 */
	public boolean filterApplied() {
		final Bundle bundleArgs = getArguments();
		return OrdersTradesUtils.hasLocalSearchText(bundleArgs) || OrdersTradesUtils.hasConidExchange(bundleArgs);
	}

	public abstract void filterChanged();
	public abstract void refreshUponResumeIfNeeded();
	public abstract void resetFilter();
	public abstract void onExitFromParameterizedQueryContractSearch();
	public abstract void onEnterParameterizedQueryContractSearch();

	@Override
	public void onResumeGuarded() {
		// Subclasses get to refresh before the base resume logic runs.
		refreshUponResumeIfNeeded();
		super.onResumeGuarded();
	}

	public void openTradeDetails( TradeRow tradeRow ) {
		SecType info = tradeRow.getContractInfo();

		final boolean isBond = SecType.isBond(info);
		TradeRecord trade = tradeRow.getTrade();
		// Internal builds open the impact variant of the details screen.
		final Intent intent = new Intent(getActivity(), AllowedFeatures.isInternalBuild() ? ImpactTradeDetailsActivity.class : TradeDetailsActivity.class);

		intent.putExtra("sab.gt.trade.execId", tradeRow.getOrderId());
		intent.putExtra(
				"sab.gt.trade.info",
				isBond ? trade.getSource() : tradeRow.getDescription()
		);
		intent.putExtra(
				"sab.gt.trade.symbol",
				isBond ? trade.getSource() : tradeRow.getTitle()
		);
		intent.putExtra(
				"sab.gt.trade.time",
				trade.getCommission()
		);
		intent.putExtra("sab.gt.activity.secType", info.toString());
		intent.putExtra("sab.gt.trade.liquidation", tradeRow.isCancelled());
		startActivity(intent);
	}

	public void refreshTradePushAds() {
		// Watching starts only when the feature is enabled and a FYI manager exists; results reach
		// the arguments through m_fyiCallback.
		if (FeaturesHelper.getInstance().isTradePushAdsEnabled()) {
			final FYIManager fyiManager = BaseClient.getInstance().getFyiManager();

			if (fyiManager != null) {
				fyiManager.watchSetting("TP", m_fyiCallback);
			}
		}
	}

	public void refreshTradesFragment() {
		Fragment parentFragment = getParentFragment();

		// Only an OrdersTradesFragment parent can reload the list; with any other parent, or none,
		// nothing happens.
		if (parentFragment instanceof OrdersTradesFragment) {
			((OrdersTradesFragment) parentFragment).reloadTradesFragment();
		}
	}

	public void resubscribe() {
		getOrCreateSubscription().resubscribe();
	}
}
