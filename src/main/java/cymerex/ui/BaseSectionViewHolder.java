/*
 * Section header holder for the partitioned rows. bindSection reads the title, PnL, market value
 * and loading and expandable state from a group row. It sets the header texts and the visibility
 * of the header containers, the loading indicator and the no-data view. Child views are looked up
 * on first use and cached in fields. As a RowBackgroundBase, it supplies the content view for
 * section and subsection types and the header container for top-level rows, and it clears the
 * loading state when a forward animation starts.
 */
package cymerex.ui;

import android.view.View;
import android.widget.TextView;

import app.compat.AndroidResources;
import app.partitioned.CymeRexRow;
import app.partitioned.PartitionedRowsAnimation;
import app.root.UiHelper;
import app.tablemodel.ListItem;

import sab.gt.app.R;
import sab.gt.shared.activity.partitions.CymeRexRowType;
import app.shared.util.BaseUIUtil;

import java.util.List;

import text.CoreUtils;

/**
 * ViewHolder for the section headers
 */
public abstract class BaseSectionViewHolder extends RowBackgroundBase {
    public TextView titleText;
    public TextView pnlText;
    public TextView marketValueText;
    public View headerContainer;
    public View loadingView;
    // no data view for empty sections
    public View noDataView;

    public final View fixedHeaderContainer;
    public final View scrollableHeaderContainer;

    public final String todaySuffix;
    public final String positiveSign = "+";

    public BaseSectionViewHolder(final View viewItem) {
        super(viewItem);
        // Built once per holder from the TODAY resource and reused by formatSigned.
        todaySuffix = " " + AndroidResources.getString(R.string.TODAY);
        fixedHeaderContainer = itemView.findViewById(R.id.fixed_header_container);
        scrollableHeaderContainer = itemView.findViewById(R.id.scrollable_header_container);

        // consume clicks on the header containers
        fixedHeaderContainer.setOnClickListener(new View.OnClickListener() {
            // The empty handler makes the container clickable, so taps on the header stop there
            // and do not reach the row beneath; the scrollable container gets the same handler.
            @Override
            public void onClick(View view) {}
        });

        scrollableHeaderContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {}
        });

    }

    public void setNoDataVisible(boolean noDataVisible) {
        if (noDataView == null) {
            noDataView = itemView.findViewById(R.id.no_data);
        }

        // Visible when noDataVisible is true, otherwise gone.
        UiHelper.setVisibleOrGone(noDataView, noDataVisible);
    }

    @Override
    public View getAccessoryView(View parent, ListItem listItem) {
        if (listItem instanceof CymeRexRow) {
            CymeRexRow row = (CymeRexRow) listItem;
            CymeRexRow.GroupRow parentRow = row.getParent();
            // Only rows whose parent group is the root get the header container as their accessory
            // view.
            if (!parentRow.isRoot()) {
                // bail for non-header rows
                return null;
            }

            if (headerContainer == null) {
                headerContainer = itemView.findViewById(R.id.header_container);
            }

            return headerContainer;
        } else {
            return null;
        }
    }

    /**
     * Only sections and subsections have a content view
     */
    @Override
    public View getViewForType(final CymeRexRowType rowType) {
        if (rowType == CymeRexRowType.SECTION ||
                rowType == CymeRexRowType.SUBSECTION) {
            return getContentView();
        } else {
            return null;
        }
    }

    @Override
    public void prepareRow(final CymeRexRow row, final PartitionedRowsAnimation pa,
                              CymeRexRowType rowType)
    {
        // Runs only at the very start of a forward animation, when interpolation is exactly 0. At
        // that point the parent's loading flag is cleared and the loading view is hidden.
        if (pa.isForward() && pa.getInterpolation() == 0f) {
            CymeRexRow.GroupRow parent = row.getParent();
            // reset loading state
            parent.setLoading(false);
            getLoadingView().setVisibility(View.GONE);
        }
    }

    /**
     * Returns the header title text - subclasses override this to format it
     */
    public String formatTitle(String title) {
        // setTitle calls this on every bind; the default returns the title unchanged.
        return title;
    }

    @Override
    public String toString() {
        return "BaseSectionViewHolder[rowType=" + getRowType() + "]";
    }

    // appends the "today" suffix and prefixes a plus sign to values not starting with a minus
    public final String formatSigned(String value) {
        // Values without content are returned unchanged, so they get no sign and no suffix.
        if (CoreUtils.hasContent(value)) {
            if (value.charAt(0) == '-') {
                // Example: "-3.10" keeps its minus and gets the today suffix, while "3.10" becomes
                // "+3.10" followed by the suffix.
                value += todaySuffix;
            } else {
                // add a plus sign
                value = positiveSign + value + todaySuffix;
            }
        }
        return value;
    }

    public final View getLoadingView() {
        if (loadingView == null) {
            loadingView = itemView.findViewById(R.id.loading);
        }

        return loadingView;
    }

    public void setTitle(String title) {
        if (titleText == null) {
            titleText = (TextView) itemView.findViewById(R.id.title);
        }

        titleText.setText(formatTitle(title));
    }

    /**
     * Fills out the section header from the given group row
     */
    public void bindSection(CymeRexRow.GroupRow groupRow) {
        // The no-data view is shown only for an expandable group that has finished loading and has
        // an empty child list. A null child list never counts as empty.
        final String title = groupRow.getTitle();
        final String pnl = groupRow.getPnlText();
        final String marketValue = groupRow.getMarketValueText();
        final boolean isLoading = groupRow.isLoading();
        final boolean isRoot = groupRow.isRoot();
        final boolean isExpandable = groupRow.isExpandable();

        // children of the group row
        final List rows = groupRow.getChildren();
        // no data: expandable, done loading and without children
        boolean noData = isExpandable && !isLoading && rows != null && rows.isEmpty();

        setTitle(title);

        if (pnlText == null) {
            pnlText = (TextView) itemView.findViewById(R.id.pnl);
        }
        pnlText.setText(formatSigned(pnl));
        // The color is chosen from the raw pnl, before the sign and suffix are added.
        final int color = BaseUIUtil.getValueTextColorRes(pnl, getViewContext());
        pnlText.setTextColor(color);
        // When pnl is null, the view is hidden through setInvisibleOrVisible; market value below
        // is handled the same way.
        UiHelper.setInvisibleOrVisible(pnlText, pnl != null);

        if (marketValueText == null) {
            marketValueText = (TextView) itemView.findViewById(R.id.mkt_val);
        }
        marketValueText.setText(marketValue);
        UiHelper.setInvisibleOrVisible(marketValueText, marketValue != null);

        // always set section header visibility
        boolean visible = isRoot && (isExpandable || isLoading);
        // The header shows only for root groups that are expandable or still loading, and both
        // containers follow the same flag.
        UiHelper.setVisibleOrGone(fixedHeaderContainer, visible);
        UiHelper.setVisibleOrGone(scrollableHeaderContainer, visible);
        UiHelper.setVisibleOrGone(getLoadingView(), isLoading);

        setNoDataVisible(noData);
    }
}
