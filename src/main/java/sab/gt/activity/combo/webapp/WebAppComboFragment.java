/*
 * Drives the option chain web app from one parcelable of combo startup options stored in the
 * fragment arguments: prepareStartArgs writes it, webappStartParams reads it back, and the
 * subscription, search rule and web app bindings all derive from it.
 * createWebDrivenWebAppProcessor turns the options and the subscription's local settings into the
 * facade and bind data handed to the web app. On view creation a privacy snackbar may appear
 * before the disclaimer listener fires. The configuration menu can offer a revert to the legacy
 * chain in either host activity.
 */
package sab.gt.activity.combo.webapp;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

import control.AllowedFeatures;

import app.combo.webapp.ComboSubscription;

import app.dialogs.BaseInfoDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import sab.gt.activity.contractdetails4.ContractDetailsActivity4;
import sab.gt.activity.contractdetails4.OptionChainDisclaimerBottomSheet;
import app.activity.webdriver.WebDrivenFragment;
import sab.gt.app.R;
import app.shared.activity.base.BaseSubscription;
import sab.gt.shared.activity.configmenu.ConfigMenuProvider;
import sab.gt.shared.activity.configmenu.PageConfigContext;
import app.trader.shared.options.OptionsUtils;

import app.shared.persistent.AppConfig;

import text.CoreUtils;

import utils.PrivacyModeSnackbar;

import app.contract2.ContractDescriptor;

import sab.gt.activity.melneno.restapiwebapp.WebAppProcessor;

import webdriver.WebAppType;

public class WebAppComboFragment<SubsT extends ComboSubscription> extends WebDrivenFragment<SubsT> implements ConfigMenuProvider {

	/**
	 * Single key under which the whole startup options object travels in arguments and intent
	 * extras.
	 */
	private static final String INTENT_START_PARAM_KEY = "WebAppComboFragment.startParams";

	@SuppressWarnings("unchecked")
	@Override
	public SubsT createSubscription(BaseSubscription.SubscriptionKey key, Object... params) {
		// The key and the fragment arguments decide the subscription; the extra params are
		// ignored.
		return createSubscriptionInstance(key, requireArguments());
	}

	@Override
	public String loggerName() {
		return "WebAppComboFragment";
	}

	private void openLegacyOptionsChainScreen() {
		FragmentActivity activity = getActivity();
		// Checked against both hosts in turn; any other host makes this a no-op.
		if (activity instanceof WebAppComboActivity) {
			((WebAppComboActivity)activity).openLegacyOptionsChainScreen();
		}
		if (activity instanceof ContractDetailsActivity4) {
			((ContractDetailsActivity4) activity).openLegacyOptionsChainScreen();
		}
	}

	public static Bundle prepareStartArgs(@NonNull Bundle bundle, @NonNull OptionsUtils.ComboStartupOptions startupOptions) {
		bundle.putParcelable(INTENT_START_PARAM_KEY, startupOptions);
		return bundle;
	}

