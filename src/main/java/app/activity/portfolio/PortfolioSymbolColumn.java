/*
 * Defines the portfolio's symbol column in two variants. The standard one uses the portrait width,
 * and the partition variant has its own width and cell layout. Both sort as strings. Each cell
 * gets a PortfolioSymbolViewHolder. On every row bind it sets the symbol text and shows or hides a
 * description coloured by security type. It shows the leg arrow only for leg rows.
 */
package app.activity.portfolio;

import android.view.View;
import android.widget.TextView;

import text.CoreUtils;

import sab.gt.app.R;
import app.shared.persistent.AppConfig;
import app.shared.ui.table.ColumnBase;
import app.shared.util.BaseUIUtil;

import app.compat.AndroidResources;

import app.sorting.ValueComparator;

import app.contract2.SecType;

import app.root.UiHelper;

import portfolio.PortfolioItem;

/**
 * Displays symbol column in portfolio
 */
public class PortfolioSymbolColumn extends PortfolioInstrumentColumn {
    /**
     * Both widths are read from integer resources once, when the class is initialised.
     */
    public static final int symbolWidth = AndroidResources.getInteger(R.integer.portfolio_symbol_width_port);
    public static final int partitionSymbolWidth = AndroidResources.getInteger(R.integer.partition_portfolio_symbol_width_port);

    public PortfolioSymbolColumn() {
        this("p.sy", symbolWidth, R.layout.table_header_cell, R.layout.contract_and_addinfo_new);
    }

    public PortfolioSymbolColumn(String columnInfo, int width, int headerLayout, int colLayout) {
        super(columnInfo, width, headerLayout, colLayout);
        // Every instance sorts in string order, whichever constructor or factory creates it.
        setSortOrder(ValueComparator.STRING_ORDER);
    }

    public static PortfolioSymbolColumn createPartitionSymbolColumn() {
        return new PortfolioSymbolColumn("pp.sy", partitionSymbolWidth, R.layout.table_header_cell,
                R.layout.partition_contract_and_addinfo);
    }

    @Override
    public ColumnBase createCell(View view) {
        return new PortfolioSymbolViewHolder(view);
    }


    public static class PortfolioSymbolViewHolder extends PortfolioInstrumentColumn.InstrumentCellRenderer {
        public final int grayColor = AndroidResources.getColor(R.color.GRAY);
        public final View legArrow;

        public PortfolioSymbolViewHolder(View view) {
            super(view);
            // Right-to-left layouts use the mirrored arrow view, picked once per holder.
            legArrow = view.findViewById(BaseUIUtil.isRtl() ? R.id.leg_arrow_rtl : R.id.leg_arrow);
        }

        @Override
        public void onRowBound(PortfolioItem portfolioRow) {
            SecType secTypeObj = portfolioRow.getContractType();
            setSymbolText(portfolioRow.getSymbolText(getContext()));

            final TextView descriptorTextView = getTextView();
            if (descriptorTextView != null) {
                String contractDescription = portfolioRow.getDescription();
                // The company name serves only as a fallback. It is used when the row's own
                // description is empty and the app configuration enables company names.
                if (CoreUtils.isEmpty(contractDescription) && AppConfig.instance.shouldShowCompanyName()) {
                    contractDescription = portfolioRow.getPosition().getCompanyName();
                }
                if (CoreUtils.isNotEmpty(contractDescription)) {
                    descriptorTextView.setVisibility(View.VISIBLE);
                    descriptorTextView.setText(contractDescription);
                } else {
                    descriptorTextView.setVisibility(View.GONE);
                }
                // Rows without a security type get a gray description; the others the cell's
                // sec-type colour (ColoredTextCell.colorFor: alternate for reserved types).
                descriptorTextView.setTextColor(secTypeObj != null ?
                        colorFor(secTypeObj.getCode()) : grayColor);
            }
            // This runs on every bind, so a recycled cell that showed a leg row hides the arrow
            // again for an ordinary row.
            UiHelper.setVisibleOrGone(legArrow, portfolioRow.isLegRow());
        }

    }
}
