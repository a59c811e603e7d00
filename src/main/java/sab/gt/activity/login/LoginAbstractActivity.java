/*
 * Sets up the shared login screen and routes its events to a login logic object that each subclass
 * supplies through provideLoginLogic. On create it sets the window background and content layout,
 * then the username and password fields, then a backdoor view. After that it passes login clicks,
 * dialogs and resume/stop events to the logic. The logic is created after setContentView and
 * before initUsername, which calls into it; startLogin and validatePaidUserCredentials use it
 * without a null check. The background drawable and its lazily built color filter live from create
 * to destroy. The Autofill context is cancelled once, at whichever of onStop or onDestroy first
 * runs while finishing.
 */
package sab.gt.activity.login;

import android.app.Dialog;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewStub;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.auth.token.AuthResultHandler;
import app.bulletin.LoginCallbacks;
import app.client.Client;
import app.client.LoginSubscription;

import com.connection.auth2.LoadedTokenDataList;

import control.AllowedFeatures;
import control.Control;
import control.LoginTelemetryBase;

import app.activity.base.BaseActivity;
import app.shared.activity.base.BaseSubscription;
import sab.gt.activity.config.LoginOptionsActivity;
import sab.gt.app.R;
import app.shared.activity.login.BaseLoginLogic;
import app.shared.activity.login.LoginScreen;
import app.shared.persistent.AppConfig;
import app.shared.util.AccessibilityUtils;
import app.shared.util.BaseUIUtil;

import text.CoreUtils;

import app.root.UiHelper;

import utils.MessageUtils;

/**
 * Base class for all LoginActivitis
 */
public abstract class LoginAbstractActivity<T extends BaseLoginLogic> extends BaseActivity<BaseSubscription> implements LoginCallbacks, LoginScreen {
	/**
	 * Set in onCreateGuarded only when windowBackground returns a non-zero id, and cleared in
	 * onDestroy, so it can be null when applyBackgroundColorFilter runs.
	 */
	private Drawable m_backgroundDrawable;
	/**
	 * Built on the first apply call in applyBackgroundColorFilter and reused by later calls.
	 */
	private ColorFilter m_backgroundFilter;
	/**
	 * Keeps the cancel to at most one run, even though both onStop and onDestroy call
	 * cancelAutofillContextIfNeeded.
	 */
	private boolean m_isAutofillContextCancelled;

	/**
	 * Created by provideLoginLogic during onCreateGuarded; onStop, onCreateDialog and
	 * onResumeGuarded check it for null, while the other methods assume it exists.
	 */
	protected T m_logic;
	private EditText m_editUsername;
	private EditText m_editPassword;

	@Override public void onStop() {
		// Autofill is cancelled before the base stop runs, and the logic is told the screen is
		// hidden only after it.
		cancelAutofillContextIfNeeded();
		super.onStop();
		if (m_logic != null) m_logic.onLoginScreenHidden();
	}

	/**
	 * Cancels the Autofill context once, when the activity is finishing.
	 */
	private void cancelAutofillContextIfNeeded() {
		if (!m_isAutofillContextCancelled && isFinishing()) { //only do this if context wasn't cancelled yet
			m_isAutofillContextCancelled = true;
			BaseUIUtil.cancelAutofill(getActivity());
		}
	}

	public int windowBackground() {
		return R.drawable.login_welcome_screen;
	}

	public abstract int contentLayoutId();

	@Override
	public void onCreateGuarded(Bundle savedInstanceState) {
		final int bgResourceId = windowBackground();
		// A zero id from windowBackground leaves no background drawable, which turns
		// applyBackgroundColorFilter into an error log.
		if (bgResourceId != 0) {
			m_backgroundDrawable = setWindowBackground(bgResourceId);
		}
		setFullscreen();

		initStatusBar();

		setContentView(contentLayoutId());
		// Must come after setContentView and before initUsername, which calls
		// m_logic.isInvalidEmail.
		m_logic = provideLoginLogic();

		m_editUsername = (EditText) findViewById(R.id.edit_username);
		// Typed text passes through the username filter first and then the lowercase filter.
		m_editUsername.setFilters(new InputFilter[] {new BaseLoginLogic.UsernameInputFilter(), new BaseLoginLogic.LowercaseInputFilter()});
		m_editPassword = (EditText) findViewById(R.id.edit_password);
		// The keyboard submit action on the password field runs startLogin.
		BaseUIUtil.setSubmitAction(this, m_editPassword, this::startLogin);

		initUsername();

		final View backdoorView;
		// External builds, and internal builds with the migration flag, get the inflated logo
		// panel; other internal builds use the login label as the backdoor view.
		if (!AllowedFeatures.isInternalBuild() || AllowedFeatures.isImpactMigrationEnabled()) {
			final View loginPanel = UiHelper.inflateLogoView((ViewStub) contentView().findViewById(R.id.companyLogoStub));
			final TextView companyName = (TextView)loginPanel.findViewById(R.id.companyName);
			if (companyName != null) {
				// Mobile builds show the app name and others a fixed name; the label becomes the
				// backdoor view, with the large logo used instead when the panel has no name
				// field.
				companyName.setText(Control.isMobileBuild() ? Control.getAppName() : "Acme Markets");
				backdoorView = companyName;
			} else {
				backdoorView = loginPanel.findViewById(R.id.largeLogo);
			}
		} else {
			backdoorView = contentView().findViewById(R.id.login_label);
		}
		LoginOptionsActivity.addBackdoorClickListener(backdoorView);

		setVersion("1.4.831" + BaseUIUtil.getEmptyString());

		LoginTelemetryBase.getInstance().setScreenReader(AccessibilityUtils.hasEnabledAccessibilityService(this));
	}

