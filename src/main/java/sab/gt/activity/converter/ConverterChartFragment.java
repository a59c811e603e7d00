/*
 * Hosts the currency converter's chart: it builds a chart view for the selected currency pair's
 * contract record and ties it to the converter subscription's chart subscription. startChart swaps
 * records, tearing down any previous chart through stopChart and destroyChartAdapter, then waits
 * for layout before sizing the chart and subscribing the record. m_record and m_chartAdapter are
 * shared state; a null m_chartAdapter marks "no chart", and the deferred layout callbacks check it
 * before doing anything.
 */
package sab.gt.activity.converter;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import app.contract2.ContractDescriptor;
import app.converter.ConverterActivity2;
import app.currency.CurrencyPair;
import app.flags.IntFlags;
import app.flags.MarketDataField;
import app.records.RecordHolder;
import app.records.RecordListener;

import control.AllowedFeatures;
import control.Control;
import control.Record;

import app.activity.base.BaseFragment;
import sab.gt.app.R;
import app.shared.activity.base.ActivityStateHandler;
import app.shared.activity.base.BaseSubscription;
import app.shared.activity.base.ChartSubscription;
import app.shared.chart.ChartAdapter;
import app.shared.chart.ChartTarget;
import app.shared.chart.ChartView;

import utils.MessageUtils;

public class ConverterChartFragment extends BaseFragment<ConverterActivity2> implements ChartSubscription.ChartPaintFragment, RecordListener {

    /**
     * Starts with two market data fields and adds two more only when the chart time zone feature
     * is enabled, so the flag set holds either two or four fields.
     */
    private static IntFlags createMktFlags() {
        IntFlags mktFlags = new IntFlags(MarketDataField.FieldId15, MarketDataField.FieldId23);
        if (AllowedFeatures.isChartTimeZoneEnabled()) {
            mktFlags.add(MarketDataField.FieldId617);
            mktFlags.add(MarketDataField.FieldId18);
        }
        return mktFlags;
    }

    private ViewGroup m_chartHolder;
    private ChartAdapter m_chartAdapter;
    private Record m_record;

    @Override
    public ConverterActivity2 createSubscription(BaseSubscription.SubscriptionKey key,  Object... p) {
        return new ConverterActivity2(key);
    }

    @Override
    public ChartTarget getChartPaintCallback() {
        return m_chartAdapter;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {

        ConverterActivity2 sub = getOrCreateSubscription();
        // The listener is installed only once per subscription, so re-creating the fragment keeps
        // the existing RecordHolder; the new one passes this fragment as its RecordListener.
        if ( sub.getChartListener() == null)
            sub.setChartListener( new RecordHolder( this, createMktFlags() ));
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container,
                                    Bundle savedInstanceState) {
        View view = inflater.inflate( R.layout.converter_chart, container, false);
        m_chartHolder =  (ViewGroup) view.findViewById(R.id.chart_holder);
        return view;
    }

    @Override
    public void onDestroyGuarded() {
        destroyChartAdapter();
        super.onDestroyGuarded();
    }

    private void destroyChartAdapter() {
        // Views are removed even when no adapter exists, so the holder is always left empty.
        m_chartHolder.removeAllViews();

        if( m_chartAdapter != null) {
            ChartSubscription cse = getChartSubscription();
            if( cse != null) {
                cse.onAttachTo( this);
            }
            m_chartAdapter.destroy();
            // Clearing the field is what makes the pending layout and post callbacks in startChart
            // return early.
            m_chartAdapter = null;
        }
    }

    private ChartSubscription getChartSubscription() {
        return getSubscription().getChartSubscription();
    }

    private void stopChart() {
        if( m_record != null) {
            ActivityStateHandler cse = getChartSubscription();
            if( cse != null) {
                // The record's handle is needed here, so this runs before m_record is cleared.
                cse.unsubscribeWithFlag(m_record.h(), true);
            }
            m_record = null;
        }
        // Runs even when no record was set, so a chart left without a record is still removed.
        destroyChartAdapter();
    }

    public void startChart( CurrencyPair acp) {
        MessageUtils.logDebug( "ConverterChartFragment.startChart() acp=" + acp);
        // A null pair means no selection, so any running chart is stopped.
        if( acp == null) {
            stopChart();
            return;
        }

        String conid = acp.getConid();

        ContractDescriptor cd = new ContractDescriptor( conid);

        Record record = Control.getInstance().getRecord( cd);

        MessageUtils.logDebug(" record=" + record);

        // Selecting the pair that is already shown keeps the current chart instead of rebuilding
        // it.
        if( m_record == record)
            return;

        stopChart();

        m_record = record;

        ConverterActivity2 sub = getSubscription();
        sub.switchRecord(record);

        // chart...
        ChartSubscription cse = getChartSubscription();

        m_chartAdapter = new ChartAdapter( getActivity(), m_chartHolder, false, cse, ChartView.Mode.converter, record);
        View cv = m_chartAdapter.getRootView();

        m_chartHolder.addView( cv);

        // After GlobalLayout, set Adapter to be listener
        m_chartHolder.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing itself first makes this callback run once per startChart call.
                m_chartHolder.getViewTreeObserver().removeOnGlobalLayoutListener( this);

                if( m_chartAdapter == null)
                    return;

                m_chartHolder.requestLayout();

                // Posting lets the requested layout finish before the size is read; the null check
                // inside covers a stopChart that runs in between.
                m_chartHolder.post(new Runnable() {
                    @Override
                    public void run() {
                        if( m_chartAdapter == null)
                            return;

                        ChartSubscription subscription = getChartSubscription();
                        subscription.onAttachHost( ConverterChartFragment.this);

                        updateChartSize();
                        subscription.subscribeRecord( m_record.h(), m_record);
                    }
                });
            }
        });
    }

    public void updateChartSize() {
        if( m_chartAdapter == null)
            return;

        int width  = m_chartHolder.getWidth();

        MessageUtils.logInfo("ConverterChartFragment.updateChartSize chartHolder: width=" + width + "; height=" + m_chartHolder.getHeight());

        Activity activity = getActivity();

        View ctScroll = activity.findViewById(R.id.ct_scroll);

        if( ctScroll == null)
            return;

        int scrollHeight = ctScroll.getHeight();

        int disclaimerHeight = ctScroll.findViewById( R.id.disclaimer_text).getHeight();

        int fragmentHeight = ctScroll.findViewById( R.id.converter_chart_fragment).getHeight();

        int sliderHeight = activity.findViewById(R.id.order_edit_buttons).getHeight();

        // fragmentHeight is only logged; the chart gets the scroll area minus the disclaimer and
        // the order buttons, e.g. 1200 - 100 - 150 = 950.
        int height = (scrollHeight
                                 - disclaimerHeight
                                 - sliderHeight
                    );

        MessageUtils.logInfo(" scrollHeight=" + scrollHeight + "; disclaimerHeight=" + disclaimerHeight +
                "; fragmentHeight=" + fragmentHeight + "; sliderHeight=" + sliderHeight + " => height=" + height);

        m_chartAdapter.setChartSize(width, height);
    }

    @Override
    public void updateFromRecord(Record record) {
        // Record updates that arrive while no chart exists are dropped.
        if( m_chartAdapter != null)
            m_chartAdapter.onRecordChanged(record);
    }
}
