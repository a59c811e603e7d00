/*
 * Hosts the fundamentals web app and builds its launch intent. createIntent fills in the URL
 * parameters of the FUNDAMENTALS descriptor and puts them in the intent extras, and createFragment
 * passes those extras to the fragment as arguments. When the ESG settings screen returns, the
 * loaded web app is sent a refresh action and the result code is set so the caller learns the
 * settings changed.
 */
package sab.gt.activity.melneno.restapiwebapp.fundamentals;

import android.content.Context;
import android.content.Intent;

import app.activity.webdriver.WebDrivenFragment;
import sab.gt.activity.melneno.restapiwebapp.RestWebAppActivity;
import app.shared.util.RequestCodes;
import app.shared.web.WebAppParams;

import utils.MessageUtils;

import webdriver.RestWebAppType;
import webdriver.RestWebAppDescriptor;

public class FundamentalsWebAppActivity extends RestWebAppActivity<FundamentalsWebAppFragment> {

    /**
     * Result code set after ESG settings return. It holds 10 unless reassigned, since the field is
     * not final.
     */
    public static int ACTIVITY_RESULT_ESG_SETTING_CHANGED = 10;

    @Override
    public FundamentalsWebAppFragment createFragment() {
        FundamentalsWebAppFragment fragment = new FundamentalsWebAppFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    public static Intent createIntent(Context context, String relativeUrl, Integer conid, String widgetsList, String[] tradingIneligibilityReasons, String companyName, String from, String extraParamsFormatted) {
        Intent intent = null;
        RestWebAppType pageAlias = RestWebAppType.FUNDAMENTALS;
        RestWebAppDescriptor descriptor = RestWebAppDescriptor.byType(pageAlias);
        // Returns null when no descriptor is registered for FUNDAMENTALS, so callers must check
        // before starting the intent.
        if (descriptor != null) {
            WebAppParams initData = descriptor.getUrlSpec().clone().setRelUrl(relativeUrl).setConid(conid).setCompanyName(companyName).setFrom(from).setWidgetsList(widgetsList).setTradingIneligibilityReasons(tradingIneligibilityReasons).setExtraParamsFormatted(extraParamsFormatted); 
            intent = new Intent(context, FundamentalsWebAppActivity.class);
            intent.putExtra("sab.gt.activity.webapp.url.data", initData);
            intent.putExtra("sab.gt.activity.transparent", true);
        }
        return intent;
    }

    @Override
    public boolean enableImpactTradeLaunchpad() {
        return false;
    }

    @Override
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        // The refresh is sent whatever resultCode the ESG settings request returns; other request
        // codes go to the base class.
        if (requestCode == RequestCodes.ESG_SETTINGS) {
            WebDrivenFragment fragment = fragment();
            if (fragment != null) {
                fragment.sendToWebApp("{\"action\":\"refresh\"}");
                setResult(ACTIVITY_RESULT_ESG_SETTING_CHANGED);
            } else {
                MessageUtils.logError("FundamentalsWebAppActivity.onActivityResultGuarded fragment not found. Can't refresh webapp");
            }
        } else {
            super.onActivityResultGuarded(requestCode, resultCode, data);
        }
    }
}
