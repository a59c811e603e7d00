/*
 * A configurable PIN screen whose title, action button text and optional button tint come from the
 * argument bundle. createBundle stores only the nonzero values on top of the base flags bundle.
 * onCreateViewGuardedInt applies them to the layout's title view and to the action button.
 */
package sab.gt.activity.lorvavia.debitcard;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.compat.AndroidResources;
import sab.gt.activity.lorvavia.LorvaViaBaseFragment;
import sab.gt.app.R;

public class LorvaViaSimplePinFragment extends LorvaViaBasePinFragment<LorvaViaBasePinFragment.PinListener> {
    private static final String TITLE = "LorvaViaSimplePinFragment.title";
    private static final String ACTION_TEXT = "LorvaViaSimplePinFragment.actionText";
    private static final String ACTION_TINT = "LorvaViaSimplePinFragment.actionTint";
    
    /**
     * Uses mode 0 and no tint, so the button keeps its default background.
     */
    public static LorvaViaSimplePinFragment createFragment( int title, int actionText ) {
	    	
	return createFragment( 0, title, actionText, 0 );
    }
    
    public static LorvaViaSimplePinFragment createFragment( int mode, int title, int actionText, int actionTint ) {
	LorvaViaSimplePinFragment f;
	
	f = new LorvaViaSimplePinFragment();
	f.setArguments(createBundle( mode, title, actionText, actionTint ) );
	return f;
    }
    
    /**
     * Zero means "not set", so those keys are left out and getInt returns 0 for them later.
     */
    public static Bundle createBundle( int flags, int title, int actionText, int actionTint ) {
	Bundle args;
	
	args = LorvaViaBaseFragment.createBundle( flags );
	if (title != 0)
	    args.putInt(TITLE, title);
	if (actionText != 0 )
	    args.putInt(ACTION_TEXT, actionText);
	if ( actionTint != 0)
	    args.putInt(ACTION_TINT, actionTint);
	return args;
    }
    
    @Override
    public int getActionButtonId() {

	return R.id.disable_btn;
    }

    @Override
    public int getFragmentResId() {

	return R.layout.lorvavia_card_disable_pin_fragment;
    }

    @Override
    public void onCreateViewGuardedInt(View view) {
	TextView tv;
		
	tv = view.findViewById(R.id.title);
	// The title resource is formatted with the literal text "${keyApp}" as its argument.
	tv.setText( AndroidResources.getStringWithArgs( getArguments().getInt(TITLE), "${keyApp}" ) );
	m_actionButton.setText(getArguments().getInt( ACTION_TEXT ));
	int v = getArguments().getInt( ACTION_TINT );
	// A tint is applied only when one was given. getColorStateList receives a null theme, so theme
	// attributes in the color resource are not resolved.
	if (v != 0) {
	    ColorStateList cs;
	    
	    cs = view.getResources().getColorStateList(v,null);
	    m_actionButton.setBackgroundTintList(cs);
	}
    }
}
