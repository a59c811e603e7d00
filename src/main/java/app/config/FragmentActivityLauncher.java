/*
 * Single method taking a host activity and a tag string; AppFacade supplies it.
 */
package app.config;

import androidx.fragment.app.FragmentActivity;

public interface FragmentActivityLauncher {
    void launchFragment(FragmentActivity activity, String tag);
}
