/*
 * Starts the deposit-check screen with an accepted flag. The flag is wrapped by
 * LorvaViaCheckHostFragment.createBundle and placed in the intent under ARGUMENTS.
 * createHostFragment copies that bundle back into the host fragment's arguments. Callers may start
 * the screen from a Context or from a Fragment.
 */
package sab.gt.activity.lorvavia.depositcheck;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import sab.gt.activity.lorvavia.LorvaViaActivity;

public class LorvaViaCheckActivity extends LorvaViaActivity<LorvaViaCheckHostFragment> {
	public static void startDepositCheckActivity( Context context, boolean accepted ) {
		context.startActivity( createStartIntent(context, accepted) );
	}
	
	/**
	 * Uses the fragment's startActivity and requireContext, so the fragment must be attached.
	 */
	public static void startDepositCheckActivity( Fragment fragment, boolean accepted ) {
		fragment.startActivity( 
				createStartIntent( fragment.requireContext(), accepted ) );
	}
	
	@Override
	public LorvaViaCheckHostFragment createHostFragment() {
		final LorvaViaCheckHostFragment fragment = new LorvaViaCheckHostFragment();
		// When the intent lacks the extra, the arguments are null; the host fragment then gets no
		// accepted flag.
		fragment.setArguments( getIntent().getBundleExtra( ARGUMENTS ) );
		return fragment;
	}
	
	public static Intent createStartIntent( Context context, boolean accepted ) {
		final Intent intent = new Intent(context, LorvaViaCheckActivity.class );
		intent.putExtra( ARGUMENTS, LorvaViaCheckHostFragment.createBundle( accepted ) );
		return intent;
	}
	
	/**
	 * The extra key shared by createStartIntent and createHostFragment.
	 */
	private static final String ARGUMENTS = "sab.gt.activity.lorvavia.depositcheck.Arguments"; 
}
