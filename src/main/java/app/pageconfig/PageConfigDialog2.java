/*
 * Page configuration dialog that picks its style from the stacked flag and places its window as a
 * wrap-content popup in a top corner, while the base dialog builds the menu from the provider.
 */
package app.pageconfig;

import android.app.Activity;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import app.activity.base.PageConfigurationDialog;
import sab.gt.app.R;
import sab.gt.shared.activity.configmenu.ConfigMenuProvider;
import app.shared.util.BaseUIUtil;

public class PageConfigDialog2 extends PageConfigurationDialog {

    public PageConfigDialog2(final Activity activity, ConfigMenuProvider provider,
                             boolean isStacked, int dialogStyleId) {
        // The caller's style id is used only for a stacked dialog; otherwise the fixed config
        // dialog style applies.
        super(activity, provider, isStacked ? dialogStyleId : R.style.AppCompatConfigDialog);
    }

    @Override
    public void initViews() {
        final Window window = getWindow();
        final WindowManager.LayoutParams params = window.getAttributes();
        final int glueVertical = Gravity.TOP;
        // In RTL the window sits at the top-left corner, otherwise at the top-right, with zero x
        // and y offset from it.
        final int glueHorizontal = BaseUIUtil.isRtlLayout() ? Gravity.LEFT : Gravity.RIGHT;
        params.gravity = glueVertical | glueHorizontal;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.x = 0;
        params.y = 0;
    }

    @Override
    public int getContainerId() {
        return R.id.page_items_container_new;
    }

    @Override
    public int getLayoutId() {
        return R.layout.page_config_menu_new;
    }
}
