/*
 * Base for order-entry screens: it works out the order side, sends search requests to a subclass
 * hook, and passes overnight-trading actions on to the hosted fragment when one exists. Both
 * activity-start overrides stamp the outgoing intent with this screen's subscription counter and
 * class name before handing off to the superclass.
 */
package trading.activity.orders;

import android.content.Intent;

import control.SecurityEventType;

import app.shared.activity.base.BaseSubscription;
import app.shared.activity.orders.BaseOrderEditFragment;
import app.shared.activity.orders.OvernightSwitchListener;

public abstract class BaseOrderEditActivity<T extends BaseSubscription, U extends BaseOrderEditFragment> extends BaseWitchChildOrdersActivity<T, U> implements OvernightSwitchListener {

    @Override
    public boolean supportsTheming() {
        return true;
    }
    
	public char getSide() {
		BaseOrderEditFragment fragment = fragment();
		char side = fragment != null ? fragment.side() : (char) 0;
		// If the fragment's side, or the placeholder 0 used when there is no fragment, maps to
		// UNKNOWN, the side comes from the launch intent's extra instead. It defaults to 'B' when
		// the intent or the extra is missing.
		if (SecurityEventType.fromCode(side) == SecurityEventType.UNKNOWN) {
			side = (getIntent() != null) ? getIntent().getCharExtra("sab.gt.act.contractdetails.orderSide", 'B') : 'B';
		}
		return side;
	}
	
	public abstract void invokeFullSearch(String query);
	
	public void invokeFullSearch() {
		invokeFullSearch (null);
	}
	
	@Override
	public void startSearch() {
		invokeFullSearch();
	}
	
	@Override
	public boolean allowSmsToLorvaViaAds() {
		return false;
	}
	
	public void hideAndSuppressOvernightTradingAd() {
		
		BaseOrderEditFragment fragment = fragment();
		if (fragment != null ) {
			fragment.hideAndSuppressOvernightTradingAd();
		}	
	}
	
	@Override
	public void switchToOvernightTrading() {
		
		BaseOrderEditFragment fragment = fragment();
		if (fragment != null ) {
			fragment.switchToOvernightTrading();
		}
	}
	
    @Override
    public void startActivity(Intent i) {
    	
    	// Stamped before the superclass starts the activity, so the extras are already on the
    	// intent when it is delivered.
    	insertMineSubscriptionId (i);
        super.startActivity(i);
    }

    @Override
    public void startActivityForResult(Intent i, int requestCode) {

    	insertMineSubscriptionId (i);
        super.startActivityForResult(i, requestCode);
    }

    public void insertMineSubscriptionId (Intent intent) {
    	
        // pass our subscription counter and class name on to the started activity
    	
        Intent i = getIntent();
        int myid = i.getIntExtra("sab.gt.intent.counter", -1);
        // -1 is the no-counter default, and in that case the outgoing intent is left unchanged.
        if (myid != -1) {
            intent.putExtra("sab.gt.intent.counter.class.name.delegate", this.getClass().getName());
            intent.putExtra("sab.gt.intent.counter.delegate", myid);
        }
    }

}
