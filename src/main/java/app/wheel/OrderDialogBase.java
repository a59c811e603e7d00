/*
 * Builds the themed alert dialog base that the wheel pickers extend. The constructor picks a dark
 * or light theme and stores the intent. It then runs createContentView, setView, initContent
 * (which hands the wheel_container view to populateContent) and bindContent in that order. These
 * overrides therefore run before any subclass field initializer or constructor body. confirm
 * submits the panel's pending input before onConfirmed reads it, and closeListener routes clicks
 * to confirm.
 */
package app.wheel;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import res.ThemeIds;
import res.ViewIds;

import shared.app.BaseAlertDialog;
import app.shared.ui.component.PickerPanel;
import app.shared.util.ThemeUtils;

public abstract class OrderDialogBase extends BaseAlertDialog {
    public OrderDialogBase(Context context, Intent initInfo) {
        super(context, ThemeUtils.isDarkMode(context) ? ThemeIds.dialog_dark : ThemeIds.dialog_light);
        setCanceledOnTouchOutside(true);
        // Stored before the content is built, so the building methods can read getIntent.
        this.intent = initInfo;
        ViewGroup content = createContentView(getContext());
        setView(content);
        initContent();
        bindContent(content);

        final Window window = getWindow();
        android.view.WindowManager.LayoutParams wLayoutParams = window.getAttributes();
        wLayoutParams.gravity = Gravity.CENTER;
        wLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    private static void dispatchClose(OrderDialogBase parent) {
        parent.confirm();
    }

    public final Intent intent;

    public Intent getIntent() {
        return intent;
    }

    {
        // This instance initializer runs right after the super constructor and before the
        // constructor body, so closeListener already exists while the content is built.
        closeListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dispatchClose(OrderDialogBase.this);
            }
        };
    }

    public final View.OnClickListener closeListener;

    @Override
    public void show() {
        super.show();
        if (isShowing()) {
            View view = getContentView();
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            // Once the dialog is showing, the content's height is set to wrap its content.
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
    }

    public final void confirm() {
        getPanel().submitInput();
        onConfirmed();
    }

    public abstract PickerPanel getPanel();

    public abstract void onConfirmed();

    public abstract ViewGroup createContentView(Context context);

    public void initContent() {
        View content = getContentView().findViewById(ViewIds.wheel_container);
        populateContent((ViewGroup) content);
    }

    public abstract void populateContent(ViewGroup content);

    public abstract void bindContent(ViewGroup content);

}
