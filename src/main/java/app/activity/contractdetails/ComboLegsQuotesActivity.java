/*
 * Hosts a quotes screen that lists the legs of a combo contract. createStartIntent reads the
 * combo's legs from the order ticket held by a ContractDetailsState and packs their extended
 * contract ids, plus the combo's own id, into the intent. createFragment hands those extras
 * unchanged to a ComboLegsQuotesFragment, which reads them back. The remaining overrides make the
 * screen a non-root leaf that goes back from the nav menu, with no search listener, options menu
 * or tooltips.
 */
package app.activity.contractdetails;

import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import app.activity.quotes.BaseRegularQuotesFragment;
import app.activity.quotes.QuotesActivity;
import sab.gt.app.R;

import app.contract2.ContractDescriptor;
import control.OrderTicket;

public class ComboLegsQuotesActivity extends QuotesActivity
{
    @Override
    public BaseRegularQuotesFragment createFragment()
    {
        ComboLegsQuotesFragment frag = new ComboLegsQuotesFragment();
        frag.setArguments(getIntent().getExtras());
        return frag;
    }

    @Override
    public boolean isNavigationRoot()
    {
        return false;
    }

    @Override
    public boolean isTransparent()
    {
        return false;
    }

    @Override
    public boolean supportsTooltips()
    {
        return false;
    }

    @Override
    public View.OnClickListener getSearchClickListener()
    {
        return null;
    }

    @Override
    public void onNavMenuClick(View view)
    {
        onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return false;
    }

    @Override
    public int customTitleLayoutId()
    {
        return R.layout.window_title_privacy_back;
    }

    public static Intent createStartIntent(Context context, ContractDetailsState state)
    {
        Intent legsPositionIntent = new Intent(context, ComboLegsQuotesActivity.class);
        OrderTicket ticket = state.getRecord();
        ArrayList<String> conIds = new ArrayList<>();

        // The unchecked cast expects ComboLeg items; the order of legs here becomes the order of
        // rows on the quotes page.
        for (ContractDescriptor.ComboLeg comboLeg : (List<ContractDescriptor.ComboLeg>) ticket.getContractDescriptor().getComboLegs())
        {
            String conidEx = comboLeg.getContract().getConidEx();
            conIds.add(conidEx);
        }

        legsPositionIntent.putExtra("sab.gt.combo.contractdetails.legs.conids", conIds);
        legsPositionIntent.putExtra("sab.gt.activity.conidExchange", ticket.getConidEx());
        // The legs position extra is set explicitly to null; the String cast selects the
        // putExtra(String, String) overload.
        legsPositionIntent.putExtra("sab.gt.activity.legs.position", (String) null);

        return legsPositionIntent;
    }
}
