/*
 * Base for bottom sheet dialog fragments. It logs each lifecycle callback and forwards lifecycle
 * steps to a FragmentStateMask and to session statistics. It also owns a RoRwSwitchLogic that
 * exists only from onAttach to onDetach. Subclasses supply their content through
 * onCreateViewGuarded, which onCreateView wraps in an extra layout when the dialog is cancelable.
 * The sheet opens fully expanded, and listeners registered through setDismissListener are called
 * once on dismissal and then dropped.
 */
package app.shared.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import control.Control;

import text.Logger;

import res.LayoutIds;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.logging.LoggerNameProvider;

import app.shared.activity.base.ActivityStateMask;
import app.shared.activity.base.BaseSubscription;
import app.shared.activity.base.FragmentStateMask;
import app.shared.activity.base.RoRwSwitchContract;
import app.shared.activity.base.RoRwSwitchLogic;
import app.shared.util.BaseUIUtil;
import app.shared.util.PrivacyModeUtils;

import app.activity.base.ActivityHost;
import app.activity.base.FragmentDelegate;

import utils.BaseLogger;

/** <p>
 * Base class for {@link BottomSheetDialogFragment} subclasses. Delegates some
 * Fragment life cycle calls to the state mask and the RoRw switch logic
 */
public abstract class TwsBottomSheetDialogFragment extends BottomSheetDialogFragment implements
		RoRwSwitchContract, LoggerNameProvider {
	/**
	 * Created in onAttach through the overridable factory, then released and cleared in onDetach.
	 */
	private RoRwSwitchLogic m_roRwSwitchLogic;
	/** Flag that means that this Dialog was recreated from a saved state */
	private boolean m_recreated;
	/** Listener list for registering dialog dismiss listeners */
	private final List<DialogInterface.OnDismissListener> m_dismissListeners = new CopyOnWriteArrayList<>();
	/** Mask for state handling */
	private final FragmentStateMask m_states = new FragmentStateMask( this );
	/**
	 * Built during field initialization, so loggerName() runs inside the constructor before any
	 * subclass fields are assigned. The hash code tells apart instances of the same class.
	 */
	private final Logger m_logger = new BaseLogger( loggerName() + '@' + hashCode() );

	@Override
	public RoRwSwitchLogic roRwSwitchLogic() {
		RoRwSwitchLogic roRwSwitchLogic = m_roRwSwitchLogic;
		// Calls made before onAttach or after onDetach end up here.
		if (roRwSwitchLogic == null)
			throw new IllegalStateException( "RoRw switch logic was not initialized" );
		return roRwSwitchLogic;
	}

	/** <p>
	 * Overridable method for creating concrete {@link RoRwSwitchLogic} implementation
	 */
	public RoRwSwitchLogic createRoRwSwitchLogic() {
		return new RoRwSwitchLogic( this );
	}

	@Override
	public BaseSubscription.SubscriptionKey createSubscriptionKey() {
		// Keyed by the concrete class name, so all instances of one subclass share a key.
		return new BaseSubscription.SubscriptionKey( this.getClass().getName() );
	}

	/** <p>
	 * Detecting the virtual keyboard visibility
	 *
	 * @return true if virtual keyboard is visible
	 */
	public boolean isKeyboardVisible() {
		final View rootView = rootView();
		// The content view counts as shrunk by the keyboard when it is over dpToPx(200) shorter
		// than the window root. For example, a 2000 px root and 1200 px content differ by 800,
		// which exceeds 600 if that call converts at 3x density.
		final int heightDiff = rootView.getRootView().getHeight() - rootView.getHeight();
		return heightDiff > BaseUIUtil.dpToPx( 200 );
	}

	/** <p>
	 * Handy method to log the state
	 */
	public void logState(
		final String	state
	) {
		FragmentDelegate.logFragmentState( this, state );
	}

	/** <p>
	 * Get the instance of {@link Logger}
	 *
	 * @return the logger of this fragment
	 */
	public final Logger logger() {
		return m_logger;
	}

	@Override
	public void onActivityCreated(
		final Bundle	savedInstanceState
	) {
		logState( "onActivityCreated()" );
		super.onActivityCreated( savedInstanceState );
	}

	@Override
	public void onAttach(
		final Context	context
	) {
		logState( "onAttach()" );
		super.onAttach( context );
		// The state mask is attached before the switch logic is created, so the factory runs with
		// the mask already attached.
		m_states.attach();
		m_roRwSwitchLogic = createRoRwSwitchLogic();
	}

	@Override
	public void onCreate(
		final Bundle	savedInstanceState
	) {
		logState( "onCreate()" );
		super.onCreate( savedInstanceState );
		m_states.onCreateState();
		// A non-null bundle means this instance is being restored; privacyMode reads this flag.
		m_recreated = (savedInstanceState != null);
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		final Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dlg) {
				// The material bottom sheet container is looked up by its library id. When it is
				// found, the collapsed state is skipped and the sheet is expanded at once.
				final BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dlg;
				final FrameLayout bottomSheet =
						bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
				if (bottomSheet != null) {
					final BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
					behavior.setSkipCollapsed(true);
					behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
				}
			}
		});

		return dialog;
	}

	@Override
	public final View onCreateView(
		final LayoutInflater	inflater,
		final ViewGroup			container,
		final Bundle			savedInstanceState
	) {
		logState( "onCreateView()" );

		final View view = onCreateViewGuarded( inflater, container, savedInstanceState );
		// The cancelable wrapper is inflated without attaching it to the container, and the
		// subclass view is added to it.
		if ((isCancelable())) {
			final ViewGroup wrapperView =
					(ViewGroup) inflater.inflate( LayoutIds.cancelableWrapper, container, false );
			wrapperView.addView( view );
			return wrapperView;
		}
		return view;
	}

	/** <p>
	 * Overridable method for fragment's view content creation
	 */
	public abstract View onCreateViewGuarded( LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState );

	@Override
	public void onDestroy() {
		logState( "onDestroy()" );
		super.onDestroy();
		m_states.onDestroyState();
	}

	@Override
	public void onDestroyView() {
		logState( "onDestroyView()" );
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		logState( "onDetach()" );
		super.onDetach();
		m_states.detach();
		// The logic is released before the field is cleared, so a later roRwSwitchLogic() call
		// throws instead of returning released logic.
		if (m_roRwSwitchLogic != null)
			m_roRwSwitchLogic.release();
		m_roRwSwitchLogic = null;
	}

	@Override
	public void onDismiss(
		final DialogInterface dialog
	) {
		super.onDismiss( dialog );
		// Iteration runs over a snapshot of the copy-on-write list, so a listener may add or
		// remove listeners during the callback. The list is then cleared, so each registration
		// fires once.
		for (final DialogInterface.OnDismissListener listener : m_dismissListeners) {
			listener.onDismiss(dialog);
		}
		m_dismissListeners.clear();
	}

	@Override
	public void onPause() {
		logState( "onPause()" );
		super.onPause();
		m_states.onPauseState();

		// Session stats learn of the pause after the state mask does, matching fragmentResumed in
		// onResume.
		Control.getInstance().ensureSessionStats().fragmentPaused( this );
	}

	@Override
	public void onResume() {
		logState( "onResume()" );
		super.onResume();
		m_states.onResumeState();

		Control.getInstance().ensureSessionStats().fragmentResumed( this );
	}

	@Override
	public void onSaveInstanceState(
		final Bundle	outState
	) {
		logState( "onSaveInstanceState()" );
		super.onSaveInstanceState( outState );
		m_states.onSaveInstanceState();
	}

	@Override
	public void onStart() {
		logState( "onStart()" );
		super.onStart();
	}

	@Override
	public void onStop() {
		logState( "onStop()" );
		super.onStop();
	}

	@Override
	public void onViewCreated(
		final View		view,
		final Bundle	savedInstanceState
	) {
		logState( "onViewCreated()" );
		super.onViewCreated( view, savedInstanceState );
	}

	@Override
	public void onViewStateRestored(
		final Bundle	savedInstanceState
	) {
		logState( "onViewStateRestored()" );
		super.onViewStateRestored( savedInstanceState );
	}

	/** <p>
	 * Privacy mode applies only if this dialog was not recreated from a saved state
	 */
	public boolean privacyMode() {
		// Returns false for a restored instance, even when the activity has privacy mode on.
		return PrivacyModeUtils.isPrivacyModeOn( getActivity() ) && !m_recreated;
	}

	/** <p>
	 * Return the content view of the hosting activity
	 *
	 * @return the instance
	 */
	public View rootView() {
		return requireActivity().findViewById( android.R.id.content );
	}

	/** <p>
	 * Subscribe for dialog dismissing to receive notification
	 */
	public void setDismissListener(
		final DialogInterface.OnDismissListener dismissListener
	) {
		// Duplicates are judged by equals, so registering the same listener again has no effect.
		if (!m_dismissListeners.contains( dismissListener ))
			m_dismissListeners.add( dismissListener );
	}

	/** <p>
	 * Conventional method that delegates its calls to parent activity.
	 */
	public void showDialog(
		final int	dialogId
	) {
		final Activity activity = getActivity();
		// Does nothing when the fragment has no activity.
		if (activity != null)
			activity.showDialog( dialogId );
	}

	@Override
	public ActivityStateMask states() {
		return m_states;
	}

	public void storagePermissionsChanged(final boolean granted) {
		final FragmentManager fragmentManager = getChildFragmentManager();

		// Only direct child fragments that implement ActivityHost are notified; all others are
		// skipped.
		for (final Fragment fragment: fragmentManager.getFragments()) {
			if (fragment instanceof ActivityHost) {
				((ActivityHost)fragment).storagePermissionsChanged(granted);
			}
		}
	}
}
