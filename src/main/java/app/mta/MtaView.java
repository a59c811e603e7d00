/*
 * Declares what the MTA controller and logic need from the screen: alert display and submission,
 * contract adding, view lookup, activity, subscription and logger.
 */
package app.mta;

import android.app.Activity;
import android.view.View;

import alerts.AlertInfo;

import text.Logger;

public interface MtaView {
    void updateFromAlertInfo(AlertInfo alert);
    void addContract();
    Activity getActivity();
    void alertSubmited();
    MtaHost subscription();

    View findViewById(int id);

    View requireViewById(int id);
    Logger logger();
}
