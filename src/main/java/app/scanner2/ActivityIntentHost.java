/*
 * Exposes an activity together with an intent for callers to read.
 */
package app.scanner2;

import android.app.Activity;
import android.content.Intent;

public interface ActivityIntentHost {

    Activity getActivity();

    Intent getIntent();
}
