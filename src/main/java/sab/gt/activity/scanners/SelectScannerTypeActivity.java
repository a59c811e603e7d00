/*
 * Hosts a ScannerModelPicker for choosing a scanner type and returns the choice to its caller.
 * onCreateGuarded sets the shared scanners_list layout, makes the toolbar's navigation button act
 * as back, and binds the picker, kept in m_logic, to this activity and the window's decor view. A
 * SELECT_SCANNER_TYPE request that returns RESULT_OK is forwarded as this activity's result before
 * it finishes.
 */
package sab.gt.activity.scanners;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.scanner2.ActivityIntentHost;
import app.scanner2.ScannerModelPicker;

import app.activity.base.BaseActivity;
import sab.gt.app.R;
import app.shared.util.RequestCodes;

/**
 * Activity for scanner selection.
 */
public class SelectScannerTypeActivity extends BaseActivity implements ActivityIntentHost {
    private ScannerModelPicker m_logic;

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_default_back;
    }

    /**
     * Passes a successful result on and finishes, otherwise defers to the base class.
     */
    @Override
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        if (requestCode == RequestCodes.SELECT_SCANNER_TYPE && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK, data);
            finish();
        } else {
            // Unlike SelectInstrumentActivity, the base handler runs only for results that were
            // not forwarded above.
            super.onActivityResultGuarded(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        setContentView(R.layout.scanners_list);
         getTwsToolbar().getNavigationView().setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View view) {
                 onBackPressed();
             }
         });
        m_logic = new ScannerModelPicker();
        m_logic.bindView( this, getWindow().getDecorView());
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }
}
