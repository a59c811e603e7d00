package app.shared.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import res.ViewIds;

/**
 * The vertical-ellipsis icon that opens the page configuration menu. It is shown only on pages
 * that have configuration items.
 */
public class VerticalEllipsisForConfig extends AppCompatImageView {

    public VerticalEllipsisForConfig(Context context) {
        super(context);
    }

    public VerticalEllipsisForConfig(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalEllipsisForConfig(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** The page configuration icon under the given root view, or null when it has none. */
    public static View getConfigIcon(View root) {
        return root != null ? root.findViewById(ViewIds.page_config_icon) : null;
    }

    /** Shows or hides the page configuration icon under the given root view. */
    public static void showHidePageConfigurationIcon(View root, boolean show) {
        showHidePageConfigurationIcon(show, getConfigIcon(root));
    }

    public static void showHidePageConfigurationIcon(boolean show, View icon) {
        if (icon != null) {
            icon.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }
}
