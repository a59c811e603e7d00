/*
 * Renders the debug screen from its arguments: a version label, an identifier, a reset button and
 * an optional request-push button. Taps are forwarded to a LorvaViaDebugListener, which the
 * controller sets, and a tap with no listener does nothing. The reset button's visibility follows
 * a flag that the controller may set before or after the view exists. The push button is hidden
 * entirely when the push argument is false.
 */
package sab.gt.activity.lorvavia.debug;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.compat.AndroidResources;

import sab.gt.activity.lorvavia.LorvaViaBaseFragment;
import sab.gt.app.R;
import app.shared.util.BaseUIUtil;

public class LorvaViaDebugFragment extends LorvaViaBaseFragment {
	/**
	 * Argument keys; createBundle writes them and onCreateGuarded reads them back.
	 */
	private static final String VERSION ="version";
	private static final String IDENTIFIER ="identifier";
	private static final String PUSH = "push";
	
 	/**
 	 * Static accessor used by the click handlers; it may return null if no listener has been set.
 	 */
 	public static LorvaViaDebugListener getListener( LorvaViaDebugFragment inst ) {
		return inst.m_listener;
	}
	
	/**
	 * Extends the base bundle for alertId with the version, identifier and push flag.
	 */
	public static Bundle createBundle(int alertId, String version, String accountId, boolean allowPush  ) {
		Bundle bundle = LorvaViaBaseFragment.createBundle( alertId );
		bundle.putString( VERSION, version );
		bundle.putString(IDENTIFIER, accountId);
		bundle.putBoolean( PUSH, allowPush );
		return bundle;
	}
	
	/**
	 * Values travel as fragment arguments, so the framework supplies them again when it recreates
	 * the fragment.
	 */
	public static LorvaViaDebugFragment createFragment( int alertId, String version, String accountId, boolean allowPush  ) {
		LorvaViaDebugFragment fragment = new LorvaViaDebugFragment();
		fragment.setArguments( createBundle( alertId, version, accountId, allowPush ) );
		return fragment;
	}
	
	/**
	 * Set by the controller in setupFragment.
	 */
	private LorvaViaDebugListener m_listener;
	private String m_version;
	private String m_identifier;
	private boolean m_allowPush;
	/**
	 * Kept separately from the view because allowResetLorvaVia may be called before the view exists.
	 */
	private boolean m_allowResetLorvaVia;
	private View m_resetLorvaViaBtn;

	
	@Override
	public CharSequence getTitleText() {
		return AndroidResources.getStringWithArgs(R.string.LORVAVIA_DEBUG_TITLE2, "${keyApp}" );
	}
	
	//---------------------------------------------------------------------
	// general interface
	//---------------------------------------------------------------------
	public void allowResetLorvaVia( boolean b ) {
		// The button reference is null before onCreateViewGuarded runs; the stored flag is then
		// applied when the view is built.
		m_allowResetLorvaVia = b;
		if ( m_resetLorvaViaBtn != null ) {
			BaseUIUtil.setVisibleOrGone( m_resetLorvaViaBtn, m_allowResetLorvaVia );
		}
	}
		
	//---------------------------------------------------------------------
	// fragment interface
	//---------------------------------------------------------------------
	@Override
	public void onCreateGuarded(Bundle savedInstanceState) {
		// Assumes arguments were set through createFragment; getArguments() must not be null here.
		super.onCreateGuarded(savedInstanceState);
		m_version = getArguments().getString( VERSION );
		m_identifier = getArguments().getString( IDENTIFIER );
		m_allowPush = getArguments().getBoolean( PUSH );
	}
	
	@Override
	public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View vMe = inflater.inflate( R.layout.lorvavia_debug_fragment, container, false );
		
		// A tap on the version entry reaches the controller's click counter, which unlocks the
		// reset button.
		View versionContainer = vMe.findViewById( R.id.versionButton );
		versionContainer.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ( getListener( LorvaViaDebugFragment.this ) != null ) {
					getListener( LorvaViaDebugFragment.this ).onVersionClicked();
				}
			}
		});
		
		TextView tvVersion = versionContainer.findViewById( R.id.versionTextView );
		tvVersion.setText( m_version );
		
		TextView tvIdentifier = vMe.findViewById( R.id.identifierTextView );
		tvIdentifier.setText( m_identifier );
		
		m_resetLorvaViaBtn = vMe.findViewById( R.id.resetLorvaViaButton );
		m_resetLorvaViaBtn.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ( getListener( LorvaViaDebugFragment.this ) != null ) {
					getListener( LorvaViaDebugFragment.this ).onResetLorvaViaClicked();
				}
			}
		});
		// Applies the flag in case allowResetLorvaVia was called before the view existed.
		BaseUIUtil.setVisibleOrGone( m_resetLorvaViaBtn, m_allowResetLorvaVia );

		TextView tvResetLorvaViaLabel = m_resetLorvaViaBtn.findViewById( R.id.resetLorvaViaLabel );
		tvResetLorvaViaLabel.setText( AndroidResources.getStringWithArgs(R.string.LORVAVIA_DEBUG_RESETIBKEY_LABEL, "${keyApp}" ) );
		TextView tvResetLorvaViaDescription = m_resetLorvaViaBtn.findViewById( R.id.resetLorvaViaDescription);
		tvResetLorvaViaDescription.setText( AndroidResources.getStringWithArgs(R.string.LORVAVIA_DEBUG_RESETIBKEY_DESCRIPTION, "${keyApp}" ) );

		View pushContainer = vMe.findViewById( R.id.requestPushButton );
		// Without push, the button gets no listener and is removed from layout with GONE.
		if ( m_allowPush ) {
			pushContainer.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if ( getListener( LorvaViaDebugFragment.this ) != null ) {
						getListener( LorvaViaDebugFragment.this ).onRequestPushClicked();
					}
				}
			});
			
			TextView tvRequestPush = pushContainer.findViewById( R.id.requestPushDescription );
			tvRequestPush.setText( AndroidResources.getStringWithArgs(R.string.LORVAVIA_DEBUG_REQUESTPUSH_DESCRIPTION, "${keyApp}" ) );
		} else {
			pushContainer.setVisibility( View.GONE );
		}
		
		return vMe;
	}
	
	//---------------------------------------------------------------------
	// listener interface
	//---------------------------------------------------------------------
	public void setOnLorvaViaDebugFragmentListener( LorvaViaDebugListener listener ) {
		// Replaces any earlier listener; passing null silences all three buttons.
		m_listener = listener;
	}
	
	/**
	 * Receives taps from the three buttons; LorvaViaDebugController implements it.
	 */
	public interface LorvaViaDebugListener {
		void onRequestPushClicked();
		
		void onVersionClicked();
		
		void onResetLorvaViaClicked();
	}
}
