/*
 * A screen that shows an attempted charge with its amount, merchant memo and prn. It offers
 * authorize, deny and "don't recognize" actions. The prn and payment come in through the argument
 * bundle from createFragment. Each action is forwarded to the PreAuthActionListener set by
 * setOnLorvaViaCardPushPreAuthFragmentListener.
 */
package sab.gt.activity.lorvavia.debitcard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.cards.PaymentInfo;
import app.compat.AndroidResources;
import sab.gt.activity.lorvavia.LorvaViaBaseFragment;
import sab.gt.app.R;
import app.shared.ui.component.LinkTextView;
import app.shared.util.BaseUIUtil;

public class LorvaViaCardPushPreAuthFragment extends LorvaViaBaseFragment {
    /**
     * The three callbacks map one-to-one onto the link and the two buttons.
     */
    public static interface PreAuthActionListener {

	public void onUnrecognizedTransaction();
	
	public void onDenyClicked();
	
	public void onAuthorizeClicked();
    }

    private static final String PRN = "prn";
    private static final String PAYMENT = "payment";

    /**
     * Used without a null check in every click handler, so it must be set before the user can tap
     * anything.
     */
    private PreAuthActionListener m_listener;
    
    public static LorvaViaCardPushPreAuthFragment createFragment( String prn, PaymentInfo payment ) {
	LorvaViaCardPushPreAuthFragment f;
	
	f = new LorvaViaCardPushPreAuthFragment();
        Bundle args = new Bundle();
        
        args.putString( PRN, prn );
        args.putParcelable( PAYMENT, payment );
        f.setArguments( args );
        return f;
    }
    
    @Override
    public int getTitleTextResId() {
		    	    
	return R.string.CHARGE_ATTEMPTED;
    }

    @Override
    public View onCreateViewGuarded( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
    	View v;
	Bundle args;
	String prn;
	PaymentInfo payment;
	
	v = inflater.inflate(R.layout.lorvavia_card_push_preauth_fragment, container, false);
	args = getArguments();
	prn = args.getString(PRN);
	// The payment must be present in the arguments, because the following lines call its getters
	// directly.
	payment = args.getParcelable(PAYMENT);
	
	TextView tv = (TextView) v.findViewById(R.id.amountTextView);
	// The payment label and token are joined with a single space to form the amount text.
	tv.setText(payment.getLabel() + " " + payment.getToken());
	
	tv = (TextView) v.findViewById(R.id.merchantTextView);
	tv.setText(payment.getMemo());
	
	tv = (TextView) v.findViewById(R.id.prnTextView);
	// Renders as the PRN resource string, a colon and a space, then the prn value.
	tv.setText(AndroidResources.getString(R.string.PRN) + ": " + prn);
	
	LinkTextView ltv = (LinkTextView) v.findViewById(R.id.disable_card);
	// The resource text is converted from HTML so that its link can be clicked. A click on the
	// link runs the callback below.
	ltv.setText(BaseUIUtil.htmlToSpanned(AndroidResources.getString(R.string.DONT_RECOGNIZE_TRANSACTION) ), TextView.BufferType.SPANNABLE );
	ltv.linkClickCallback(new Runnable() {
	    
	    @Override
    	    public void run() {
		
		m_listener.onUnrecognizedTransaction();
	    }
      	}, true);
    	
	v.findViewById(R.id.denyButton).setOnClickListener(new View.OnClickListener() {
	    
	    @Override
	    public void onClick(View v) {
		
		m_listener.onDenyClicked();
	    }
    	});
	    	    
	v.findViewById(R.id.authorizeButton).setOnClickListener(new View.OnClickListener() {
		    
	    @Override
	    public void onClick(View v) {
			
		m_listener.onAuthorizeClicked();
	    }
	});
		
	return v;
    }
    
    public void setOnLorvaViaCardPushPreAuthFragmentListener( PreAuthActionListener listener ) {
	
	m_listener = listener;
    }
}
