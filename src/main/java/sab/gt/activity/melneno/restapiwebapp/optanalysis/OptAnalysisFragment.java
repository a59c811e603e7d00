/*
 * Option analysis web app fragment backed by a ValdaZoSubscription and loaded with the
 * RestApi_SSO_JSI web app type. It turns off feedback, toolbar notifications and global search.
 * getInstance uses the host's extras as the fragment's arguments.
 */
package sab.gt.activity.melneno.restapiwebapp.optanalysis;

import android.annotation.SuppressLint;
import android.os.Bundle;

import sab.gt.activity.melneno.restapiwebapp.RestWebAppFragment;
import app.shared.activity.base.BaseSubscription;
import app.shared.web.WebAppParams;

import valdazo.ValdaZoSubscription;

import webdriver.WebAppType;

public class OptAnalysisFragment extends RestWebAppFragment<ValdaZoSubscription>  {
    @Override
    public ValdaZoSubscription newSubscriptionInstance(BaseSubscription.SubscriptionKey key, WebAppParams params) {
        return new ValdaZoSubscription(key, params);
    }
    /**
     * The bundle comes from OptAnalysisActivity's intent extras, which hold the conid params. It
     * is set as the arguments without being copied or checked.
     */
    public static OptAnalysisFragment getInstance(Bundle bundle) {
        OptAnalysisFragment fragment = new OptAnalysisFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    @SuppressLint("MissingSuperCall")
    public boolean allowFeedback() {
        return false;
    }

    @Override
    public boolean allowNotificationsOnToolbar() {
        return false;
    }

    @Override
    public boolean allowGlobalSearch() {
        return false;
    }

    @Override
    public String loggerName() {
        return "OptAnalysisFragment";
    }

    @Override
    public WebAppType webappType() {
        return WebAppType.RestApi_SSO_JSI;
    }
}
