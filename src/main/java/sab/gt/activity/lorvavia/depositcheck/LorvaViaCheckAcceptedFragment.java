/*
 * Shows the accepted-deposit result with a success image under the deposit title; its done button
 * closes the screen through the activity's back press.
 */
package sab.gt.activity.lorvavia.depositcheck;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import sab.gt.activity.lorvavia.LorvaViaAlertFragment;
import sab.gt.app.R;

public class LorvaViaCheckAcceptedFragment extends LorvaViaCheckDetailsFragment {
	/**
	 * Takes no arguments and relies on the base details fragment for any other state.
	 */
	public static LorvaViaCheckAcceptedFragment createFragment() {
		return new LorvaViaCheckAcceptedFragment();
	}
	
	@Override
	public int getTitleTextResId() {
		return R.string.LORVAVIA_DEPOSITCHECK_DEPOSIT_TITLE;
	}	
	
	@Override
	public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View vMe = inflater.inflate(R.layout.lorvavia_check_accepted_fragment, container, false);
		
		final ImageView imageView = vMe.findViewById( R.id.resultImageView );
		// The image resource is resolved for this fragment's context by
		// LorvaViaAlertFragment.successImage.
		imageView.setImageResource( LorvaViaAlertFragment.successImage( getContext() ) );
		
		View doneButton = vMe.findViewById( R.id.doneButton );
		doneButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// getActivity() is assumed to be non-null while the view is clickable.
				getActivity().onBackPressed();
			}
		});
		
		return vMe;
	}
}
