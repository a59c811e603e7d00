/*
 * Shows a non-cancelable dialog with an HTML disclaimer and OK and Cancel buttons, started through
 * showTradePushDisclaimer. The FYI code, the string resource id and an optional show-point code
 * name travel in the fragment arguments, while the listener is a plain field. OK turns the FYI
 * setting on through the manager and, once the manager reports the saved setting, marks the show
 * point, logs the disclaimer text and tells the listener. Cancel marks the show point, runs its
 * not-now path and tells the listener.
 */
package app.shared.fyi;

import app.config.DialogFactory;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.fyi.FYIManager;

import app.compat.AndroidResources;

import fyi.config.FyiSettingConf;

import java.util.function.Consumer;

import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

import sab.gt.shared.activity.launcher.BaseDialogFragment;

import shared.app.BaseClient;

import app.shared.util.BaseUIUtil;

import text.Logger;

import utils.BaseLogger;

import control.Control;

public class FyiDisclaimerFragment extends BaseDialogFragment {
    private static final String TAG = "FyiDisclaimerFragment";
    private static final String LOG_TAG = "FyiDisclaimerFragment";
    private static final String EXTRA_FYI_CODE = "FyiDisclaimerFragment.fyi_code";
    private static final String EXTRA_DISCLAIMER_RES = "FyiDisclaimerFragment.disclaimer";
    /**
     * Not saved in the arguments, so a fragment recreated by the system has no listener until
     * setListenerIfNeeded finds it by TAG and sets it again.
     */
    private DisclaimerListener m_listener;
    private final Logger m_log = new BaseLogger(LOG_TAG);


    /**
     * Both calls receive the FYI code from the arguments.
     */
    public interface DisclaimerListener{
        void onAcknowledge(String fyiCode);
        void onCancel(String fyiCode);
    }


    /**
     * Shows the dialog with no listener; one can be attached later through setListenerIfNeeded.
     */
    public static void showTradePushDisclaimer(FragmentActivity act, TradePushAdvShowPoint showPoint){
        FyiDisclaimerFragment.showTradePushDisclaimer(act, showPoint, null);
    }

    /**
     * A null showPoint leaves the show-point key out of the arguments, and both buttons then skip
     * the show-point steps.
     */
    public static void showTradePushDisclaimer(FragmentActivity act,
                                               TradePushAdvShowPoint showPoint,
                                               DisclaimerListener listener){

        FyiDisclaimerFragment dialog = new FyiDisclaimerFragment();
        Bundle extras = new Bundle();
        if (showPoint != null){
            extras.putString("show_point_key", showPoint.codeName());
        }
        // onCreateViewGuarded throws if this code or the resource id below is missing.
        extras.putString(EXTRA_FYI_CODE, "TP");
        extras.putInt(EXTRA_DISCLAIMER_RES, StringIds.trade_push_disclaimer);
        dialog.setArguments(extras);
        dialog.m_listener = listener;
        dialog.show(act.getSupportFragmentManager(), TAG);
    }

    /**
     * Does nothing if no fragment with TAG is shown or if the fragment under that tag is of
     * another type.
     */
    public static void setListenerIfNeeded(FragmentActivity act, DisclaimerListener listener){
        final Fragment fr = act.getSupportFragmentManager().findFragmentByTag(TAG);
        if (fr instanceof FyiDisclaimerFragment){
            ((FyiDisclaimerFragment)fr).m_listener = listener;
        }
    }

    @Override
    public String logPrefix() {
        return LOG_TAG;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog d = super.onCreateDialog(savedInstanceState);
        BaseUIUtil.applyDialogStyle(d, requireActivity());
        return d;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        // Back presses and outside taps don't close the dialog, so it only closes through the two
        // buttons.
        setCancelable(false);
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Bundle extras = getArguments();
        final String showPointKey = extras != null?extras.getString("show_point_key"):null;
        final String fyiFeatureId = extras != null?extras.getString(EXTRA_FYI_CODE):null;
        // getInt returns 0 for an absent key, so 0 is read as the missing resource below.
        final int disclaimerRes = extras != null?extras.getInt(EXTRA_DISCLAIMER_RES):0;
        if (fyiFeatureId == null){
            throw new IllegalArgumentException(".onCreateViewGuarded() FYI code extra is missing!");
        }
        if (disclaimerRes == 0){
            throw new IllegalArgumentException(".onCreateViewGuarded() disclaimer resource extra is missing!");
        }
        final TradePushAdvShowPoint showPoint = TradePushAdvShowPoint.byCodeName(showPointKey);
        View v = inflater.inflate(LayoutIds.fyi_disclaimer,null);
        // The string resource is rendered as HTML. The Spanned result is also the source of the
        // plain text logged on acknowledgement.
        final Spanned htmlText = Html.fromHtml(AndroidResources.getString(disclaimerRes), Html.FROM_HTML_MODE_LEGACY);
        TextView tc = (TextView)v.requireViewById(ViewIds.disclaimer_text);
        tc.setText(htmlText);
        //click on OK button
        v.requireViewById(ViewIds.ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final FYIManager fm = BaseClient.getInstance().getFyiManager();
                if (fm != null ) {
                    // The save runs through the manager and ends in this callback. dismiss below
                    // runs right after the request, so the dialog can be gone before accept is
                    // called.
                    fm.updateSetting(fyiFeatureId, true, new Consumer<FyiSettingConf>() {
                        @Override
                        public void accept(FyiSettingConf fyiSettingConf) {
                            // The top activity is looked up at callback time because this fragment
                            // may already be dismissed.
                            Activity act = DialogFactory.getTopActivity();
                            if (act != null) {
                                if (showPoint != null){
                                    showPoint.markAsShown();
                                    showPoint.processEnabledChoice(fyiSettingConf, act);
                                }
                            }else{
                                m_log.err(".onCreateViewGuarded FYIManager.updateSetting. Can't show the message activity is absent");
                            }
                            // Logged whether or not an activity was found, before the listener is
                            // told.
                            Control.getInstance().ensureSessionStats().logDisclaimer(htmlText.toString());
                            if (m_listener != null){
                                m_listener.onAcknowledge(fyiFeatureId);
                            }

                        }
                    });
                }else{
                    // Without a manager nothing is saved and the listener never hears
                    // onAcknowledge, but the dialog is still dismissed.
                    m_log.err(".onCreateViewGuarded can't save settings. FYI manager is absent");
                }
                dismiss();
            }
        });
        //click on cancel button
        v.requireViewById(ViewIds.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // markAsShown comes before processNotNowChoice on this path, as it does before
                // processEnabledChoice on the OK path.
                if (showPoint != null){
                    showPoint.markAsShown();
                    showPoint.processNotNowChoice(FyiDisclaimerFragment.this);
                }
                if (m_listener != null){
                    m_listener.onCancel(fyiFeatureId);
                }
                dismiss();
            }
        });

        return v;
    }
}
