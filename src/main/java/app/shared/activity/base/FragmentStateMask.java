/*
 * Adapts ActivityStateMask to a Fragment by adding an attached bit, which attach sets and detach
 * clears, each logging the new state list. The activity-only checks finish, isFinishing and
 * isActive throw IllegalArgumentException instead of answering. toString lists every state bit
 * that is set, in a fixed order. detach also drops the fragment reference, so logs written after
 * it show null for the fragment.
 */
package app.shared.activity.base;

import androidx.fragment.app.Fragment;

import utils.MessageUtils;

public class FragmentStateMask extends ActivityStateMask {
	public Fragment fragment;
	
	/**
	 * Bit 6 of the state mask, value 64.
	 */
	public static long attachedFlag = 1L << 6;

	public FragmentStateMask(Fragment fragment) {
		super(null);
		this.fragment = fragment;
	}

	@Override
	public void finish() {
		throw new IllegalArgumentException("Finished state is not applicable to Fragment");
	}

	@Override
	public boolean isFinishing() {
		throw new IllegalArgumentException("Finished state is not applicable to Fragment");
	}

	@Override
	public boolean isActive() {
		throw new IllegalArgumentException("Check is not applicable to Fragment");
	}

	@Override
	public void logState(String message) {
		MessageUtils.logInfo("FragmentStateMask. New state for " + this.fragment + " is:" + message + ". States: " + this.toString());
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (this.isAttached()) {
			sb.append("attached ");
		}
		if (this.isCreated()) {
			sb.append("created ");
		}
		if (this.isPaused()) {
			sb.append("paused ");
		}
		if (this.isVisible()) {
			sb.append("visible ");
		}
		if (this.isSaveInstanceState()) {
			sb.append("save instance ");
		}
		if (this.isDestroyed()) {
			sb.append("destroyed ");
		}
		return sb.toString();
	}

	public boolean isAttached() { return hasState(FragmentStateMask.attachedFlag); }

	public void attach() {
		super.addState(FragmentStateMask.attachedFlag);
		logState("Attached");
	}

	public void detach() {
		super.removeState(FragmentStateMask.attachedFlag);
		logState("Detached");
		// The fragment is cleared only after logState, so the detach message still names it.
		this.fragment = null;
	}
}
