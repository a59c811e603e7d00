/*
 * Challenge activity that builds its host fragment from the launch intent and supplies three
 * overflow menu actions: help, theme choice and problem report. Outside internal builds, it picks
 * a dark or light transparent-title theme from the current dark mode. The theme action opens a
 * single-choice dialog. Choosing an item stores that index as the theme setting, applies it and
 * recreates the activity so the new theme takes effect.
 */
package sab.gt.activity.lorvavia.challenge;

import android.app.Dialog;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import control.AllowedFeatures;

import app.settings.ConfigPreferenceLogic;

import java.util.ArrayList;
import java.util.List;

import sab.gt.activity.lorvavia.LorvaViaActivity;
import sab.gt.app.R;
import sab.gt.shared.activity.configmenu.PageConfigContext;
import app.shared.log.Uploader;
import app.shared.persistent.AppConfig;
import app.shared.util.ThemeUtils;

import app.compat.AndroidResources;

public class LorvaViaChallengeActivity extends LorvaViaActivity<LorvaViaChallengeHostFragment> {
	@Override public LorvaViaChallengeHostFragment createHostFragment() {
		LorvaViaChallengeHostFragment hostFragment = new LorvaViaChallengeHostFragment();
		// The host fragment gets its arguments from the activity's intent, so it sees the launch
		// extras.
		hostFragment.setArguments(LorvaViaChallengeHostFragment.createBundle(getIntent()));
		return hostFragment;
	}

	@Override public List<PageConfigContext> configItemsList() {
		List<PageConfigContext> list = new ArrayList<>();

		// The host fragment and controller are looked up when the item is clicked, not when the
		// menu is built. If either is missing at that moment, the click does nothing.
		Runnable helpAction = () -> {
			LorvaViaChallengeHostFragment hostFragment = getHostFragment();
			LorvaViaChallengeController controller = hostFragment != null ? hostFragment.controller() : null;
			if (controller != null) {
				controller.onHelpClicked();
			}
		};
		list.add(new PageConfigContext(AndroidResources.getString(R.string.LORVAVIA_HELP), PageConfigContext.PageConfigType.ACTION, helpAction, null, null));

    	// 133 is the theme selection dialog
    	Runnable chooseTheme = () -> showDialog(133);
    	list.add(new PageConfigContext(AndroidResources.getString(R.string.THEME), PageConfigContext.PageConfigType.ACTION, chooseTheme, null, null));

    	Runnable uploadDiagnostics = () -> Uploader.showReport(this, false, Uploader.LogType.USER);
    	list.add(new PageConfigContext(AndroidResources.getString(R.string.REPORT_PROBLEM), PageConfigContext.PageConfigType.ACTION, uploadDiagnostics, null,
				"UploadDiagnostics"));

    	return list;
	}

	@Override public int customTitleLayoutId() {
		return R.layout.window_title_notitle_nofyi_back_3dot;
	}

	/**
	 * Internal builds keep the base theme; other builds follow ThemeUtils.isDarkMode.
	 */
	@Override public int getThemeId() {
		if (AllowedFeatures.isInternalBuild()) {
			return super.getThemeId();
		}
		return ThemeUtils.isDarkMode(this) ? R.style.TwsDarkTheme_TransparentWindowTitle
				: R.style.TwsLightTheme_TransparentWindowTitle;
	}

    @Override public Dialog onCreateDialog(int id) {
        if (id == 133) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String[] items = {
            		AndroidResources.getString(R.string.LIGHT_THEME),
            		AndroidResources.getString(R.string.DARK_THEME),
            		AndroidResources.getString(R.string.SYSTEM_DEFAULT_THEME)
            };
            builder.setTitle(R.string.THEME)
            .setSingleChoiceItems(items, Integer.valueOf(AppConfig.INSTANCE.getTheme()), new DialogInterface.OnClickListener() {
            	@Override public void onClick(DialogInterface dialogInterface, int i) {
            		// theme ids are the same as items order
                    String newThemeId = Integer.toString(i);
                    AppConfig.INSTANCE.setTheme(newThemeId);
                    ConfigPreferenceLogic.applyThemeSetting(LorvaViaChallengeActivity.this);
                    dialogInterface.dismiss();
                    // The dialog is dismissed before recreate, which rebuilds the activity with
                    // the theme setting just applied.
                    recreate();
                }
            });
            return builder.create();
        }
        // Any other dialog id is handled by the base activity.
        return super.onCreateDialog(id);
    }
}
