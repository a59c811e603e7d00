/*
 * Shows the option analysis web app for one contract, with a quote header in the toolbar. The
 * static starter packs the conid into WebAppParams under the web app data extras key, and
 * createFragment passes those extras to OptAnalysisFragment. As a RecordListener, the activity
 * forwards record updates to the header holder, which exists only between onCreateGuarded and
 * onDestroyGuarded.
 */
package sab.gt.activity.melneno.restapiwebapp.optanalysis;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import control.Record;

import app.records.RecordListener;

import sab.gt.activity.melneno.restapiwebapp.RestWebAppActivity;
import sab.gt.app.R;
import app.shared.util.BaseUIUtil;
import app.shared.web.WebAppParams;

import valdazo.QuoteDetailsHeaderHolder;

public class OptAnalysisActivity extends RestWebAppActivity<OptAnalysisFragment> implements RecordListener {

    /**
     * Set only after super.onCreateGuarded returns, and nulled in onDestroyGuarded before the
     * parent's cleanup. updateFromRecord checks it, so updates that arrive outside that window are
     * dropped.
     */
    private QuoteDetailsHeaderHolder m_toolbarHeader;

    /**
     * Starts the activity directly from the given context, with only the conid set in the params.
     */
    public static void startOptAnalysis(Context context, int conid) {
        Intent intent = new Intent(context, OptAnalysisActivity.class);
        WebAppParams args = new WebAppParams().setConid(conid);
        intent.putExtra("sab.gt.activity.webapp.url.data", args);
        context.startActivity(intent);
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_option_analysis;
    }

    @Override
    public OptAnalysisFragment createFragment() {
        return OptAnalysisFragment.getInstance(getIntent().getExtras());
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);

        m_toolbarHeader = new QuoteDetailsHeaderHolder(BaseUIUtil.requireActivityView(this, R.id.title_container));
    }

    @Override
    public void onDestroyGuarded() {
        m_toolbarHeader = null;
        super.onDestroyGuarded();
    }

    @Override
    public void updateFromRecord(Record record) {
        if (m_toolbarHeader != null) {
            m_toolbarHeader.updateFromRecord(record);
        }
    }
}
