/*
 * Provides the concrete login screen on top of a DemoLoginPanel logic: it supplies the layout, the
 * logic and the config-menu items. It also runs an entry-point controller that is created in
 * onCreateGuarded, resumed in onResumeGuarded and stopped in onDestroyGuarded. On resume,
 * handleStartupMode may take over; if not, and the client holds no login data, it clears per-user
 * state and tries auto login. It then refreshes SSL, remember-me and redirect state through the
 * logic. The back key is always consumed and, when not blocked, opens dialog 2. Dialog preparation
 * is also passed to the logic.
 */
package sab.gt.activity.login;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.KeyEvent;
import android.widget.TextView;

import app.activity.base.BaseActivityController;
import app.client.Client;

import app.compat.AndroidResources;

import pdf.chart.PdfManager;

import app.activity.video.VideoActivity;
import sab.gt.app.R;
import sab.gt.shared.activity.configmenu.ConfigMenuCallback;
import sab.gt.shared.activity.configmenu.PageConfigContext;
import app.shared.activity.login.DemoLoginPanel;
import app.shared.activity.login.LanguageManager;
import app.shared.activity.login.MaintenanceBottomSheetFragment;
import shared.app.CrashReporter;
import app.shared.persistent.FeatureIntroManager;
import app.shared.log.Uploader;
import app.shared.persistent.AppConfig;
import app.shared.persistent.UserPersistentStorage;
import app.shared.ui.TwsBottomSheetDialogFragment;
import app.shared.util.PipUtils;
import app.shared.util.RequestCodes;

import utils.MessageUtils;

import java.util.ArrayList;
import java.util.List;

public class LoginActivity extends BaseMainLoginActivity<DemoLoginPanel> {

	private LanguageManager.LanguageDialog m_langDialog;

	private LorvaViaEntryPointController m_lorvaViaEntryPointController;


	@Override
	public DemoLoginPanel provideLoginLogic() {
		return new DemoLoginPanel(this, R.id.paperFaqButton, R.id.paperFaqDivider);
	}

	@Override
	public void activityNotStartedLogin(Bundle savedState) {
		super.activityNotStartedLogin(savedState);
		final Intent intent = getIntent();
		// The ads are updated from whether auto login is in progress, the saved state and the
		// launching intent.
		m_logic.updateDsaAds(isAutoLoginInProgress(), savedState, intent);
	}

	/**
	 * Adds the language, problem report and contact items to the config menu.
	 */
	@Override public List<PageConfigContext> configItemsList() {
		final List<PageConfigContext> configItems = super.configItemsList();
		// The language item only creates the dialog; the reference is kept so onDestroyGuarded can
		// dismiss it.
		configItems.add(new PageConfigContext(AndroidResources.getString(R.string.LANGUAGE), PageConfigContext.PageConfigType.ACTION, () -> {
			m_langDialog = LanguageManager.createLanguageDialog(this);
		}, null, "Language"));
		PageConfigContext buildCode = LorvaViaEntryPointController.createDebugMenuItem(this);
		// The debug item is added only when the controller returns one.
		if (buildCode != null) configItems.add(buildCode);
		configItems.add(new PageConfigContext(AndroidResources.getString(R.string.REPORT_PROBLEM), PageConfigContext.PageConfigType.ACTION, () -> Uploader.showReport(this, false,
				Uploader.LogType.USER), null, "UploadDiagnostics"));
		// The contact item appears only while the free-trial banner condition holds.
		if (DemoLoginPanel.shouldShowFreeTrialBanner()) {
			configItems.add(new PageConfigContext(AndroidResources.getString(R.string.CONTACT_US), PageConfigContext.PageConfigType.ACTION, () -> {
				m_logic.openAutoHelp(this);
			}, null, null));
		}

		return configItems;
	}

	@Override
	public boolean configItemsPresent() {
		return true;
	}

	@Override
	public int contentLayoutId() {
		return R.layout.login_rtao;
	}

	@Override
	public TwsBottomSheetDialogFragment createMaintenanceBottomSheet() {
		return MaintenanceBottomSheetFragment.newInstance();
	}

	@Override
	public void initUseSsl() {
		if (m_logic != null) {
			m_logic.setupSslSwitch();
		}
	}

