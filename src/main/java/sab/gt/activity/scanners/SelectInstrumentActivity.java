/*
 * Hosts a ScannerTypePicker for choosing instruments and passes the choice back to the caller.
 * onCreateGuarded sets the shared scanners_list layout, makes the toolbar's navigation button act
 * as back, and binds a new picker to this activity and the window's decor view. When a
 * SELECT_INSTRUMENT request returns RESULT_OK, its data becomes this activity's result and the
 * activity finishes.
 */
package sab.gt.activity.scanners;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.scanner2.ActivityHolder;
import app.scanner2.ScannerTypePicker;

import control.AllowedFeatures;

import app.activity.base.BaseActivity;
import sab.gt.app.R;
import sab.gt.shared.activity.configmenu.ConfigMenuProvider;
import app.shared.util.RequestCodes;

/**
 * Activity for scanner instruments selection.
 * Hosts ScannerTypePicker.
 */
public class SelectInstrumentActivity extends BaseActivity implements ActivityHolder, ConfigMenuProvider {
    /**
     * Reports whether config items are present.
     */
     @Override
     public boolean configItemsPresent() {
        // Config items are reported as present only while the platform feature flag is on.
        return AllowedFeatures.isPlatformFeatureEnabled();
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_default_back;
    }

    /**
     * Handles instruments selected.
     */
    @Override
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        if (requestCode == RequestCodes.SELECT_INSTRUMENT && resultCode == Activity.RESULT_OK) {
                // The data is forwarded unchanged, so the caller receives the picker's own result.
                setResult(Activity.RESULT_OK, data);
                finish();
        }

        // The base handler runs for every result, including one just forwarded before finishing.
        super.onActivityResultGuarded(requestCode, resultCode, data);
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
        ScannerTypePicker picker  = new ScannerTypePicker();
        // The picker lives only in this local variable; bindView gets the activity and the whole
        // decor view to work with.
        picker.bindView(this, getWindow().getDecorView());
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }
}
