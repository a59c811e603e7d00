/*
 * Opens the recurring-investment creation web app by supplying the generic Gen2 web view activity
 * with its dedicated fragment.
 */
package sab.gt.activity.recurringinvesttment;

import android.os.Bundle;

import sab.gt.activity.melneno.restapiwebapp.am.Gen2WebViewActivity;
import sab.gt.activity.melneno.restapiwebapp.am.Gen2WebViewFragment;

public class RecurringInvestmentCreateActivity extends Gen2WebViewActivity {

    @Override
    public Gen2WebViewFragment createFragment() {
        RecurringInvestmentCreateFragment fragment = new RecurringInvestmentCreateFragment();
        Bundle intentExtras = getIntent().getExtras();
        // The fragment receives the launching intent's extras unchanged as its arguments.
        fragment.setArguments(intentExtras);
        return fragment;
    }


}
