/*
 * Screen for editing scanner filters. The editing itself lives in an EditScannerLogic created in
 * onCreateGuarded and bound to the window's view tree. The activity forwards its dialogs, key
 * presses, toolbar back, save/cancel buttons, config-menu save action and instance state to that
 * logic. Every such call needs m_logic, so all of them depend on onCreateGuarded having run first.
 */
package sab.gt.activity.scanners;

import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import app.scanner2.EditScannerLogic;
import app.scanner2.EditHost;

import java.util.ArrayList;
import java.util.List;

import app.activity.base.BaseActivity;
import app.activity.base.DialogButtons;
import sab.gt.app.R;
import sab.gt.shared.activity.configmenu.PageConfigContext;
import sab.gt.shared.activity.configmenu.ConfigMenuProvider;
import app.compat.AndroidResources;

public class EditFiltersActivity extends BaseActivity implements EditHost, ConfigMenuProvider {

    private EditScannerLogic m_logic;

    /**
     * Static accessor used from the anonymous back listener to reach the logic of a given
     * activity.
     */
    public static EditScannerLogic getLogic(EditFiltersActivity activity) {
        return activity.m_logic;
    }

    @Override
    public boolean allowShowNavMenu() {
        return false;
    }

    @Override
    public List<PageConfigContext> configItemsList() {
        List<PageConfigContext> list = new ArrayList<>();
        // The single menu entry saves and exits; the method reference is bound to the m_logic
        // instance present when the list is built.
        list.add(new PageConfigContext(AndroidResources.getString(R.string.SAVE_AND_EXIT),
                PageConfigContext.PageConfigType.ACTION,
                m_logic::confirmSave,
                null,
                "SaveAndExit"));
        return list;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_default_back_3dot;
    }

    @Override
    public Dialog onCreateDialog(int id) {
        Dialog dialog = m_logic.createDialog(id);
        // The logic gets the first chance to build the dialog; any id it returns null for falls
        // back to the platform default.
        return dialog != null ? dialog : super.onCreateDialog(id);
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        // The keyboard stays hidden when the screen opens, even though the layout holds input
        // fields.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.scanner_edit);
        m_logic = new EditScannerLogic();
        // The layout must already be set, because the logic is handed the decor view to find its
        // widgets.
        m_logic.initialize(this, getWindow().getDecorView());

        getTwsToolbar().getNavigationView()
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EditScannerLogic logic = getLogic(EditFiltersActivity.this);
                        // Toolbar back behaves like the hardware back key: the logic may consume
                        // it, with a null KeyEvent, and only an unconsumed back closes the screen.
                        if(!logic.onKeyDown(KeyEvent.KEYCODE_BACK, null)) {
                            onBackPressed();
                        }
                    }
                });

        // Links the layout's dialog-style buttons to confirmSave and cancelEdit; the null
        // arguments leave the other button slots without actions.
        new DialogButtons(contentView(), null, new Runnable() {
            @Override
            public void run() {
                m_logic.confirmSave();
            }
        }, null, new Runnable() {
            @Override
            public void run() {
                m_logic.cancelEdit();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = m_logic.onKeyDown(keyCode, event);
        // Keys the logic does not handle go to the default handling; handled keys return true.
        return !handled ? super.onKeyDown(keyCode, event) : handled;
    }

    @Override
    public void onRestoreInstanceStateGuarded(Bundle inState) {
        super.onRestoreInstanceStateGuarded(inState);
        // Base state is restored first, then the logic restores its own values from the same
        // bundle, matching the order used when saving.
        m_logic.restoreState(inState);
    }

    @Override
    public void onSaveInstanceStateGuarded(Bundle bundle) {
        super.onSaveInstanceStateGuarded(bundle);
        m_logic.saveState(bundle);
    }

    @Override
    public void setWindowCaption(int captionId) {
        String caption = getResources().getString(captionId);
        getTwsToolbar().setTitleText(caption);
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

}
