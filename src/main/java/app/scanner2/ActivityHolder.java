/*
 * Declares access to an Android activity for the classes that need one.
 */
package app.scanner2;

import android.app.Activity;

public interface ActivityHolder {

    Activity getActivity();
}
