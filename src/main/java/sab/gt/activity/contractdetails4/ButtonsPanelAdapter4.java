/*
 * Extends the contract buttons panel with a watchlist button and an alert button. Both are looked
 * up in findActionViews, then added, collected and wired along with the base views. updatePanel
 * attaches the shared action listener to both buttons. When the options host asks for a button
 * update, it also refreshes the reasons buttons and shows or hides the whole panel. The alert
 * button is visible only while the host's record reports isQ1True.
 */
package sab.gt.activity.contractdetails4;

import android.widget.ImageView;

import control.Record;

import java.util.List;

import app.activity.contractdetails.BaseTradingRestrictedBottomSheetDialog;
import app.activity.contractdetails.ContractButtonsPanel;
import app.activity.contractdetails.TradingRestrictedBottomSheetDialog;
import app.activity.contractdetails2.ContractDetailsSectionOptions;
import sab.gt.app.R;
import app.shared.util.BaseUIUtil;

public class ButtonsPanelAdapter4 extends ContractButtonsPanel
{
    public ButtonsPanelAdapter4( ContractDetailsSectionOptions host )
    {
        super( host );
    }


    public ImageView addToWatchlistButton;
    public ImageView createAlertButton;


    @Override
    public void addAllViews()
    {
        // The two extra buttons are added before the base views, so they come first in the panel.
        panel.addView( addToWatchlistButton );
        panel.addView( createAlertButton );
        super.addAllViews();
    }

    @Override
    public List collectViews()
    {
        // The two extras are appended after the base views, so callers that iterate the list see
        // them last.
        List result = super.collectViews();
        result.add( addToWatchlistButton );
        result.add( createAlertButton );
        return result;
    }

    @Override
    public void showNoRecordState()
    {

    }

    // **********************************************************************************
    //   init
    // **********************************************************************************
    //

    @Override
    public void findActionViews()
    {
        // This must run before addAllViews and updatePanel, which use both fields without a null
        // check.
        super.findActionViews();
        addToWatchlistButton = panel.findViewById( R.id.add_to_watchlist );
        createAlertButton = panel.findViewById( R.id.create_alert );
    }

    @Override
    public String getLoggerName()
    {
        return "ButtonsPanelAdapter4";
    }

    @Override
    public void updatePanel()
    {
        super.updatePanel();
        addToWatchlistButton.setOnClickListener( actionClickListener );
        createAlertButton.setOnClickListener( actionClickListener );
        // Listeners are attached on every call, but the reasons buttons and panel visibility
        // change only when the host asks for it.
        if( ((ContractDetailsSectionOptions)host).shouldUpdateButtons() )
        {
            updateReasonsButtons();
            BaseUIUtil.setVisibleOrGone( panel, !((ContractDetailsSectionOptions)host).isPanelHidden() );
        }
    }

    @Override
    public BaseTradingRestrictedBottomSheetDialog createReasonsSheet( CharSequence reasonsHtml )
    {
        return TradingRestrictedBottomSheetDialog.newInstance( reasonsHtml );
    }


    @Override
    public void updateReasonsButtons()
    {
        super.updateReasonsButtons();
        Record record = ((ContractDetailsSectionOptions)host).record();
        BaseUIUtil.setVisibleOrGone( createAlertButton, record.isQ1True() );
    }


}
