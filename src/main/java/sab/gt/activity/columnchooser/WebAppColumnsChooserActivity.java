/*
 * Opens a web-app column chooser for one table layout and returns that layout's id to the caller.
 * The start helpers pack the layout id, the layout type and an optional security type and title
 * into intent extras. createFragment passes those extras on as the fragment's arguments. When the
 * web app finishes, finishWebAppIntent builds the result from the layout id extra, and the caller
 * receives it under RequestCodes.COLUMNS_CHOOSER.
 */
package sab.gt.activity.columnchooser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.activity.webdriver.WebDrivenFragmentActivity;
import app.shared.ui.table.ColumnLayout;
import app.shared.util.RequestCodes;
import sab.gt.app.R;
import text.CoreUtils;

public class WebAppColumnsChooserActivity extends WebDrivenFragmentActivity< WebAppColumnsChooserFragment> {

    /**
     * Convenience overload with no security type and no title.
     */
    public static void startActivityForResult( Activity activity, ColumnLayout layout) {
        startActivityForResult( activity, layout, null);
    }

    public static void startActivityForResult( Activity activity, ColumnLayout layout, String secType) {
        startActivityForResult( activity, layout, secType, null);
    }

    public static void startActivityForResult( Activity activity, ColumnLayout layout, String secType, String title) {
        Intent intent = new Intent( activity, WebAppColumnsChooserActivity.class);
        intent.putExtra( "sab.gt.layout_id", layout.getId());
        intent.putExtra( "sab.gt.layout_type", layout.getType().getName());
        // An empty or null security type or title is left out of the intent rather than stored.
        if( CoreUtils.isNotEmpty( secType))
            intent.putExtra( "sab.gt.activity.secType", secType);
        if( CoreUtils.isNotEmpty( title))
            intent.putExtra( "sab.gt.activity.title", title);
        // With SINGLE_TOP and CLEAR_TOP, an instance already on top is reused and gets the intent
        // through onNewIntent, where the fragment reconfigures its subscription.
        intent.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivityForResult( intent, RequestCodes.COLUMNS_CHOOSER);
    }

    @Override
    public WebAppColumnsChooserFragment createFragment() {
        WebAppColumnsChooserFragment f = new WebAppColumnsChooserFragment();
        // The fragment reads the layout id, type and security type from these arguments when its
        // subscription is created.
        f.setArguments( getIntent().getExtras());
        String title = getIntent().getExtras().getString( "sab.gt.activity.title");
        if( CoreUtils.isNotEmpty( title))
            setTitle( title);
        return f;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_nofyi_back;
    }

    @Override
    public Intent finishWebAppIntent() {
        Intent intent = getIntent();
        String layoutId = intent != null ? intent.getStringExtra( "sab.gt.layout_id") : null;
        // Without a layout id the base class's result intent is used; otherwise the result carries
        // only the layout id.
        if( CoreUtils.isEmpty( layoutId))
            return super.finishWebAppIntent();
        Intent result = new Intent();
        result.putExtra( "sab.gt.layout_id", layoutId);
        return result;
    }

    @Override
    public boolean isNavigationRoot() {
        return false;
    }

    @Override
    public boolean isTransparent() {
        return true;
    }

    @Override
    public void onCreateGuarded( Bundle savedInstanceState) {
        super.onCreateGuarded( savedInstanceState);
        // The title extra is applied again here, so it is set on creation as well as when the
        // fragment is built.
        if( getIntent().hasExtra( "sab.gt.activity.title"))
            setTitle( getIntent().getStringExtra( "sab.gt.activity.title"));
    }
}
