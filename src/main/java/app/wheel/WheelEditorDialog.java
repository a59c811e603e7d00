/*
 * Serves as the base wheel editor dialog. It places its window next to an anchor view inside the
 * wheel container, dismisses on touches the decor view handles itself, and drives a
 * PriceWheelController. applyIntent reads a PriceLadder from the intent, sizes it from how many
 * rows fit on screen and binds it to the wheel. The callback confirms through onConfirmed or
 * cancels by dismissing, and it is reattached whenever the panel may have changed. Subclasses
 * override the content view, panel, screen height and padding.
 */
package app.wheel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import app.compat.AndroidResources;
import res.DimenRes;
import res.LayoutIds;
import app.shared.ui.component.PickerPanel;
import app.shared.ui.component.PriceLadder;
import app.shared.ui.component.PriceWheelController;
import app.shared.util.BaseUIUtil;

public class WheelEditorDialog extends WheelDialog {
    public static final int horizontalMargin = AndroidResources.getDimensionPixels(DimenRes.wheel_editor_margin);
    public final WheelEditorCallback callback;

    public static TextPaint measurePaint = new TextPaint();

    static {
        measurePaint.setTextSize(AndroidResources.getDimensionPixels(DimenRes.wheel_text_size));
    }

    public WheelEditorDialog(Activity activity, Intent intent, ResultListener listener, ViewGroup wheelContainer, View anchorView) {
        super(activity, intent, listener);

        callback = new WheelEditorCallback() {
            @Override
            public void onConfirm() {
                WheelEditorDialog.this.onConfirmed();
            }

            @Override
            public void onCancel() {
                WheelEditorDialog.this.dismiss();
            }
        };

        // The panel may not exist yet; registerCallback skips a null panel and is called again
        // from applyIntent.
        registerCallback();

        final Window window = getWindow();
        BaseUIUtil.positionWindowNearView(window, anchorView, -2, wheelContainer, horizontalMargin);

        final View decorView = window.getDecorView();
        decorView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returns true to consume the event, so any touch the decor view handles itself,
                // rather than a child view, closes the dialog.
                WheelEditorDialog.this.dismiss();
                return true;
            }
        });
    }

    public interface WheelEditorCallback {
        void onConfirm();

        void onCancel();
    }

    public int getScreenHeight(Intent intent) {
        final Activity owner = getOwnerActivity();
        // Falls back to the dialog's own context when there is no owner activity.
        final Context context = (owner == null) ? getContext() : owner;
        DisplayMetrics metrics = BaseUIUtil.getDisplayMetricsFor(context);
        return metrics.heightPixels;
    }

    @Override
    public ViewGroup createContentView(Context context) {
        return (ViewGroup) LayoutInflater.from(context).inflate(LayoutIds.wheel_editor, null);
    }

    @Override
    public void populateContent(ViewGroup contentRoot) {
        setWheel(new PriceWheelController(contentRoot));
    }

    @Override
    public void bindContent(ViewGroup contentRoot) {
    }

    @Override
    public void onShowWheel() {
    }

    @Override
    public void applyIntent(Intent intent) {
        final PriceWheelController wheel = (PriceWheelController) getPanel();
        if (wheel == null) {
            return;
        }

        final int screenHeight = getScreenHeight(intent);
        final int itemWidth = getItemWidth();
        // whole rows that fit into the available height, less one
        double scrollItems = screenHeight / itemWidth - 1;

        // The intent must carry this extra, or the next line fails on a null ladder.
        final PriceLadder priceRule = (PriceLadder) intent.getParcelableExtra("sab.gt.activity.wheeleditor.init_info");
        priceRule.setDecimalPlaces((int) scrollItems);
        wheel.bindModel(priceRule);

        registerCallback();
    }

    public final void registerCallback() {
        final PickerPanel panel = getPanel();
        if (panel != null && callback != null) {
            ((PriceWheelController) panel).setCallback(callback);
        }
    }

    public int getItemWidth() {
        // Example: 40 px text gives 58, plus twice an 8 px padding, for 74 px per row. Subclasses
        // change only the padding resource.
        return (int) (AndroidResources.getDimensionPixels(DimenRes.wheel_text_size) * 1.45)
                + (AndroidResources.getDimensionPixels(getPaddingResId()) * 2);
    }

    public int getPaddingResId() {
        return DimenRes.wheel_item_padding;
    }
}
