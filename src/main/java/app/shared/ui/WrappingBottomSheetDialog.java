/*
 * A BottomSheetDialog that, while cancelable, places its content inside an inflated container
 * layout before passing it to the base class. The wrapping follows cancelability:
 * setCancelable(false) makes later content go in unwrapped.
 */
package app.shared.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import res.LayoutIds;

public abstract class WrappingBottomSheetDialog extends BottomSheetDialog {

    public boolean wrapContent = true;

    public WrappingBottomSheetDialog(Context context) {
        super(context);
    }

    public WrappingBottomSheetDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    public void setCancelable(boolean cancelable) {
        super.setCancelable(cancelable);
        // This only affects setContentView calls made afterwards, so the cancelable state must be
        // set before the content.
        this.wrapContent = cancelable;
    }

    @Override
    public void setContentView(int layoutResId) {
        if (wrapContent) {
            ViewGroup container = (ViewGroup) getLayoutInflater()
                    .inflate(LayoutIds.bottomSheetContainer, null, false);
            View content = getLayoutInflater()
                    .inflate(layoutResId, container, false);
            container.addView(content);
            super.setContentView(container);
        } else {
            super.setContentView(layoutResId);
        }
    }

    @Override
    public void setContentView(View view) {
        // Passes null params so both View overloads share the single wrapping branch below.
        setContentView(view, null);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        if (wrapContent) {
            ViewGroup container = (ViewGroup) getLayoutInflater()
                    .inflate(LayoutIds.bottomSheetContainer, null, false);
            container.addView(view);
            // The caller's params are applied to the container, not to the content view.
            super.setContentView(container, params);
        } else {
            super.setContentView(view, params);
        }
    }
}