	public void onCreateGuardedInt(Bundle savedInstanceState) {

	}

	@Override
	public abstract boolean isFullAccessLogin();

	@Override
	public abstract void onPaidLoginClick(final LoadedTokenDataList args);

	@Override public boolean supportsTheming() {
		return true;
	}

	public EditText editUsername() {
		return m_editUsername;
	}

	public EditText editPassword() {
		return m_editPassword;
	}

	@Override public boolean supportsAutofill() {
		return true;
	}

	public void initStatusBar() {
		final int statusBarColor = BaseUIUtil.getThemeColor(this, R.attr.colorPrimaryDark);
		tintStatusBar(statusBarColor, false);
	}

	public void validatePaidUserCredentials(AuthResultHandler callback) {
		m_logic.validateUserCredentials(callback);
	}

	public void initUsername() {
		final AppConfig config = AppConfig.instance;
		final String uname = config.getUname();
		// The stored name is shown only when saving is on, the name is not blank and the logic's
		// isInvalidEmail check returns true; otherwise the field is cleared.
		m_editUsername.setText(config.getSaveUsername() && CoreUtils.isNotBlank(uname) && m_logic.isInvalidEmail(uname) ? uname : "");
	}

	/**
	 * Modify version information
	 * @param version the application version
	 */
	public abstract void setVersion(CharSequence version);

	public abstract T provideLoginLogic();

	@Override
	public void setTheme(int resid) {
		super.setTheme(resid);
	}

	@Override
	public int getThemeId() {
		return R.style.Theme_IBKR_Login;
	}

	@Override public boolean allowShowNavMenu() {
		return false;
	}

	@Override public boolean canShowNavigationCes() {
		return false;

	}

	@Override
	public FragmentActivity getFragmentActivity() {
		return this;
	}

	@Override
	public void applyBackgroundColorFilter(boolean apply) {
		if (m_backgroundDrawable != null) {
			if (apply) {
				// An existing filter is left in place, so repeated apply calls change nothing.
				if (m_backgroundDrawable.getColorFilter() != null) {
					return;
				}
				if (m_backgroundFilter == null) {
					// With SRC_OVER the semi-transparent color is drawn over the background.
					m_backgroundFilter = new PorterDuffColorFilter(getResources().getColor(R.color.rta_login_screen_red_semi_transparent), PorterDuff.Mode.SRC_OVER);
				}
				m_backgroundDrawable.setColorFilter(m_backgroundFilter);
			} else if (m_backgroundDrawable.getColorFilter() != null) {
				m_backgroundDrawable.clearColorFilter();
			}
		} else {
			MessageUtils.logError("applyBackgroundColorFilter(...) is called on Login screen, but Activity has been already stopped. It is strange.");
		}
	}

	@Override
	public void showToast(int messageId, int duration) {
		Toast.makeText(this, messageId, duration).show();
	}

	@Override
	public void startLogin() {
		MessageUtils.logWithFlag("Login clicked.", true);
		LoginTelemetryBase.getInstance().onLoginClicked();
		// falls back to the paid login when the logic does not handle the click itself
		if (!m_logic.handleLoginClick()) {
			MessageUtils.logWithFlag("Paid login started", true);
			onPaidLoginClick(null);
			if (!m_editUsername.hasFocus() && !m_editPassword.hasFocus()) {
				m_editUsername.requestFocus();
			}
		}
	}

	@Override
	public Dialog onCreateDialog(int id, Bundle args) {
		// The logic gets the first chance to build the dialog; a null result, or no logic yet,
		// falls through to the base activity.
		if (m_logic != null) {
			Dialog ret = m_logic.createLoginDialog(id, args);
			if (ret != null) return ret;
		}

		return super.onCreateDialog(id, args);
	}

	@Override
	public void onResumeGuarded() {
		super.onResumeGuarded();

		LoginSubscription subscription = Client.getInstance().getConnection();

		// send any outstanding redirect
		subscription.sendPendingRedirect();
		// When the connection reports a started login, the password is wiped, the username
		// reloaded from config and the flag reset, so this runs once per started login.
		if (subscription.isLoginStarted()) {
			m_editPassword.setText("");
			initUsername();
			subscription.setLoginStarted(false);
		}
		if (m_logic != null) m_logic.onLoginScreenShown();
	}

	@Override public boolean allowSmsToLorvaViaAds() {
		return false;
	}

	@Override
	public void onDestroy() {
		// Dropping the drawable makes later applyBackgroundColorFilter calls log an error instead
		// of touching the background.
		m_backgroundDrawable = null;
		m_backgroundFilter = null;
		cancelAutofillContextIfNeeded();
		super.onDestroy();
	}
}
