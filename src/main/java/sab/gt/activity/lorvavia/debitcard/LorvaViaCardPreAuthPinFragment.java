/*
 * A PIN-entry screen for authorizing a card pre-authorization that shows a message, an optional
 * merchant and an amount. The static factories all funnel into the four-argument createFragment,
 * which packs these values into the argument bundle. onCreateViewGuardedInt later reads them back
 * into three text views. The layout and the action button id come from the two overrides.
 */
package sab.gt.activity.lorvavia.debitcard;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import sab.gt.activity.lorvavia.LorvaViaBaseFragment;
import sab.gt.app.R;

public class LorvaViaCardPreAuthPinFragment extends LorvaViaBasePinFragment {
    private static final String AMOUNT = "amount";
    private static final String MERCHANT = "merchant";
    private static final String MESSAGE = "message";

    /**
     * Passes a null merchant, so the merchant line is hidden when the view is built.
     */
    public static LorvaViaCardPreAuthPinFragment createFragment(String amount ) {
   	
	return createFragment( amount, null );
    }
    
    public static LorvaViaCardPreAuthPinFragment createFragment(String amount,
	    								String merchant ) {
	
	// Uses flags 0 and the standard pre-authorization amount message.
	return createFragment( 0, R.string.LORVAVIA_DEBITCARD_PRE_AUTHORIZATION_AMOUNT, amount, merchant );
    }
    
    public static LorvaViaCardPreAuthPinFragment createFragment( int flags, String amount ) {

	return createFragment( flags, R.string.LORVAVIA_DEBITCARD_PRE_AUTHORIZATION_AMOUNT, amount, null );
    }
    
    /**
     * The flags go into the base bundle first, and the message resource id, amount and merchant
     * are added on top of it.
     */
    public static LorvaViaCardPreAuthPinFragment createFragment( int flags, int message,
	    						String amount, String merchant ) {
	LorvaViaCardPreAuthPinFragment f;
	Bundle args;
	
	f = new LorvaViaCardPreAuthPinFragment();
	args = LorvaViaBaseFragment.createBundle( flags );
	args.putInt( MESSAGE, message );
	args.putString( AMOUNT, amount );
	// A null merchant is left out of the bundle, so getString returns null later and the merchant
	// view is hidden.
	if ( null != merchant )
	    args.putString( MERCHANT, merchant );
	f.setArguments( args );
	return f;
    }
    
    @Override
    public int getActionButtonId() {

	return R.id.authorizeButton;
    }

    @Override
    public int getFragmentResId() {
	
	return R.layout.lorvavia_card_preauth_pin_fragment;
    }

    @Override
    public void onCreateViewGuardedInt( View view ) {
	TextView tv, mv, av;
	Bundle args;
	
	tv = (TextView) view.findViewById(R.id.messageTextView);
	mv = (TextView) view.findViewById(R.id.merchantTextView);
	av = (TextView) view.findViewById(R.id.amountTextView);
	args = getArguments();
	tv.setText( getArguments().getInt( MESSAGE ) );
	String m = args.getString( MERCHANT );
	if ( null != m )
	    mv.setText( m );
	else 
	    mv.setVisibility(View.GONE);
	// Falls back to an empty string, so a missing amount shows an empty field.
	av.setText( args.getString(AMOUNT, "" ));
    }
}
