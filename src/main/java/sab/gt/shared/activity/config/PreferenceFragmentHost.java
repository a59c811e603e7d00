package sab.gt.shared.activity.config;

import androidx.preference.Preference;

/**
 * Host that can also look up a preference by key.
 */
public interface PreferenceFragmentHost extends ActivityHost {
    /** Same form as PreferenceFragmentCompat.findPreference, which the implementing fragments inherit. */
    <T extends Preference> T findPreference(CharSequence key);
}
