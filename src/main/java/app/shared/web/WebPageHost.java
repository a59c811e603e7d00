/*
 * Gives web page clients the hosting activity and an optional instance id.
 */
package app.shared.web;

import android.app.Activity;

public interface WebPageHost {
    Activity    getActivity();
    Integer     getInstanceId();
}
