/*
 * Transparent activity that shows the alert_text_message_editor_all layout and hands dialog
 * creation, key presses and the toolbar back arrow to an AlertDetailsDialog, falling back to the
 * base activity when it returns null or false; showTheDialog lets that logic open dialogs by id.
 */
package sab.gt.activity.alerts;

import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import app.alerts.AlertDetailsDialog;
import app.alerts.HostScreen;

import app.activity.base.BaseActivity;
import sab.gt.app.R;

public class AlertEditMessageActivity extends BaseActivity implements HostScreen {

    private AlertDetailsDialog m_logic;

    @Override
    public boolean isTransparent() {
        return true;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_default_back;
    }

    @Override
    public Dialog onCreateDialog(int id) {
        Dialog dialog = m_logic.onCreateDialog(id);
        if (dialog == null)
            dialog = super.onCreateDialog(id);

        return dialog;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        setContentView(R.layout.alert_text_message_editor_all);
        // Created after setContentView, because loadFields and the dialog logic work on the
        // inflated views.
        m_logic = new AlertDetailsDialog(this);
        m_logic.loadFields();

        getTwsToolbar().getNavigationView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toolbar arrow is sent into the same back-key handling as the hardware key.
                m_logic.onKeyDown(KeyEvent.KEYCODE_BACK, null);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = m_logic.onKeyDown(keyCode, event);
        if (!handled) handled = super.onKeyDown(keyCode, event);

        return handled;
    }

    @Override
    public void showTheDialog(int id) {
        showDialog(id);
    }
}
