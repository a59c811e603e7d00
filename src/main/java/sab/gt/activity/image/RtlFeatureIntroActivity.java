/*
 * Shows a two-step intro for the right-to-left layout: first the user picks trying it or switching
 * to English, then sees instructions and one confirm button. The chosen step and option live in
 * two fields that are saved to and restored from the instance-state bundle, and updateUi sets
 * every view's visibility, image, label and click action from them. Confirming the try option
 * continues the normal launch through BaseStartupActivity.continueAppLaunch; confirming English
 * changes the language and restarts the app. Back goes from the second step to the first and exits
 * the app from the first step.
 */
package sab.gt.activity.image;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import control.Control;

import app.activity.base.BaseActivity;
import sab.gt.app.R;
import app.shared.activity.login.LanguageManager;
import shared.app.BaseTwsPlatform;
import shared.app.CrashReporter;
import app.shared.util.BaseUIUtil;

public class RtlFeatureIntroActivity extends BaseActivity {
    private static final String BUNDLE_RTL_OPTION_SELECTED = "BUNDLE_RTL_OPTION_SELECTED";
    private static final String BUNDLE_RTL_OPTION = "BUNDLE_RTL_OPTION";
    
    /**
     * Values stored in m_rtlOption and saved in the bundle, so they must stay stable across
     * recreation.
     */
    private static final int RTL_OPTION_TRY_IT = 0;
    private static final int RTL_OPTION_USE_ENGLISH = 1;
    
    private boolean m_rtlOptionSelected;
    private int m_rtlOption;
    
    private View m_tryRtlLanguage;
    private View m_useEnglish;
    private TextView m_gotIt;
    private TextView m_introMessage;
    private View m_languageChangeInstruction;
    private ImageView m_rtlIntroImage;
    
    private void updateUi() {
        BaseUIUtil.setVisibleOrGone(m_tryRtlLanguage, !m_rtlOptionSelected);
        BaseUIUtil.setVisibleOrGone(m_useEnglish, !m_rtlOptionSelected);
        BaseUIUtil.setVisibleOrGone(m_gotIt, m_rtlOptionSelected);
        // The message and instruction views use INVISIBLE rather than GONE so they keep their
        // space and the layout does not jump between steps.
        m_introMessage.setVisibility(m_rtlOptionSelected ? View.INVISIBLE : View.VISIBLE);
        m_languageChangeInstruction.setVisibility(m_rtlOptionSelected ? View.VISIBLE : View.INVISIBLE);

        // Mobile builds use a different settings image on the second step; the first step always
        // shows the new-design image.
        int imageResource = Control.isMobileBuild() ? R.drawable.rtl_intro_settings_white_labeled : R.drawable.rtl_intro_settings;
        m_rtlIntroImage.setImageResource(!m_rtlOptionSelected ? R.drawable.rtl_intro_new_design : imageResource);

        if (m_rtlOptionSelected) {
            m_gotIt.setText(m_rtlOption == RTL_OPTION_TRY_IT ? R.string.DONE : R.string.OK);
    
            View.OnClickListener onClickListener;
            if (m_rtlOption == RTL_OPTION_TRY_IT) {
                // The try option goes on with the usual launch, as if the intro had been skipped.
                onClickListener = view -> BaseStartupActivity.continueAppLaunch(RtlFeatureIntroActivity.this);
            } else {
                onClickListener = view -> {
                    LanguageManager.setEnglishLanguage(this);
                    Toast.makeText(this, R.string.APP_RESTART_WARNING, Toast.LENGTH_LONG).show();
                    // The 2000 ms delay gives the toast time to show before the app restarts in
                    // English.
                    BaseTwsPlatform.runDelayed(() -> {
                        CrashReporter.restartApp(true);
                    }, 2000);
                };
            }
    
            // The listener is replaced on each update, so it always matches the option picked
            // last.
            m_gotIt.setOnClickListener(onClickListener);
        }
    }
    
    @Override
    public boolean allowShowNavMenu() {
        return false;
    }
    
    @Override
    public int getThemeId() {
        return R.style.Theme_IBKR_Login;
    }
    
    @Override
    public void onBackPressed() {
        if (m_rtlOptionSelected) {
            // Returns to the choice step without clearing m_rtlOption; picking again overwrites
            // it.
            m_rtlOptionSelected = false;
            updateUi();
        } else {
            service().exitApp(true);
        }
    }
    
    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        setFullscreen();
        setWindowBackground(R.drawable.login_welcome_screen);
        tintStatusBar(BaseUIUtil.getThemeColor(this, R.attr.colorPrimaryDark), false);
        
        setContentView(R.layout.rtl_feature_intro_activity);
        
        // Restored before the views are bound so the first updateUi shows the step the user was
        // on.
        if (savedInstanceState != null) {
            m_rtlOptionSelected = savedInstanceState.getBoolean(BUNDLE_RTL_OPTION_SELECTED);
            m_rtlOption = savedInstanceState.getInt(BUNDLE_RTL_OPTION);
        }
        
        m_tryRtlLanguage = findViewById(R.id.try_rtl_language);
        m_tryRtlLanguage.setOnClickListener(view -> {
            m_rtlOption = RTL_OPTION_TRY_IT;
            m_rtlOptionSelected = true;
            updateUi();
        });
        
        m_useEnglish = findViewById(R.id.use_english);
        m_useEnglish.setOnClickListener(view -> {
            m_rtlOption = RTL_OPTION_USE_ENGLISH;
            m_rtlOptionSelected = true;
            updateUi();
        });
        
        m_gotIt = findViewById(R.id.got_it);
        m_introMessage = findViewById(R.id.intro_message);
        m_languageChangeInstruction = findViewById(R.id.change_language_instruction);
        
        m_rtlIntroImage = findViewById(R.id.rtl_intro_image);
        
        // Must run after all views are found, since updateUi uses each of them.
        updateUi();
    }
    
    @Override
    public void onSaveInstanceStateGuarded(Bundle outState) {
        super.onSaveInstanceStateGuarded(outState);
        
        outState.putBoolean(BUNDLE_RTL_OPTION_SELECTED, m_rtlOptionSelected);
        outState.putInt(BUNDLE_RTL_OPTION, m_rtlOption);
    }
    
    @Override
    public void setTheme(int resId) {
        super.setTheme(resId);
    }
    
    @Override
    public boolean supportsTheming() {
        return true;
    }
    
    public static void startNewFeatureActivity(Context context) {
        Intent intent = new Intent(context, RtlFeatureIntroActivity.class);
        // The caller is not finished here, so it stays below this screen in the back stack.
        context.startActivity(intent);
    }
}
