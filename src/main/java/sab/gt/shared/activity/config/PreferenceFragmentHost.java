package sab.gt.shared.activity.config;

import androidx.preference.Preference;

/**
 * Host that can also look up a preference by key.
 */
public interface PreferenceFragmentHost extends ActivityHost {
    Preference findPreference(CharSequence overrideCapLabel);
}
