/*
 * Opens the IA flow in the SSO browser, using an action derived from IMPACT_IB_TO_IA that targets
 * OpenIAActivity. openInvestActivity opens it directly on the given context. openInvest needs the
 * top activity to be a FragmentActivity; it runs the open inside a DialogTask on that activity's
 * support fragment manager and passes the model as a parameter.
 */
package app.ia;

import app.config.DialogFactory;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.HashMap;
import java.util.Map;

import sab.gt.impact.portfolio.ia.OpenIAActivity;

import sso.AssoAuthenticator;
import sso.DialogTask;

import ssoserver.SsoAction;

import utils.MessageUtils;

public abstract class IAPortfolioUtils {
    public static boolean initialized;

    /**
     * Opens the IA activity without extra parameters.
     */
    public static void openInvestActivity(Context context){
        SsoAction intent = SsoAction.IMPACT_IB_TO_IA.copy().setTargetClass(OpenIAActivity.class);
        AssoAuthenticator.openSsoBrowser(context, intent);
    }

    /**
     * Opens the IA activity with the given model as target parameter.
     *
     * @param model model passed as the target parameter
     */
    public static void openInvest(final String model) {
        Activity activity = DialogFactory.getTopActivity();
        // Any other top activity, including null, only logs an error and nothing is opened.
        if (activity instanceof FragmentActivity) {
            FragmentManager manager = ((FragmentActivity) activity).getSupportFragmentManager();
            new DialogTask(manager) {
                @Override public void perform() {
                    Map<String, String> params = new HashMap<>();
                    // The model travels as the TARGET parameter in the form model:<model>, so
                    // model X gives model:X.
                    String param = "model:" + model;
                    params.put("TARGET", param);
                    SsoAction  intent = SsoAction.IMPACT_IB_TO_IA.copy().setTargetClass(OpenIAActivity.class).addParams(params);
                    AssoAuthenticator.openSsoBrowser(activity, intent);
                }
            }.start();
        } else
            MessageUtils.logError("IAPortfolioUtils.openInvest(...) is triggered, but topMostActivity is not a FragmentActivity" + activity);
    }
 }