	@Override
	public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
		if (requestCode == RequestCodes.LOGIN_REQUEST_CODE) {
			// A login request result re-runs the internal create step with the logic's saved
			// state, or with null when there is no logic; other codes are logged, and every result
			// still reaches the base handler.
			onCreateGuardedInt(m_logic != null ? m_logic.getSavedState() : null);
		} else {
			MessageUtils.logError("LoginActivity.onActivityResultGuarded: unexpected result requestCode=" + requestCode);
		}
		super.onActivityResultGuarded(requestCode, resultCode, data);
	}

	@Override
	public void onCreateGuarded(Bundle savedInstanceState) {
		super.onCreateGuarded(savedInstanceState);
		// Created after the base create step, which has already set the content view.
		m_lorvaViaEntryPointController = new LorvaViaEntryPointController(savedInstanceState, this, getSupportFragmentManager(), R.id.lorvaViaEntryPointFragmentHolder);
	}


	@Override
	public void onCreateGuardedInt(Bundle savedInstanceState) {
		super.onCreateGuardedInt(savedInstanceState);

		// The base step runs first, then the free-trial dialog is shown and the toolbar is set up.
		m_logic.showFreeTrialDialog();
		initToolbar(R.id.twsToolbar0);
	}

	public void onDemoEmailStateUpdated() {
		m_logic.refreshLoginButtonState();
	}

	@Override public void onDestroyGuarded() {
		super.onDestroyGuarded();
		// The controller stops listening before its reference is dropped; the language dialog is
		// dismissed only if one was opened.
		m_lorvaViaEntryPointController.stopListening();
		m_lorvaViaEntryPointController = null;
		if (m_langDialog != null) {
			m_langDialog.dismissDialog();
			m_langDialog = null;
		}
		System.gc();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key is consumed in both branches, so it never reaches the base handling;
			// while blocked it is simply ignored.
			if (blocked()) {
				return true;
			}
			// The press time is stored in m_lastBlockAttempt before dialog 2 is shown.
			m_lastBlockAttempt = System.currentTimeMillis();
			showDialog(2);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		super.onPrepareDialog(id, dialog, args);

		// For the config menu, the language entry's enabled state is read from AppConfig again
		// each time the dialog is prepared.
		if (id == BaseActivityController.DIALOG_PAGE_CONFIG && dialog instanceof ConfigMenuCallback) {
			ConfigMenuCallback menuCallback = (ConfigMenuCallback)dialog;
			List<Pair<CharSequence, Boolean>> changedMenuItems = new ArrayList<>();
			changedMenuItems.add(new Pair<>(AndroidResources.getString(R.string.LANGUAGE), AppConfig.instance.getLanguageEnabled()));
			menuCallback.onMenuItemsChanged(changedMenuItems);
		}
		// Every dialog, whether it is the config menu or not, is then passed to the logic.
		m_logic.handleDialogAction(id, dialog, args);
	}

	@Override
	public void onResumeGuarded() {
		super.onResumeGuarded();
		m_lorvaViaEntryPointController.onResume();

		// When startup mode handling takes over, the rest of resume is skipped.
		if (handleStartupMode()) {
			return;
		}
		// Without login data, the user storage is reset, video tasks are finished and any PDF
		// state is reset before auto login is tried.
		if (!Client.getInstance().hasLoginData()) {
			UserPersistentStorage.resetInstance();

			final PdfManager pdf = PdfManager.getInstance();
			PipUtils.finishTasksOf(VideoActivity.class);
			if (pdf != null) {
				pdf.reset(true);
			}

			autoLoginOnResume();
		}
		// These refreshes run only once the logic exists.
		if (m_logic != null) {
			initUseSsl();
			m_logic.refreshRememberMe();
			Client.getInstance().getConnection().sendPendingRedirect();
			clearPasswordIfNeeded();
			CrashReporter.deleteCrashLog();
			FeatureIntroManager.instance.resetIntro();
		}
	}

	/**
	 * Modify version information
	 * @param version application version
	 */
	@Override
	public void setVersion(CharSequence version) {
		((TextView) findViewById(R.id.text_version)).setText(version);
	}
}
