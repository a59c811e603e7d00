/*
 * Builds the chain settings view from the chain_settings layout and hands it to a DalbeDexLogic,
 * together with the conidex and default section from the arguments and any saved state; that
 * object is created only during view creation.
 */
package sab.gt.activity.combo.dalbedex;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import dalbedex.DalbeDexLogic;

import app.activity.base.BaseFragment;
import sab.gt.app.R;
import app.shared.activity.base.BaseSubscription;

/**
 * Thin lifecycle bridge: all chain-settings behaviour lives in DalbeDexLogic, which this
 * fragment creates and forwards pause, resume and state saving to.
 */
public class DalbeDexFragment extends BaseFragment {
    public final static String CONIDEX  = "conidex";
    public final static String DEFAULT_SECTION = "default_section";

	private DalbeDexLogic m_logic;
 
	@Override
	public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments must be present; a missing bundle fails on the getString calls below.
        Bundle extras = getArguments();
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.chain_settings, container, false);
        String conidex = extras.getString(CONIDEX);
        String defaultSection = extras.getString(DEFAULT_SECTION);
		m_logic = new DalbeDexLogic(getActivity(), root, conidex,
				defaultSection, savedInstanceState);
		m_logic.init(savedInstanceState);
		return root;
	}


	@Override
	public void onCreateGuarded(Bundle savedInstanceState) {
	}


	@Override
	public void onPauseGuarded() {
		super.onPauseGuarded();
		// m_logic stays null until onCreateViewGuarded runs, so pause, resume and saveAndExit skip
		// it until then.
		if (m_logic != null) {
			m_logic.onPause();
		}
	}

	@Override
	public void onResumeGuarded() {
		super.onResumeGuarded();
		if (m_logic != null) {
			m_logic.onResume();
		}
	}

	@Override
	public void onSaveInstanceGuarded(Bundle state) {
		// Unlike the other callbacks this has no null check, so it relies on the view having been
		// created first.
		m_logic.saveState(state);
	}

	@Override
	public BaseSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object...params) {
		// Returns the empty subscription, so the base gets no real subscription from this
		// fragment.
		return BaseSubscription.EMPTY;
	}

	public void saveAndExit() {
		if (m_logic != null) {
			m_logic.save();
		}
	}
}
