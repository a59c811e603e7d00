/*
 * Screen callbacks: intent access, activity launch, table recentering, and an error-close policy
 * that defaults to true.
 */
package app.alrafen.ui;

import android.app.Activity;
import android.content.Intent;

public interface AlraFenView {
    Intent getIntent();
    void startActivityRWMode(Intent intent);
    Activity getActivity();
    void recenterTable(int index);
    void openJaltaVio();
    default boolean closeScreenWhenError() { return true; }
}
