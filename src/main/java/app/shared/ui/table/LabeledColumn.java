/*
 * Table adapter base that can mirror a text label into a bound TextView. bindTextView stores the
 * view and fills it at once, and each onBeforeUpdate then refreshes the text from getText, which
 * subclasses override. refreshColor applies the theme label colour. These calls do nothing while
 * no view is bound.
 */
package app.shared.ui.table;

import android.app.Activity;
import android.widget.TextView;

import app.activity.base.BaseUiActivity;
import app.shared.util.BaseUIUtil;
import res.ColorIds;

public abstract class LabeledColumn extends BaseTableAdapter {

    public TextView textView;

    public LabeledColumn(Activity activity, int lay, ColumnLayout columns) {
        super(activity, lay, columns);
    }

    public LabeledColumn(BaseUiActivity activity, int lay, ColumnLayout columns) {
        super(activity, lay, columns);
    }
    public LabeledColumn(ActivityHost activity, int lay, ColumnLayout columns) {
        super(activity, lay, columns);
    }


    public boolean isHighlighted() {
        return false;
    }


    /**
     * Empty by default, so a bound view shows nothing until a subclass overrides this.
     */
    public String getText() {return "";}


    public void refreshColor() {
        if (textView != null) textView.setTextColor(BaseUIUtil.getViewThemeColor(textView, ColorIds.label_text_color));
    }


    public void bindTextView(TextView messageView) {
        this.textView = messageView;
        // Fills the view immediately instead of waiting for the next update.
        onBeforeUpdate();
    }

    @Override
    public void onBeforeUpdate() {
        if (textView != null) textView.setText(getText());
    }
}
