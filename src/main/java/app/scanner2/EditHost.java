/*
 * Gives the editor its activity, its intent, a window caption and numbered dialogs.
 */
package app.scanner2;

import android.app.Activity;
import android.content.Intent;

public interface EditHost {
    Activity getActivity();

    void setWindowCaption(int messageId);

    void showDialog(int dialogId);

    Intent getIntent();
}
