/*
 * Hosts the debit card pre-authorization flow. It builds its controller from its own arguments,
 * and createBundle forwards to buildArguments, so callers set the card number and mode in one
 * format.
 */
package sab.gt.activity.lorvavia.debitcard;

import android.os.Bundle;

import app.cards.MerchantCardAction;
import sab.gt.activity.lorvavia.LorvaViaHostFragment;

public class LorvaViaCardPreAuthHostFragment extends LorvaViaHostFragment<LorvaViaCardPreAuthController, MerchantCardAction>
{
    @Override
    public LorvaViaCardPreAuthController createController(Bundle savedInstanceState, int containerId)
    {
        return new LorvaViaCardPreAuthController(savedInstanceState, this, containerId, getArguments());
    }

    static public Bundle createBundle(String rpn, LorvaViaCardPreAuthController.LorvaViaCardPreAuthMode preAuthMode)
    {
        return LorvaViaCardPreAuthController.buildArguments(rpn, preAuthMode);
    }
}
