/*
 * The host fragment of the push pre-authorization flow. It creates a
 * LorvaViaCardPushPreAuthController from its saved state, flags and arguments. The argument bundle
 * itself is built by the controller's createArguments through createBundle.
 */
package sab.gt.activity.lorvavia.debitcard;

import android.os.Bundle;

import app.cards.CardProductAction;
import sab.gt.activity.lorvavia.LorvaViaHostFragment;

import utils.MessageUtils;

public class LorvaViaCardPushPreAuthHostFragment extends LorvaViaHostFragment<LorvaViaCardPushPreAuthController, CardProductAction> {
    @Override
    public LorvaViaCardPushPreAuthController createController( Bundle savedInstance, int flags ) {

	MessageUtils.logDebug("LorvaViaCardPushPreAuthHostFragment.createController()");
	// Passes the fragment's own arguments, which the activity filled from its intent extra.
	return new LorvaViaCardPushPreAuthController( savedInstance, this, flags, getArguments() );
    }
    
    /**
     * Delegates to the controller so that the bundle's keys are defined in one place.
     */
    public static Bundle createBundle( String prn, String cardToken, String amountToken, String merchant ) {
	
	return LorvaViaCardPushPreAuthController.createArguments(prn, cardToken, amountToken, merchant);
    }
}
