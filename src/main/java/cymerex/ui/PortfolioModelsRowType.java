/*
 * Column that draws the portfolio model rows through PortfolioModelsRowViewHolder.
 * RowBackgroundBase.bind asks createRowView for a view for each row type. Cash rows use the item
 * view, position rows use its parent, and wizard rows go through bindWizard. Pie rows bind the
 * chart and legend but return no view, so no row layout is applied to them. getViewForType
 * separately provides the wizard content view and the pie row parent as additional views.
 */
package cymerex.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import java.util.List;

import app.compat.AndroidResources;
import app.partitioned.CymeRexRow;
import app.partitioned.PiePartitionRow;
import app.partitioned.RowValues;

import app.client.Client;

import sab.gt.app.R;
import sab.gt.shared.activity.partitions.CymeRexRowType;
import sab.gt.shared.activity.partitions.PieView;
import app.shared.chart.ChartTextStyle;
import app.shared.ui.component.LinkButton;
import app.shared.ui.component.LinkTextView;
import app.shared.ui.table.AdjustableTextView;
import app.shared.ui.table.CellHolder;
import app.shared.ui.table.Column;

/**
 * Column showing the portfolio model rows (cash, position, wizard and pie rows)
 */
public class PortfolioModelsRowType extends Column {

    public PortfolioModelsRowType() {
        super(50, 5, R.id.column_1, new String[]{AndroidResources.getString(R.string.UNKNOWN)});
    }

    @Override
    public CellHolder createCell(View itemView) {
        // Each cell of this column gets its own holder wrapping the given item view.
        return new PortfolioModelsRowViewHolder(itemView);
    }

    /**
     * View holder for the portfolio model rows
     */
    public static class PortfolioModelsRowViewHolder extends RowBackgroundBase {
        public LayoutInflater legendInflater;
        public LinearLayout legendContainer;
        public AdjustableTextView pieHeading;
        /**
         * These views are looked up on the first bindPie and cached for later binds.
         */
        public PieView pieView;

        public PortfolioModelsRowViewHolder(View v) {
            super(v);
        }

        @Override
        public View getViewForType(final CymeRexRowType rowType) {
            if (rowType == CymeRexRowType.WIZARD) {
                return getContentView();
            } else if (rowType == CymeRexRowType.PIE) {
                // The pie row parent is returned as the additional view; types other than wizard
                // and pie have none.
                return itemView.findViewById(R.id.pieRowParent);
            } else {
                return null;
            }
        }

        @Override
        public View createRowView(CymeRexRow row, CymeRexRowType rowType) {
            View view = null;

            switch (rowType) {
                case CASH:
                    view = itemView;
                    break;
                // Uses the item view's parent. getParent returns null when the item view is not
                // attached, and bind then skips the layout step.
                case POSITION:
                    // the row view is the parent of the item view
                    view = (View) itemView.getParent();
                    break;
                case WIZARD:
                    view = bindWizard(row);
                    break;
                case PIE:
                    // No view is assigned here, so the null return makes bind skip applyRowLayout
                    // for pie rows.
                    bindPie(row);
                    break;
                default:
            }

            return view;
        }

        @Override
        public String toString() {
            return "PortfolioModelsRowViewHolder[rowType=" + getRowType() + "]";
        }

        /**
         * Keeps exactly one legend row for each RowValues entry after a fixed first child, then
         * fills in each row's color, value and caption.
         */
        public final void populateLegend(final PiePartitionRow model) {
            final List<RowValues> rows = model.getRows();
            final int legendSize = rows.size();
            // the first child is not a legend row
            int legendChilds = legendContainer.getChildCount() - 1;
            // Example: with 3 children and 4 model rows, legendChilds is 2, so those 2 rows are
            // removed and 4 new ones are inflated. When the counts already match, the existing
            // rows are reused.
            if (legendChilds != rows.size()) {
                // row count differs: remove the legend rows and create them from scratch
                if(legendChilds > 0) {
                    // Runs only when legend rows exist; with just the fixed child present, nothing
                    // is removed.
                    legendContainer.removeViews(1, legendChilds);
                }
                for (int i = 0; i < legendSize; i++) {
                    if (legendInflater == null) {
                        final Context context = itemView.getContext();
                        legendInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    }
                    // Inflated with attachToRoot false so the container's layout params apply,
                    // then added at the end explicitly.
                    View legend = legendInflater.inflate(R.layout.legend_row, legendContainer, false);
                    legendContainer.addView(legend);
                }
            }

            final ChartTextStyle chartTextStyle = model.getChartType();
            final int valueTextColor = chartTextStyle.getAccentColor();
            final int textTextColor = chartTextStyle.getBorderColor();
            final Typeface valueTypeFace = chartTextStyle.getBoldFont();

            // now update the legend rows
            for (int i = 0; i < legendSize; i++) {
                RowValues rowModel = rows.get(i);
                // Offset by one to skip the fixed first child.
                View legend = legendContainer.getChildAt(i + 1);

                View colorIndicator = legend.findViewById(R.id.colorIndicator);
                colorIndicator.setBackgroundColor(rowModel.getColor());

                // value
                AdjustableTextView legendValue = (AdjustableTextView) legend.findViewById(R.id.percentage);
                legendValue.setTextColor(valueTextColor);
                legendValue.setTypeface(valueTypeFace);
                // The bold value in the accent color shows the row's name, and the caption shows
                // its text.
                legendValue.setText(rowModel.getName());

                // text
                AdjustableTextView legendText = (AdjustableTextView) legend.findViewById(R.id.legendCaption);
                legendText.setTextColor(textTextColor);
                legendText.setText(rowModel.getText());
            }
        }

        /*
        Helpers to bind the different rows to the view holder for the row
         */

        public final void bindPie(CymeRexRow row) {
            if (legendContainer == null) {
                legendContainer = (LinearLayout) itemView.findViewById(R.id.parentLegendView);
            }
            if (pieHeading == null) {
                pieHeading = (AdjustableTextView) itemView.findViewById(R.id.pieRowHeading);
            }
            if (pieView == null) {
                pieView = (PieView) itemView.findViewById(R.id.pieview);
            }

            // now set values of pie
            PiePartitionRow pie = row.getPie();
            // The heading takes the chart style's primary color, and invalidate makes the pie
            // redraw with the new chart.
            pieHeading.setTextColor(pie.getChartType().getPrimaryColor());
            pieView.setChart(pie);
            pieView.invalidate();

            // and finally take care of making sure legend container matches pie values
            populateLegend(pie);
        }


        /**
         * Sets up the wizard row's link buttons
         */
        public final View bindWizard(CymeRexRow row) {
            itemView.findViewById(R.id.wizard_row_contents);

            row.getFooter();

            LinkButton findAFaFirmLinkButton = (LinkButton) itemView.findViewById(R.id.investmentStrategyWizardLinkButton);
            LinkButton findMoneyManagerLinkButton = (LinkButton) itemView.findViewById(R.id.findMoneyManagerLinkButton);
            LinkTextView wizardAdMoneyManagerText = (LinkTextView) itemView.findViewById(R.id.wizardAdMoneyManagerText);

            findAFaFirmLinkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Client.getInstance();
                    throw null;
                }
            });

            findMoneyManagerLinkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Client.getInstance();
                    throw null;
                }
            });

            wizardAdMoneyManagerText.setClickable(true);

            throw null;
        }
    }
}
