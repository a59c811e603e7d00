/*
 * Base dialog fragment whose final lifecycle methods run the subclass hooks (the *Guarded methods)
 * only while the host activity is an ActivityStateHolder with an active state mask. Otherwise it
 * logs and skips the hook, dismisses itself on attach and returns an empty view from onCreateView.
 * Subclasses therefore override only the guarded hooks.
 */
package sab.gt.shared.activity.launcher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.shared.activity.base.ActivityStateHolder;
import app.shared.activity.base.ActivityStateMask;

import utils.MessageUtils;

public abstract class BaseDialogFragment extends DialogFragment {
	private boolean m_onActivityResultEntered;

	private ActivityStateMask activityStateMask() {
		FragmentActivity activity = getActivity();
		// An activity that is not an ActivityStateHolder gives null, which every guard treats as
		// not ready.
		return activity instanceof ActivityStateHolder ? ((ActivityStateHolder)activity).states() : null;
	}

	private boolean isActivityStateValidForInit() {
		ActivityStateMask activityStateMask = activityStateMask();
		return activityStateMask != null && activityStateMask.isActive();
	}

	public abstract String logPrefix();

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The flag catches a nested call made while an earlier one is still running; that call is
		// logged and dropped.
		if (m_onActivityResultEntered) {
			MessageUtils.logWarning(logPrefix() + ":invalid onActivityResult() call - children of BaseDialogFragment should override onActivityResultGuarded() only");
		} else {
			m_onActivityResultEntered = true;

			if (isActivityStateValidForInit()) {
				onActivityResultGuarded(requestCode, resultCode, data);
			} else {
				Log.e("aTws", logPrefix() + String.format(":ignored [requestCode=%s, resultCode=%s, data=%s] since app didn't start yet", requestCode, resultCode, data));
			}

			// The superclass still receives the result even when the guarded hook was skipped.
			super.onActivityResult(requestCode, resultCode, data);

			m_onActivityResultEntered = false;
		}
	}

	public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) { }

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		if (!isActivityStateValidForInit()) {
			Log.e("aTws", logPrefix() + String.format(":dismissing %s since app didn't start yet", this));
			dismiss();
		}
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		try {
			// Any Throwable from the superclass or the hook is logged and not rethrown.
			super.onCreate(savedInstanceState);

			if (isActivityStateValidForInit()) {
				onCreateGuarded(savedInstanceState);
			} else {
				Log.w("aTws", logPrefix() + ":not allowed to create " + this);
			}
		} catch (Throwable e) {
			Log.e("aTws", logPrefix() + ":error in onCreate() on " + this + " : " + e, e);
		}
	}

	public void onCreateGuarded(Bundle savedInstanceState) { }

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = null;
		try {
			if (isActivityStateValidForInit()) {
				result = onCreateViewGuarded(inflater, container, savedInstanceState);
			} else {
				Log.w("aTws", logPrefix() + ":not allowed to onCreateView " + this + "; isActivityInValidStateForInit()  = false ; Returning empty view!");
				// An empty View stands in when the activity is not ready; the result stays null if
				// the hook throws or is not overridden.
				result = new View(getActivity());
			}
		} catch (Throwable e) {
			MessageUtils.logErrorWithCause("Error in onCreateView() on " + this + " : " + e, e);
		}
		return result;
	}

	public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { return null; }

	@Override
	public final void onViewCreated(View view, Bundle savedInstanceState) {
		// super runs before the guard in every case, and only the hook depends on activity state.
		super.onViewCreated(view, savedInstanceState);

		if (isActivityStateValidForInit()) {
			onViewCreatedGuarded(view, savedInstanceState);
		} else {
			Log.w("aTws", logPrefix() + ":not allowed to create isActivityCreatedNotFinished=false");
		}
	}

	public void onViewCreatedGuarded(View view, Bundle savedInstanceState) { }
}
