/*
 * Ties a fragment to its host activity. When the host is a BaseActivity, the state mask and
 * wide-screen support come from it; otherwise they fall back to null and true. The root-container
 * notice reaches only a BaseSingleFragmentActivity host, through onFragmentResumed.
 */
package app.activity.base;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;

import app.shared.activity.base.ActivityStateMask;
import app.shared.activity.base.BaseSubscription;

public abstract class BaseFragment<T extends BaseSubscription> extends SharedBaseFragment<T> {

	@Override
	public ActivityStateMask activityStateMask() {
		return getActivity() instanceof BaseActivity ? ((BaseActivity<?>) getActivity()).states() : null;
	}

	@Override
	public boolean activitySupportsWideScreen() {
		FragmentActivity fragmentActivity = getActivity();
		return fragmentActivity instanceof BaseActivity ? ((BaseActivity<?>) fragmentActivity).supportsWideScreen() : true;
	}

	public BaseActivity getBaseActivity() {
		// Reads the host through getActivityEarly rather than getActivity, and returns null for
		// any host that is not a BaseActivity.
		Activity activity = getActivityEarly();

		return activity instanceof BaseActivity ? (BaseActivity) activity : null;
	}

	@Override
	public void notifyRootContainerIfNeeded() {
		FragmentActivity activity = getActivity();
        if (activity instanceof BaseSingleFragmentActivity) {
            ((BaseSingleFragmentActivity) activity).onFragmentResumed(this);
        }
	}
}
