/*
 * A PriceCell whose value view is ViewIds.privacyValue and which can also bind a label TextView
 * with text from a resource id. Each constructor loads a label icon sized to DimenRes.iconSize.
 * applyIcon puts that icon at the end of the label, and clearIcon removes it. Both do nothing when
 * no label was bound.
 */
package app.bratalia;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import app.compat.AndroidResources;
import res.DimenRes;
import res.Drawables;
import res.ViewIds;
import app.shared.ui.component.PrivacyDisplayMode;
import app.shared.util.BaseUIUtil;

/**
 * Icon label privacy view.
 */
public class IconLabelPrivacyView extends PriceCell {

    public TextView label;
    public Drawable icon;

    /**
     * The first two constructors find the cell inside root by layout id and bind ViewIds.label.
     * The third passes root and layout straight to PriceCell and binds no label, so label stays
     * null there.
     */
    public IconLabelPrivacyView(View root, int layout, int label, PrivacyDisplayMode displayMode, String blankText) {
        super(root.findViewById(layout), ViewIds.privacyValue, displayMode, blankText);
        bindLabel(ViewIds.label, label);
        loadIcon();
    }

    public IconLabelPrivacyView(View root, int layout, int label, PrivacyDisplayMode displayMode) {
        super(root.findViewById(layout), ViewIds.privacyValue, displayMode);
        bindLabel(ViewIds.label, label);
        loadIcon();
    }

    public IconLabelPrivacyView(View root, int layout, PrivacyDisplayMode displayMode) {
        super(root, layout, displayMode);
        loadIcon();
    }

    public void applyIcon() {
        if (label != null) {
            // The padding is set before the drawable so the gap is in place when the icon appears.
            label.setCompoundDrawablePadding(AndroidResources.getDimensionPixels(DimenRes.iconPadding));
            // The icon goes in the end slot, which is right in left-to-right layouts and left in
            // right-to-left ones.
            label.setCompoundDrawablesRelative(null, null, icon, null);
        }
    }

    public final void loadIcon() {
        Drawable drawable = AppCompatResources.getDrawable(getView().getContext(), Drawables.labelIcon);
        if(drawable!=null) {
            int size = AndroidResources.getDimensionPixels(DimenRes.iconSize);
            // Bounds must be set here because setCompoundDrawablesRelative draws the drawable at
            // its existing bounds.
            drawable.setBounds(0, 0, size, size);
        }
        icon = drawable;
    }

    public void clearIcon() {
        if (label != null) {
            label.setCompoundDrawablesRelative(null, null, null, null);
        }
    }

    /**
     * A view id of -1 means there is no label view. A labelResId of 0 or below clears the text
     * instead of loading a string.
     */
    public void bindLabel(int label, int labelResId) {
        if (label != -1) {
            this.label = BaseUIUtil.findTextView(getView(), label);
            if (this.label != null) {
                if (labelResId > 0)
                    this.label.setText(labelResId);
                else
                    this.label.setText("");
            }
        }
    }
}
