/*
 * Hosts WebAppComboFragment for the web-based option chain, passing it the intent extras that
 * getStartActivityIntent builds from the combo startup options plus a picking flag. On creation
 * and on each new intent the title header is filled from those options, and on a fresh start the
 * try-spreads sheet appears while its first-time flag is still set. The legacy option chain can
 * replace this screen through openLegacyOptionsChainScreen, and a successful combo result closes
 * it.
 */
package sab.gt.activity.combo.webapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import contract.OptionsWizardMode;

import control.Control;

import text.CoreUtils;

import app.optionchain2.OptionChainHelper;

import sab.gt.activity.combo.OptionChainActivity;
import app.activity.webdriver.WebDrivenFragmentActivity;
import sab.gt.app.R;
import app.trader.shared.options.OptionsUtils;
import app.shared.persistent.AppConfig;
import app.shared.util.BaseUIUtil;
import app.shared.util.RequestCodes;

import app.root.UiHelper;

public class WebAppComboActivity extends WebDrivenFragmentActivity<WebAppComboFragment> {

	private TextView m_headerExchange;
	private TextView m_headerSymbol;

	@Override
	public WebAppComboFragment createFragment() {
		WebAppComboFragment f = new WebAppComboFragment();
		f.setArguments(getIntent().getExtras());
		return f;
	}

	@Override
	public boolean isNavigationRoot() {
		return false;
	}

	@Override
	public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
		// A successful combo result closes this screen as well; super still receives every result.
		if (resultCode == Activity.RESULT_OK && requestCode == RequestCodes.COMBO_RESULT) {
			finish();
		}
		super.onActivityResultGuarded(requestCode, resultCode, data);
	}

		@Override
		public void onCreateGuarded(Bundle savedInstanceState) {
			super.onCreateGuarded(savedInstanceState);
			// Phones are locked to sensor portrait once layout finishes; tablets keep free
			// rotation.
			if (!BaseUIUtil.isTablet(this)) {
				UiHelper.lockOrientationAfterLayout(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			}
			View header = findViewById(R.id.header_label);
			if (header != null) {
				m_headerExchange = header.findViewById(R.id.exchange);
				m_headerSymbol = header.findViewById(R.id.symbol);
			}
			Bundle extras = null;
			Intent intent = getIntent();
			if (intent != null) {
				extras = intent.getExtras();
			}
			// Without extras the header is left as inflated and only an error is logged.
			if (extras != null) {
				setupHeader(extras);
			} else {
				logger().err(".onCreateGuarded header doesn't setup. Intent extras absent");
			}
			// Skipped when the state is restored and while finishing; because the flag is cleared
			// only in the sheet's onDismiss, every fresh open shows it again until the user
			// dismisses it once.
			if (AppConfig.instance.getLegacyOptionChainsFirstTime() && !states().isRestored()) {
				if (!isFinishing()) {
					TrySpreadsBottomSheet sheet = new TrySpreadsBottomSheet();
					sheet.show(getSupportFragmentManager(), "");
				}
			}
		}

	public static Intent getStartActivityIntent(Context context, OptionsUtils.ComboStartupOptions startupOptions, boolean pickingActive) {
		Bundle extras = WebAppComboFragment.prepareStartArgs(new Bundle(), startupOptions);
		Intent i = new Intent();
		i.setClass(context, WebAppComboActivity.class);
		// Read back in openLegacyOptionsChainScreen with false as the default.
		i.putExtra("sab.gt.selectcontract.target.activity", pickingActive);
		i.putExtras(extras);
		return i;
	}

	private void setupHeader(Bundle extras) {
		// Throws IllegalArgumentException if the startup options are absent, so extras without
		// them fail here rather than just logging.
		OptionsUtils.ComboStartupOptions options = WebAppComboFragment.webappStartParams(extras);
		String symbol = options.getSymbol();
		// The exchange label shows the underlying's symbol; a blank value hides that label, as a
		// blank symbol hides its own.
		String exchange = options.getUnderlying().getSymbol();
		if (m_headerSymbol != null) {
			if (CoreUtils.isNotBlank(symbol)) {
				m_headerSymbol.setVisibility(View.VISIBLE);
				BaseUIUtil.setDescriptionByMode(m_headerSymbol, symbol, "SYMBOL");
				m_headerSymbol.setText(BaseUIUtil.bidiWrapDefault(symbol));
			} else {
				m_headerSymbol.setVisibility(View.GONE);
			}
		} else {
			logger().err(". setupHeader symbol was not setup. Text view was not found");
		}
		if (m_headerExchange != null) {
			if (CoreUtils.isNotBlank(exchange)) {
				m_headerExchange.setVisibility(View.VISIBLE);
				BaseUIUtil.setDescriptionByMode(m_headerExchange, exchange, "EXCHANGE");
				m_headerExchange.setText(exchange);
			} else {
				m_headerExchange.setVisibility(View.GONE);
			}
		} else {
			logger().err(". setupHeader exchange was not setup. Text view was not found");

		}
	}

	@Override
	public int customTitleLayoutId() {
		return R.layout.window_title_combo_builder_in_web_app;
	}

	@Override
	public void onNewIntentGuarded(Intent intent) {
		Bundle extras = null;
		if (intent != null) {
			extras = intent.getExtras();
		}
		if (extras != null) {
			// The header is refreshed before super hands the intent on.
			setupHeader(extras);
		} else {
			logger().err(".onNewIntentGuarded header doesn't setup. Intent extras absent");
		}
		super.onNewIntentGuarded(intent);
	}

	public void openLegacyOptionsChainScreen() {
		// Marks the legacy chain as the chosen view, opens OptionChainActivity with the
		// underlying, symbol, types and picking flag taken from this activity's launch extras,
		// logs the switch and then finishes this activity.
		AppConfig.instance.setShowLegacyOptionChains(Boolean.TRUE);
		Bundle bundle = getIntent().getExtras();
		OptionsUtils.ComboStartupOptions options = WebAppComboFragment.webappStartParams(bundle);
		Intent intent = OptionChainActivity.getStartActivityIntent(
				getContext(),
				options.getUnderlying().getDescriptor(),
				options.getSymbol(),
				options.getUnderlyingType().getValue(),
				options.getOptionType().getValue(),
				bundle.getBoolean("sab.gt.selectcontract.target.activity", false),
				Integer.MIN_VALUE,
				false
		);
		startActivityForResult(intent, RequestCodes.LEGACY_OPTION_CHAIN);
		Control.getInstance().ensureSessionStats().logEvent("LegacyToolOption", options.getUnderlying().getDescriptor());
		finish();
	}

	@Override
	public String screenNameForFeedback() {
		return "Option chain";
	}

	@Override
	public void startSearch() {
		// Search opens the combo picker in DO_NOT_ADD wizard mode.
		Intent intent = OptionChainHelper.createComboIntent(this);
		intent.putExtra("sab.gt.intent.option.wizard.mode", OptionsWizardMode.DO_NOT_ADD.getId());
		startActivity(intent);
	}
}
