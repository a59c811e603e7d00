/*
 * Hosts the welcome screen inside a WelcomeHostFragment whose arguments travel in the start intent
 * built by createStartIntent. The destroy-on-back flag from that intent decides whether back exits
 * the app or only marks the welcome screen as seen. Dialogs go to the host fragment first, then to
 * the signup sheet for one id, then to the base class. The config menu gets a report item and, in
 * some builds, a contact item that goes through the host fragment's controller. A promotion
 * notification startup mode gets a callback that opens the promotion sheet.
 */
package sab.gt.activity.image;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.compat.AndroidResources;
import app.root.RootActivityHolder;

import control.AllowedFeatures;
import control.Control;

import java.util.ArrayList;
import java.util.List;

import app.activity.base.CollapseController;
import sab.gt.activity.lorvavia.LorvaViaActivity;
import sab.gt.activity.promotion.PromotionBottomSheetDialogFragment;
import sab.gt.app.R;
import sab.gt.app.TwsApp;
import sab.gt.shared.activity.configmenu.PageConfigContext;
import shared.app.AppStartupParamsMgr;
import shared.app.AutoLogoutMgr;
import app.shared.log.Uploader;
import app.shared.persistent.AppConfig;
import app.shared.util.BaseUIUtil;
import sab.gt.shared.welcome.signup.TwsSignupBottomSheetDialogFragment;

public class WelcomeActivity extends LorvaViaActivity<WelcomeHostFragment> {
    private static final String ARGUMENTS = "sab.gt.activity.image.Arguments";
    private static final String DESTROY_ON_BACK = "sab.gt.activity.image.DestroyOnBack";
    
    private boolean m_destroyOnBack;
    
    @Override
    public WelcomeHostFragment createHostFragment() {
        WelcomeHostFragment welcomeHostFragment = new WelcomeHostFragment();
        // The arguments bundle is present only when the activity was started through
        // createStartIntent.
        welcomeHostFragment.setArguments(getIntent().getBundleExtra(ARGUMENTS));
        return welcomeHostFragment;
    }
    
    private Runnable callbackForNonLoginStartupMode() {
        // Only the promotion notification mode gets a callback; every other mode gets null.
        if (AppStartupParamsMgr.getStartupMode() == AppStartupParamsMgr.StartupMode.PROMOTION_NOTIFICATION) {
            return () -> PromotionBottomSheetDialogFragment.show(getSupportFragmentManager());
        }
        return null;
    }
    
    
    public static Intent createStartIntent(Context callingContext, boolean destroyOnBack) {
        Intent intent = new Intent(callingContext, WelcomeActivity.class);
        intent.putExtra(ARGUMENTS, WelcomeHostFragment.createBundle());
        intent.putExtra(DESTROY_ON_BACK, destroyOnBack);
        return intent;
    }
    
    public static boolean shouldShowWelcome() {
        // BaseStartupActivity uses this to choose welcome over login, so a welcome with no visible
        // buttons is never opened from there.
        return WelcomeController.hasVisibleButtons();
    }
    
    public static void startWelcomeActivity(Context context, boolean destroyOnBack) {
        context.startActivity(createStartIntent(context, destroyOnBack));
    }
    
    @Override
    public boolean allowedToShow() {
        // Collapse completion is attempted before the readiness check, on every call (as the impact welcome screen does).
        CollapseController.getInstance().tryCompleteCollapse(this);
        return TwsApp.isReady() && !BaseUIUtil.isShuttingDown;
    }
    
    @Override
    public boolean bindToLoginSubscription() {
        return true;
    }
    
    @Override
    public List<PageConfigContext> configItemsList() {
        
        List<PageConfigContext> configItems = new ArrayList<>();
        
        // The report item is always present and opens a user diagnostics upload.
        configItems.add(new PageConfigContext(AndroidResources.getString(R.string.REPORT_PROBLEM),
                                              PageConfigContext.PageConfigType.ACTION, () -> {
            Uploader.showReport(this, false, Uploader.LogType.USER);
        }, null, "UploadDiagnostics"));
        
        
        // Contact is hidden on mobile builds and on CN builds while logged in; for example a CN
        // build that is logged in shows only the report item.
        if (!Control.isMobileBuild() && (!AllowedFeatures.isCnBuild() || !Control.getInstance().isLoggedIn())) {
            configItems.add(new PageConfigContext(AndroidResources.getString(R.string.CONTACT_US),
                                                  PageConfigContext.PageConfigType.ACTION, () -> {
                
                final WelcomeHostFragment hostFragment = getHostFragment();
                WelcomeController controller = null;
                
                // Both the host fragment and its controller may be null when the item is tapped,
                // and then the tap does nothing.
                if (hostFragment != null) {
                    controller = hostFragment.controller();
                }
                
                if (controller != null) {
                    controller.showContactUs();
                }
            }, null, null));
        }
        
        return configItems;
    }
    
    @Override
    public int getThemeId() {
        return R.style.Theme_IBKR_Login;
    }
    
    @Override
    public boolean isTransparent() {
        return true;
    }
    
    @Override
    public void lockPortraitIfPhone() {
        // orientation is not locked here
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after the default back handling; when the screen should not exit the app, the flag
        // makes later startup routing choose login instead of welcome.
        if (m_destroyOnBack) {
            service().exitApp(true);
        } else {
            AppConfig.instance.setRtaoWelcomeScreen(true);
        }
    }
    
    @Override
    public Dialog onCreateDialog(int id, Bundle bundleArgs) {
        
        // The host fragment gets the first chance at each dialog id; only if it returns null are
        // the fallbacks tried.
        Dialog dialog = getHostFragment().onCreateDialog(id, bundleArgs, this);
        if (dialog != null) {
            return dialog;
        }
        
        // Id 213 is handed to the signup sheet, if one is attached under that tag, before falling
        // back to the base class.
        if (id == 213) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("TwsSignupBottomSheetDialogFragment");
            if (fragment != null) {
                dialog = ((TwsSignupBottomSheetDialogFragment)(fragment)).onCreateDialog(id);
                if (dialog != null) {
                    return dialog;
                }
            }
        }
        
        return super.onCreateDialog(id, bundleArgs);
    }
    
    
    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        // Read before super so the flag is set before any base setup or back handling can use it.
        m_destroyOnBack = getIntent().getBooleanExtra(DESTROY_ON_BACK, false);
        setFullscreen();
        setWindowBackground(R.drawable.login_welcome_screen);
        
        tintStatusBar(BaseUIUtil.getThemeColor(this, R.attr.colorPrimaryDark), false);
        
        super.onCreateGuarded(savedInstanceState);
        
        // After the base setup, the root activity record is cleared and the auto-logout manager is
        // reset.
        RootActivityHolder.clearRoot();
        
        AutoLogoutMgr.reset();
    }
    
    @Override
    public void onPrepareDialog(int id, Dialog dialog, Bundle bundleArgs) {
        super.onPrepareDialog(id, dialog, bundleArgs);
        
        // The base class prepares the dialog first, then the host fragment adjusts it.
        getHostFragment().onPrepareDialog(id, dialog, bundleArgs);
    }
    
    @Override
    public void processNotLoggedInStartupMode(AppStartupParamsMgr.StartupMode startupMode) {
        // The callback is null except in promotion mode, where it opens the promotion sheet.
        startupMode.proceedInMode(this, callbackForNonLoginStartupMode());
    }
    
    @Override
    public void setTheme(int resId) {
        super.setTheme(resId);
    }
    
    @Override
    public void setupBackPressed() {
        //No action
    }
    
    @Override
    public boolean supportsBottomSheetConfigMenu() {
        return false;
    }
}
