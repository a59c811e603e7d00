package sab.gt.impact.contractdetails3.sections;

import android.os.Bundle;
import android.view.View;

import control.Record;

import org.json.JSONException;

import app.flags.IntFlags;

import app.shared.ui.ImpactOptionGreekView;

import app.shared.util.LinksUtils;

import sab.gt.app.R;

/**
 * Defines the logic of the fragment that is designed to host the {@link ImpactOptionGreekView}.
 */
public class ContractDetailsGreeksFragment extends BaseMarketDataFragment
{

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isSectionHidden()
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String loggerName()
    {
        return "ContractDetailsGreeksFragment";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IntFlags mktDataFlags()
    {
        return ImpactOptionGreekView.GREEK_STYLE;
    }

    /**
     * Looks up the greek view and binds the info sign.
     *
     * @see BaseContractDetailsFragment#onViewCreatedGuarded(View, Bundle)
     */
    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException
    {
        super.onViewCreatedGuarded(view, savedInstanceState);
        m_greekView = view.findViewById(R.id.greek_section);
        
        // link the info sign to the options greeks help
        View infoSign = view.findViewById(R.id.infoSign);
        LinksUtils.bindFaqLink(infoSign, "options_greeks");
    }

    /** {@inheritDoc} */
    @Override
    public void updateUiFromRecordImpl(Record data)
    {
        m_greekView.bind(data);
    }

    /** The view displaying the option greeks */
    private ImpactOptionGreekView m_greekView;

}//class ContractDetailsGreeksFragment
