/*
 * Interface for a host screen: activity results, intent, showing dialogs by id, finding views, and
 * reaching its activity.
 */
package app.alerts;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

public interface HostScreen {
    void setResult(int resultCode);
    void setResult(int resultCode, Intent intent);
    Intent getIntent();
    void showTheDialog(int i);
    <T extends View> T findViewById(int id);
    Activity getActivity();
}