	public static OptionsUtils.ComboStartupOptions webappStartParams(Bundle bundle) {
		if (bundle == null) {
			throw new IllegalArgumentException("Bundle with parameters is missed");
		}
		OptionsUtils.ComboStartupOptions result;
		// API 33 and later use the typed getParcelable; older versions use the untyped call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			result = bundle.getParcelable(INTENT_START_PARAM_KEY, OptionsUtils.ComboStartupOptions.class);
		} else {
			result = bundle.getParcelable(INTENT_START_PARAM_KEY);
		}
		// A null bundle and a bundle lacking the entry both end in IllegalArgumentException, so
		// callers never get null.
		if (result == null) {
			throw new IllegalArgumentException("Mandatory param missed in fragment arguments");
		}
		return result;
	}

	@Override
	public boolean allowGlobalSearch() {
		// Global search needs both the base permission and a startup mode whose inline search is
		// visible.
		return super.allowGlobalSearch() && webappStartParams(requireArguments()).getMode().inlineSearchVisible();
	}

	@Override
	public List<PageConfigContext> configItemsList() {
		List<PageConfigContext> items = new ArrayList<>();
		if (AppConfig.instance.getSwitchToLegacyOptionsChainEnabled()) {
			// Like openLegacyOptionsChainScreen, this action reaches either host activity,
			// and the dialog is dismissed either way.
			items.add(new PageConfigContext(R.string.REVERT_TO_LEGACY, PageConfigContext.PageConfigType.ACTION, () -> {
				openLegacyOptionsChainScreen();
				dismissPageConfigurationDialog();
			}, null, "RevertToLegacy", null));
			items.add(new PageConfigContext(PageConfigContext.PageConfigType.SEPARATOR));
		}
		return items;
	}

	@Override
	public boolean configItemsPresent() {
		// True when either the legacy switch or the platform feature is enabled, so the menu can
		// be present while configItemsList adds nothing.
		return AppConfig.instance.getSwitchToLegacyOptionsChainEnabled() || AllowedFeatures.isPlatformFeatureEnabled();
	}

	public SubsT createSubscriptionInstance(BaseSubscription.SubscriptionKey key, Bundle params) {
		OptionsUtils.ComboStartupOptions startParams = webappStartParams(params);
		// Always builds a plain ComboSubscription and casts it to SubsT unchecked.
		return (SubsT) new ComboSubscription(key, startParams);
	}

	@Override
	public WebAppType webappType() {
		return WebAppType.IServer_SSO_JSI;
	}

	@Override
	public WebAppProcessor createWebDrivenWebAppProcessor() {
		// facade holds only the option_chain_facade choice for selection modes; bindData always
		// carries the underlying conid and both type values.
		Map<String, Object> facade = new HashMap<>();
		Map<String, Object> bindData = new HashMap<>();
		OptionsUtils.ComboStartupOptions options = webappStartParams(requireArguments());
		bindData.put("underlyingConid", options.getUnderlying().getConId());
		bindData.put("underlyingType", options.getUnderlyingType().getValue());
		bindData.put("optionType", options.getOptionType().getValue());
		Pair<ContractDescriptor, ?> rolloverPair = options.getRolloverPair();
		// Example: SINGLE_SELECTION adds option_chain_facade = single_selection to facade;
		// ROLLOVER without a rollover pair, and any mode not listed, add nothing.
		switch (options.getMode()) {
			case ROLLOVER:
				if (rolloverPair != null) {
					bindData.put("rolloverMode", true);
					// The pair's second value goes in as is and its first supplies the rolled
					// contract's conid.
					bindData.put("rolloverPosition", rolloverPair.second);
					bindData.put("rolloverConid", rolloverPair.first.getConId());
				}
				break;
			case SINGLE_SELECTION:
				facade.put("option_chain_facade", "single_selection");
				break;
			case MULTIPLE_SELECTION:
				facade.put("option_chain_facade", "multi_selection");
				break;
		}
		String settingsJSONString = getOrCreateSubscription().getLocalSettings();
		// Settings go through only when they have text (CoreUtils.isNotBlank = has text); a parse
		// failure falls back to sending the raw string.
		if (CoreUtils.isNotBlank(settingsJSONString)) {
			try {
				bindData.put("settings", new JSONObject(settingsJSONString));
			} catch (JSONException ex) {
				logger().err("WebAppComboFragment.createWebDrivenWebAppProcessor can't parse local settings as JSON. Local settings: " + settingsJSONString);
				bindData.put("settings", settingsJSONString);
			}
		}
		return WebAppProcessor.newInstance(this, facade, bindData);
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		ComboSubscription subscription = getSubscription();
		// New extras only reconfigure a subscription that is already ready; otherwise they are
		// ignored here.
		if (subscription != null && subscription.isReady()) {
			Bundle extras = intent.getExtras();
			if (extras == null) {
				logger().err(".onNewIntent extras is null. Screen will not be reconfigured");
				return;
			}
			// Reconfigure before refresh, so the refresh uses the new startup options.
			subscription.reConfigure(webappStartParams(extras));
			subscription.refresh();
		}
	}

	@Override
	public void onViewCreatedGuarded(@NonNull View view, @Nullable Bundle savedInstanceState) throws JSONException {
		super.onViewCreatedGuarded(view, savedInstanceState);
		// showForFragmentWithCallback reports whether a snackbar appeared; the dismissal callback
		// and the check below make the disclaimer listener fire after the snackbar goes, or at
		// once when none was shown.
		boolean isSnackbarShown = new PrivacyModeSnackbar().showForFragmentWithCallback(
				this,
				findViewById(R.id.tws_web_view),
				new BaseTransientBottomBar.BaseCallback<Snackbar>() {

					@Override
					public void onDismissed(Snackbar transientBottomBar, int event) {
						super.onDismissed(transientBottomBar, event);
						getOrCreateSubscription().getDisclaimerListener().show();
					}
				}
		);
		if (!isSnackbarShown) {
			getOrCreateSubscription().getDisclaimerListener().show();
		}
	}

	@Override
	public boolean privacyModeSupport() {
		return true;
	}

	/** The subscription decides (ComboSubscription.needsDisclaimer: not shown yet for it; sections may refuse it). */
	public boolean showDisclaimer() {
		return getOrCreateSubscription().needsDisclaimer();
	}

	public void showDisclaimerIfNeeded() {
		if (showDisclaimer()) {
			// Shows the disclaimer sheet only when the subscription asks for it, no sheet with its
			// tag is already attached and its dialog id is not flagged; only then is the selection
			// marked as made.
			FragmentManager manager = getChildFragmentManager();
			Fragment f = manager.findFragmentByTag(OptionChainDisclaimerBottomSheet.getTAG());
			if (f == null) {
				OptionChainDisclaimerBottomSheet dialog = OptionChainDisclaimerBottomSheet.newInstance();
				if (!BaseInfoDialog.isFlagged(dialog.dialogId())) {
					dialog.show(manager, OptionChainDisclaimerBottomSheet.getTAG());
					getOrCreateSubscription().setSelectionMade(true);
				}
			}
		}
	}
}
