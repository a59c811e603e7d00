/*
 * A message dialog whose header expands or collapses a summary text, with a triangle arrow that
 * points south when open and east when closed. The section value supplies both the summary text
 * and the starting open state, and each toggle writes the new state back into the section. When
 * the section has no text, the header and summary are hidden and no toggle is wired.
 */
package app.dialogs;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import res.LayoutIds;
import res.ViewIds;

import app.shared.ui.component.TriangleDrawable;
import app.shared.util.BaseUIUtil;

import text.CoreUtils;

import utils.TaggedValue;

public class CollapsibleDialog extends MessageDialog {

    public TextView headerView;
    public TextView summaryView;
    public View arrowView;
    public TriangleDrawable arrowDrawable;

    public TaggedValue section;

    /**
     * Builds the dialog with no button actions.
     */
    public CollapsibleDialog(Activity activity, int key, TaggedValue section) {
        this(activity, key, section, null, null);
    }

    public CollapsibleDialog(Activity activity, int key, TaggedValue section,
                             Runnable positiveListener, Runnable negativeListener) {
        // section.getKey() is read here, so section must be non-null. Field initializers,
        // including toggleListener, run after this super call returns, so the listener already
        // exists when bindSection attaches it on the next line.
        super(activity, key, section.getKey(), null, positiveListener, negativeListener);
        this.bindSection(section);
    }

    @Override
    public int getLayoutId() {
        return LayoutIds.collapsibleDialog;
    }

    /**
     * Looks the three views up again on every call, so it can be called later to show another
     * section. Only a non-empty value gets a clickable header and arrow.
     */
    public void bindSection(TaggedValue section) {
        this.section = section;
        headerView = getView().findViewById(ViewIds.sectionHeader);
        summaryView = getView().findViewById(ViewIds.sectionSummary);
        arrowView = getView().findViewById(ViewIds.sectionArrow);

        if (CoreUtils.isNotEmpty(section.getValue())) {
            headerView.setOnClickListener(toggleListener);
            summaryView.setText(section.getValue());

            headerView.setVisibility(View.VISIBLE);
            // The start state comes from section.isEnabled, and the arrow follows it.
            summaryView.setVisibility(section.isEnabled() ? View.VISIBLE : View.GONE);

            // The arrow takes the theme's primary text colour, so it follows the current theme
            // rather than using a fixed colour.
            arrowDrawable = new TriangleDrawable(BaseUIUtil.getThemeColor(getContext(), android.R.attr.textColorPrimary));
            arrowDrawable.setDirection(section.isEnabled() ? TriangleDrawable.Direction.SOUTH : TriangleDrawable.Direction.EAST);
            arrowView.setBackground(arrowDrawable);
            arrowView.setOnClickListener(toggleListener);
        } else {
            // With no summary text, the whole section is hidden, and this call neither attaches
            // toggleListener nor creates arrowDrawable.
            headerView.setVisibility(View.GONE);
            summaryView.setVisibility(View.GONE);
        }
    }

    // Expands or collapses the summary and keeps the section's state in sync
    public final View.OnClickListener toggleListener = new View.OnClickListener() {
        // Branches on the summary's current visibility rather than on the section flag. For
        // example, a visible summary becomes GONE, the arrow turns EAST and the section is
        // disabled.
        @Override
        public void onClick(View v) {
            if (summaryView.getVisibility() == View.VISIBLE) {
                summaryView.setVisibility(View.GONE);
                arrowDrawable.setDirection(TriangleDrawable.Direction.EAST);
                // invalidate asks the arrow view to redraw, so the drawable's new direction
                // appears on screen.
                arrowView.invalidate();

                // Writing the collapsed state back to the section lets a later bindSection with
                // the same section start collapsed.
                if (section != null)
                    section.setEnabled(false);
            } else {
                summaryView.setVisibility(View.VISIBLE);
                arrowDrawable.setDirection(TriangleDrawable.Direction.SOUTH);
                arrowView.invalidate();

                if (section != null)
                    section.setEnabled(true);
            }
        }
    };


}
