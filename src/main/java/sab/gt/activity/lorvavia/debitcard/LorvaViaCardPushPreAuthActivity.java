/*
 * An activity that hosts the push pre-authorization flow and runs in a separate task.
 * createStartIntent builds the host fragment's argument bundle from the prn, card token, amount
 * token and merchant, and stores it as one intent extra. createHostFragment reads that extra back
 * and attaches it to the new host fragment.
 */
package sab.gt.activity.lorvavia.debitcard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import sab.gt.activity.lorvavia.LorvaViaActivity;

import utils.MessageUtils;

public class LorvaViaCardPushPreAuthActivity extends LorvaViaActivity<LorvaViaCardPushPreAuthHostFragment> {
    /**
     * The single extra key under which the whole argument bundle travels in the intent.
     */
    private static final String ARGUMENTS = "sab.gt.activity.lorvavia.debitcard.Arguments";
    
    @Override
    public LorvaViaCardPushPreAuthHostFragment createHostFragment() {
	LorvaViaCardPushPreAuthHostFragment f;
	
	MessageUtils.logDebug("LorvaViaCardPushPreAuthActivity.createHostFragment()");
	f = new LorvaViaCardPushPreAuthHostFragment();
	// This only works for intents built by createStartIntent, which stores the bundle under
	// ARGUMENTS.
	f.setArguments( getIntent().getBundleExtra( ARGUMENTS ) );
	return f;
    }

    public static Intent createStartIntent( Context ctx, String prn, String cardToken, String amountToken, String merchant ) {
	Intent intent;
	
	intent = new Intent( ctx, LorvaViaCardPushPreAuthActivity.class );
	Bundle args = LorvaViaCardPushPreAuthHostFragment.createBundle( prn, cardToken, amountToken, merchant );
	intent.putExtra( ARGUMENTS, args );
	return intent;
    }
    
    public static void startLorvaViaCardPushPreAuthActivity( Context ctx, String prn, String cardToken,
	    						String amountToken, String merchant ) {
	Intent it;
	
	it = createStartIntent(ctx, prn, cardToken, amountToken, merchant);
	ctx.startActivity(it);
    }
    
    /**
     * Returning true makes the base activity run this flow in its own task.
     */
    @Override
    public boolean runInSeparateTask() {
	
	return true;
    }
}
