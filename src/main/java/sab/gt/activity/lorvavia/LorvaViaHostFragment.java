/*
 * Abstract fragment that creates a controller through its subclass and forwards the host lifecycle
 * to it: activity results, start, resume, pause, stop, destroy, state saving and back presses. The
 * controller is created in onCreateGuarded, so each forwarding method checks it for null first.
 * When the fragment attaches, it records whether its activity was started for a result. setResult
 * hands a result on to that activity.
 */
package sab.gt.activity.lorvavia;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import app.lorvavia.LorvaViaModel;

import app.activity.base.BaseFragment;
import sab.gt.app.R;
import app.shared.activity.base.BaseSubscription;

import utils.BaseLogger;

public abstract class LorvaViaHostFragment<T extends LorvaViaFragmentController, M extends LorvaViaModel> extends BaseFragment {
	public static final BaseLogger LOG = new BaseLogger("IB_Key");

	private boolean m_isStartedForResult;

	/**
	 * Stays null until onCreateGuarded runs; callbacks that can arrive before then skip
	 * forwarding.
	 */
	private T m_controller;

	/**
	 * Called from onCreateGuarded with the restored state bundle and R.id.fragment_holder as the
	 * container for the controller's views.
	 */
	public abstract T createController(Bundle state, int containerId);

	public @Override BaseSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... params) { return BaseSubscription.NO_SUBSCRIPTION; }

	public T controller() { return m_controller; }

	public boolean isStartedForResult() { return m_isStartedForResult; }

	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (m_controller != null) {
			m_controller.onHostActivityResult(requestCode, resultCode, data);
		}
	}

	@Override public void onAttachGuarded(Context context) {
		super.onAttachGuarded(context);
		FragmentActivity a = requireActivity();
		// getCallingActivity is non-null only when the activity was launched with
		// startActivityForResult.
		m_isStartedForResult = a.getCallingActivity() != null;
	}

	/**
	 * Returns true when the controller consumed the back press, meaning its result has
	 * m_backNeeded false. Returns false when there is no controller or the controller still needs
	 * back navigation.
	 */
	public boolean onBackPressed() {
		return (m_controller != null) && !m_controller.handleBackPressed().m_backNeeded;
	}

	@Override public void onCreateGuarded(Bundle state) {
		m_controller = createController(state, R.id.fragment_holder);
	}

	@Override public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.lorvavia_activity, container, false);
	}

	/**
	 * The controller is told before super.onDestroy whether the activity is finishing. This lets
	 * it tell a final teardown apart from a re-creation, such as a configuration change.
	 */
	@Override public void onDestroy() {
		if (m_controller != null) {
			FragmentActivity a = requireActivity();
			m_controller.onHostDestroy(a.isFinishing());
		}
		super.onDestroy();
	}

	/**
	 * Pause and stop reach the controller before super, while start and resume reach it after
	 * super. The controller therefore only runs while the base fragment is active.
	 */
	@Override public void onPauseGuarded() {
		if (m_controller != null) {
			m_controller.onHostPause();
		}
		super.onPauseGuarded();
	}

	@Override public void onResumeGuarded() {
		super.onResumeGuarded();
		if (m_controller != null) {
			m_controller.onHostResume();
		}
	}

	/**
	 * The controller writes into the same bundle after the base class, and gets it back later
	 * through createController's state argument.
	 */
	@Override public void onSaveInstanceGuarded(Bundle outState) {
		super.onSaveInstanceGuarded(outState);
		if (m_controller != null) {
			m_controller.saveState(outState);
		}
	}

	@Override public void onStart() {
		super.onStart();
		if (m_controller != null) {
			m_controller.onHostStart();
		}
	}

	@Override public void onStop() {
		if (m_controller != null) {
			m_controller.onStop2();
		}
		super.onStop();
	}

	/**
	 * The result is set on the whole activity, so it reaches a caller only when isStartedForResult
	 * is true.
	 */
	public void setResult(int resultCode, Intent intent) {
		FragmentActivity a = requireActivity();
		a.setResult(resultCode, intent);
	}
}
