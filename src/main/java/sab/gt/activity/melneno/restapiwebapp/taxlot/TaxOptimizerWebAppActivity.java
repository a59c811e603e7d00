/*
 * Hosts the tax optimizer web app fragment and builds its launch intent from optional trade and
 * account values. The toolbar title is always the TAX_OPTIMIZER string. Back presses are decided
 * by the fragment's backPressAction when a fragment exists.
 */
package sab.gt.activity.melneno.restapiwebapp.taxlot;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import text.CoreUtils;

import sab.gt.activity.melneno.restapiwebapp.RestWebAppActivity;
import sab.gt.app.R;
import app.shared.web.WebAppParams;

import utils.BackPressAction;

import app.compat.AndroidResources;

public class TaxOptimizerWebAppActivity extends RestWebAppActivity<TaxOptimizerWebAppFragment> {

    @Override
    public TaxOptimizerWebAppFragment createFragment() {
        TaxOptimizerWebAppFragment fragment = new TaxOptimizerWebAppFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    /**
     * Each value goes into the params only when present; a null conId and null or empty strings
     * are skipped and stay unset. For example, passing a tradeExecId makes the fragment show the
     * account as a label instead of a dropdown, as long as the primary chooser is enabled.
     */
    public static Intent getStartIntent(Context context, Integer conId, String title, String companyName, String tradeExecId, String accountAllocationId) {
        Intent intent = new Intent(context, TaxOptimizerWebAppActivity.class);

        WebAppParams params = new WebAppParams();

        if (conId != null)
            params.setConid(conId);

        if (CoreUtils.isNotEmpty(title))
            params.setTitle(title);

        if (CoreUtils.isNotEmpty(companyName))
            params.setCompanyName(companyName);

        if (CoreUtils.isNotEmpty(tradeExecId))
            params.setTradeExecId(tradeExecId);

        if (CoreUtils.isNotEmpty(accountAllocationId))
            params.setAccountAllocationId(accountAllocationId);

        intent.putExtra("sab.gt.activity.webapp.url.data", params);
        return intent;
    }

    @Override
    public void setupTitle() {
        // The cast expects the toolbar's title view to be a TextView.
        TextView tv = (TextView) getTwsToolbar().getTitleView();
        tv.setText(AndroidResources.getString(R.string.TAX_OPTIMIZER));
    }

    @Override
    public BackPressAction backPressAction() {
        TaxOptimizerWebAppFragment fragment = fragment();
        // Without a fragment, no back action is taken.
        return fragment != null ? fragment.backPressAction() : BackPressAction.none();
    }
}
