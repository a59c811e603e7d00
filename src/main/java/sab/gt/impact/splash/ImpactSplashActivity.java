/*
 * Startup screen that hosts ImpactSplashFragment and sets its theme, status bar and window
 * background from build flags. A non-standard build with the forced-light resource set gets the
 * light theme; failing that, impact-only builds get the dedicated login theme, and all others the
 * base theme. Non-standard builds tint from windowTitleBG and use the splash drawable; others use
 * colorPrimary and the gradient.
 */
package sab.gt.impact.splash;

import android.content.res.Resources;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import control.AllowedFeatures;

import sab.gt.activity.image.BaseStartupActivity;
import sab.gt.app.R;
import app.shared.util.BaseUIUtil;
import app.shared.util.ThemeUtils;

public final class ImpactSplashActivity extends BaseStartupActivity {

    private final int getHsbcThemeIdIfNeeded() {
        return AllowedFeatures.isImpactOnly() ?
                R.style.Theme_ImpactBase_Light_HSBC_Login :
                super.getThemeId();
    }

    /**
     * A missing boolean resource counts as false, so builds that do not define it keep the default
     * theme choice.
     */
    private final boolean isLightThemeForced() {
        boolean result = false;
        try {
            result = getResources().getBoolean(R.bool.force_gt_splashscreen_light_theme);
        } catch (final Resources.NotFoundException e) {
        }
        return result;
    }

    @Override
    public Fragment createFragment() {
        return new ImpactSplashFragment();
    }

    @Override
    public int getThemeId() {
        return AllowedFeatures.isNonStandardBuild() && isLightThemeForced() ?
                R.style.Theme_ImpactBase_Light_AlvoNor :
                getHsbcThemeIdIfNeeded();
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        setFeatureFullscreen();

        super.onCreateGuarded(savedInstanceState);

        if (AllowedFeatures.isNonStandardBuild()) {
            // Status bar icons are drawn for a light background when light is forced or the device
            // is not in dark mode.
            tintStatusBar(BaseUIUtil.getThemeColor(this, R.attr.windowTitleBG),
                          isLightThemeForced() || !ThemeUtils.isDarkMode(this));
            try {
                // Falls back to splash_background when gt_splashscreen cannot be resolved.
                getWindow().setBackgroundDrawableResource(R.drawable.gt_splashscreen);
            } catch (final Resources.NotFoundException e) {
                getWindow().setBackgroundDrawableResource(R.drawable.splash_background);
            }
        } else {
            tintStatusBar(BaseUIUtil.getThemeColor(this, R.attr.colorPrimary), false);
            getWindow().setBackgroundDrawableResource(R.drawable.impact_gradient);
        }
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }
}
