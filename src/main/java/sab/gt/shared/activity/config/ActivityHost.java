/*
 * Lets settings code remove a preference by key and reach the host activity.
 */
package sab.gt.shared.activity.config;

import android.app.Activity;

public interface ActivityHost {
    boolean removePreference(final String key);

    Activity getActivity();
}
