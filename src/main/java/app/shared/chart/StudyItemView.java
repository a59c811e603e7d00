/*
 * Wraps the inflated view of one study parameter row, writing the parameter's label into it and
 * giving it a touch-bounds rectangle. The title comes from the host wrapper's name, while setLabel
 * and reset do nothing.
 */
package app.shared.chart;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.compat.AndroidResources;
import res.DimenRes;
import res.ViewIds;
import app.study.StudyParameter;

public class StudyItemView {
    public final Rect bounds;
    public View view;
    public final StudyParamsWrapper host;

    public StudyItemView(View view, StudyParameter param, StudyParamsWrapper host) {
        // The bounds reach item_touch_margin pixels left and right of the origin and 100 pixels
        // above and below it.
        this.bounds = new Rect(
                -AndroidResources.getDimensionPixels(DimenRes.item_touch_margin),
                -100,
                AndroidResources.getDimensionPixels(DimenRes.item_touch_margin),
                100);
        this.view = view;
        this.host = host;
        ((TextView) view.findViewById(ViewIds.param_label)).setText(param.getLabel());
    }

    public void setLabel(String label) {
    }

    public View getView() {
        return view;
    }

    public void reset() {
    }

    public String getTitle() {
        return host.getName();
    }

    /**
     * Adds the view passed in, not the stored one.
     */
    public void addView(ViewGroup parent, View view) {
        parent.addView(view);
    }
}
