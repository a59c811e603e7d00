/*
 * Edits an alert's name and email, which arrive as extras on the launching intent, and returns
 * them as the activity result. loadFields must run first, because isModified, save and the
 * back-key handler read the two EditText fields it looks up. Pressing back with unchanged fields
 * cancels at once. With changes, it asks the host to show dialog 4, which onCreateDialog builds
 * with save and cancel as its two actions.
 */
package app.alerts;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.BaseBundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import app.compat.AndroidResources;
import app.shared.util.BaseUIUtil;

import res.StringIds2;
import res.ViewIds;

import text.CoreUtils;

public class AlertDetailsDialog {
    public EditText nameEdit;
    public EditText emailEdit;
    /**
     * Supplies the activity, the views, the intent, the result and dialog display; every screen
     * operation here goes through it.
     */
    public final HostScreen host;
    public Runnable okAction = new Runnable() {
        @Override
        public void run() {
            AlertDetailsDialog.this.save();
        }
    };
    public Runnable cancelAction = new Runnable() {
        @Override
        public void run() {
            AlertDetailsDialog.this.cancel();
        }
    };

    public AlertDetailsDialog(HostScreen host) {
        this.host = host;
    }

    public final Dialog createDialog() {
        return BaseUIUtil.createDialogFull(this.getActivity(), AndroidResources.getString(StringIds2.lm), StringIds2.km, StringIds2.P5, StringIds2.w2, this.okAction, this.cancelAction, null);
    }

    /**
     * The caller receives no data.
     */
    public void cancel() {
        this.getActivity();
        // The cancelled result is set before finishing, so the caller receives it when this screen
        // closes.
        this.host.setResult(Activity.RESULT_CANCELED);
        this.finishActivity();
    }

    public void finishActivity() {
        this.getActivity().finish();
    }

    public View findViewById(int id) {
        return this.host.findViewById(id);
    }

    public final Activity getActivity() {
        return this.host.getActivity();
    }

    public Intent getIntent() {
        return this.host.getIntent();
    }

    public void loadFields() {
        this.nameEdit = (EditText) this.findViewById(ViewIds.g9);
        this.emailEdit = (EditText) this.findViewById(ViewIds.i9);
        // The launching intent must carry extras, because the bundle is used without a null check.
        BaseBundle bundle = this.getIntent().getExtras();
        this.nameEdit.setText(bundle.getString("sab.gt.activity.alerts.text"));
        this.emailEdit.setText(bundle.getString("sab.gt.activity.alerts.email"));
        this.emailEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's done action saves just as OK
                // does.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    AlertDetailsDialog.this.save();
                    return true;
                } else {
                    return false;
                }
            }
        });
        // Editing stays enabled unless the isEditable extra is present and false. Both fields
        // follow the same flag.
        boolean isEditable = bundle.getBoolean("sab.gt.activity.alerts.isEditable", true);
        this.emailEdit.setEnabled(isEditable);
        this.nameEdit.setEnabled(isEditable);
    }

    public boolean isModified() {
        BaseBundle bundle = this.getIntent().getExtras();
        // Compares the fields with the launch values, not with earlier edits, so a change that is
        // typed and then undone counts as unmodified. Either field differing is enough.
        return !CoreUtils.stringsEqual(bundle.getString("sab.gt.activity.alerts.text"), this.nameEdit.getText().toString()) || !CoreUtils.stringsEqual(bundle.getString("sab.gt.activity.alerts.email"), this.emailEdit.getText().toString());
    }

    public Dialog onCreateDialog(int id) {
        // Only id 4, the one onKeyDown asks the host to show, produces a dialog; any other id gets
        // null.
        return id == 4 ? this.createDialog() : null;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed here. Any other key returns false, leaving it to the host.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (this.isModified()) {
                this.host.showTheDialog(4);
            } else {
                this.cancelAction.run();
            }

            return true;
        } else {
            return false;
        }
    }

    public void save() {
        Intent intent = new Intent();
        intent.putExtra("sab.gt.activity.alerts.text", this.nameEdit.getText().toString());
        intent.putExtra("sab.gt.activity.alerts.email", this.emailEdit.getText().toString());
        this.getActivity();
        // Name and email go back under the same keys they arrived with.
        this.host.setResult(Activity.RESULT_OK, intent);
        this.finishActivity();
    }
}
