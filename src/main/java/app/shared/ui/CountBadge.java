/*
 * Adds a numeric count label to an expandable section. bindViews inflates the badge layout from a
 * stub and keeps its text view in countView. setLoading(true) hides the label, and setCount shows
 * it with a new number. Every label update does nothing while countView is null, which it stays if
 * bindViews has not found the stub.
 */
package app.shared.ui;

import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import res.ViewIds;
import res.LayoutIds;

public class CountBadge extends ExpandableSectionView {

    public TextView countView;
    public boolean loading;

    public CountBadge(View view, int contentId, int chevronId, String prefsKey, boolean defaultExpanded) {
        super(view, contentId, chevronId, prefsKey, defaultExpanded);
    }

    @Override
    public void bindViews() {
        ViewStub stub = getView().findViewById(ViewIds.countBadgeStub);
        // An inflated ViewStub replaces itself in its parent. A later bindViews call therefore
        // finds no stub and keeps the countView it already has.
        if (stub != null) {
            stub.setLayoutResource(LayoutIds.countBadge);
            View inflated = stub.inflate();
            countView = inflated.findViewById(ViewIds.countBadgeText);
        }
    }

    /**
     * The expandable content panel (the view of the third constructor argument).
     */
    public View getPanel() {
        return focusView;
    }

    /**
     * While the section's content loads the count is hidden; setCount shows it again.
     */
    public void setLoading(boolean loading) {
        this.loading = loading;
        // Passing false only records the flag; the label stays hidden until setCount runs.
        if (loading) {
            hide();
        }
    }

    public boolean isLoading() {
        return loading;
    }

    public void hide() {
        if (countView != null) {
            countView.setVisibility(View.GONE);
        }
    }

    public void setCount(int count) {
        // Zero is not treated specially: setCount(0) shows the label with "0".
        if (countView != null) {
            countView.setVisibility(View.VISIBLE);
            countView.setText(Integer.toString(count));
        }
    }
}
