package app.activity.base;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import control.Control;

import app.shared.ui.component.AccountChoicerView;

import text.CoreUtils;

public interface IAccountChooserProvider {
	enum AccountChoicerMode {
		HIDE,
		LABEL,
		DROPDOWN
	}

	/**
	 * The parent fragment takes precedence. The activity is asked only when the parent is not a
	 * provider or returns no view.
	 */
	static AccountChoicerView getAccountChoicerViewOf(Fragment fragment) {
		AccountChoicerView watermarkView = null;
		// look to parent fragment for IAccountChooserProvider, on multi fragment activities,
		// it can happen that fragment is child fragment of another containing fragment

		Fragment parentFragment = fragment.getParentFragment();
		FragmentActivity l_activity = fragment.getActivity();

		if (parentFragment instanceof IAccountChooserProvider) {
			watermarkView = ((IAccountChooserProvider) parentFragment).getAccountChoicerView(); // child delegation/forward
		}
		// May return null when neither the parent nor the activity provides a view.
		if (watermarkView == null && l_activity != null) {
			if (l_activity instanceof IAccountChooserProvider) {
				watermarkView = ((IAccountChooserProvider) l_activity).getAccountChoicerView(); // fallback to activity
			}
		}
		return watermarkView;
	}

	static void showAccountChooserOf(Fragment fragment, boolean show) {
		// look to parent fragment for IAccountChooserProvider, on multi fragment activities,
		// it can happen that fragment is child fragment of another containing fragment

		Fragment parentFragment = fragment.getParentFragment();
		FragmentActivity l_activity = fragment.getActivity();

		IAccountChooserProvider accountChooserProvider = null;
		// Unlike the lookup above, there is no fallback to the activity once the parent is a
		// provider; with neither, the call does nothing.
		if (parentFragment instanceof IAccountChooserProvider) {
			accountChooserProvider = (IAccountChooserProvider) parentFragment;
		} else if (l_activity instanceof IAccountChooserProvider) {
			accountChooserProvider = (IAccountChooserProvider) l_activity;
		}

		if (accountChooserProvider != null) {
			accountChooserProvider.showAccountChooserInGUI(show);
		}
	}

	default boolean accountChoicerContainerVisible() {
		// The container stays visible for the watermark even when the chooser is hidden.
		return accountChoicerMode() != AccountChoicerMode.HIDE || showWaterMark();
	}

	/**
	 * Only DROPDOWN or HIDE is produced by default; LABEL needs an override.
	 */
	default AccountChoicerMode accountChoicerMode() {
		if (control.Control.getInstance().isPrimaryChooserEnabled()) {
			return AccountChoicerMode.DROPDOWN;
		} else {
			return AccountChoicerMode.HIDE;
		}
	}

	AccountChoicerView getAccountChoicerView();

	void showAccountChooserInGUI(boolean show);

	default boolean showWaterMark() {
		String apiUrl = Control.getInstance().resolveServerHost();
		// The watermark shows when the resolved server host is blank.
		return CoreUtils.isNotBlank(apiUrl);
	}
}
