/*
 * Contract for objects that expose an AndroidX Fragment through getFragment.
 */
package app.shared.activity.base;

import androidx.fragment.app.Fragment;

public interface FragmentProvider {
	
	public Fragment getFragment();
	
}
