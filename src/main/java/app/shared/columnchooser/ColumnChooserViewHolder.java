/*
 * Binds one table row to whatever list item it is given, choosing the row's texts by the item's
 * runtime type. Detail items that provide column titles, portfolio items, trade views and plain
 * title providers each fill the symbol text, the secondary label and the cell text from different
 * sources, and any other item gets an empty cell. The constructor looks up the container, label
 * and description views and the theme's positive and negative colours once. updateDescription then
 * colours the description with one of those colours, chosen by the security type code.
 */
package app.shared.columnchooser;

import android.view.View;
import android.widget.TextView;

import app.compat.AndroidResources;
import app.config.ColumnTitleProvider;
import app.contract2.ContractDescriptor;
import app.contract2.SecType;
import app.tablemodel.ListItem;
import app.tablemodel.LoginListItem;

import control.Record;

import fix.tag.FieldTags;

import rentenex.TradeRecord;
import rentenex.TradeView;

import portfolio.PortfolioItem;
import portfolio.Position;

import res.ColorIds;
import res.ColorRes;
import res.ViewIds;

import app.shared.persistent.AppConfig;
import app.shared.ui.table.ColumnCells;
import app.shared.ui.table.DetailItem;
import app.shared.util.BaseUIUtil;

import text.CoreUtils;

import utils.MessageUtils;

public class ColumnChooserViewHolder extends ColumnCells.CellViewHolder {
	/**
	 * Resolved from app resources when the holder is created, and used by updateDescription when
	 * no security type is given.
	 */
	public final int defaultTextColor = 
			AndroidResources.getColor(ColorRes.default_text);
	public final View container;
	public final TextView labelView;
	public final TextView descriptionView;
	public final WebAppColumn column;
	public final int positiveColor;
	public final int negativeColor;

	public ColumnChooserViewHolder(View rowView, WebAppColumn column_) {
		super(rowView);
		column = column_;
		// The container id is chosen by BaseUIUtil.useAlternateContainer() at construction and
		// stays fixed for the holder's life. findViewById returns null if the layout lacks that
		// id, and only the portfolio branch touches container, through BaseUIUtil.setVisible.
		container = rowView.findViewById(
				BaseUIUtil.useAlternateContainer() ? ViewIds.container_alt : ViewIds.container);
		descriptionView = (TextView) BaseUIUtil.findView(
				rowView, ViewIds.description);

		positiveColor = BaseUIUtil.getThemeColor(rowView,
				ColorIds.positive_color);
		negativeColor =
				BaseUIUtil.getThemeColor(rowView, ColorIds.negative_color);
		// labelView is called directly (setVisibility) in the detail branch of updateValue, so
		// layouts used with detail items need a view with ViewIds.label.
		labelView = (TextView) rowView.findViewById(ViewIds.label);	
	}

	@Override
	public void updateValue(ListItem item) {
		// Gravity comes from the column before any branch, so every item type shares the column's
		// alignment.
		TextView textView = getTextView();
		if (null != textView) {
			textView.setGravity(column.getGravity());
		}
		// companyName starts null and displayName empty. A detail item that is not a
		// ColumnTitleProvider therefore falls through to the base rendering with the label hidden.
		if (item instanceof DetailItem) {
			String companyName = null;
			CharSequence displayName = "";
			if (item instanceof ColumnTitleProvider) {
				// When Record.paxosFlag is set, the label shows a fixed literal instead of the
				// item's company name field.
				companyName = Record.paxosFlag ? "PaXoS" :
						column.getColumnValue(item, FieldTags.COMPANY_NAME.key(),
						null);
				BaseUIUtil.setTextOrHide(labelView, companyName);

				final String secType =
						column.getColumnValue(item, FieldTags.SEC_TYPE.key(),
						null);
				// Forex contracts skip the contract description entirely: the base class renders
				// the cell, and the label set just above stays as it is.
				if (SecType.FOREX.getCode().equals(secType)) {
					super.updateValue(item);
					return;
				}

				// companyName is reassigned to the column text here, so the empty check at the end
				// of this branch tests the column text, not the company name field.
				companyName = column.getColumnText(item, null);
				if (CoreUtils.isNotEmpty(companyName)) {
					setSymbolText(companyName);
				}
				final String stockSymbol =
						column.getColumnValue(item, FieldTags.SYMBOL.key(),
						null);
				final String underlying =
						column.getColumnValue(item, FieldTags.UNDERLYING.key(),
						null);
				final String tradingClass =
						column.getColumnValue(item, FieldTags.TRADING_CLASS.key(),
						null);
				// The symbol field is parsed when present, and otherwise the underlying field is
				// passed as is. For example, with symbol null and underlying "X", "X" is passed.
				// The expiry field is read inline.
				displayName =
						BaseUIUtil.formatContractDescription(getViewContext(), SecType.fromCode(secType),
						null != stockSymbol ? ContractDescriptor.parseSymbol(stockSymbol) : underlying,
						column.getColumnValue(item, FieldTags.EXPIRY.key(), null),
						tradingClass);
			}
			// With empty column text, the formatted description is discarded: the base class
			// renders the item and the label is hidden.
			if (CoreUtils.isEmpty(companyName)) {
				super.updateValue(item);
				labelView.setVisibility(View.GONE);
			} else {
				setCellText(displayName);
			}
		} else if (item instanceof PortfolioItem) {
			final PortfolioItem portfolioItem = (PortfolioItem) item;
			final Position position = portfolioItem.getPosition();
			// A portfolio row without a position is only logged, and none of this holder's views
			// are updated, so they keep whatever they last showed.
			if (position == null) {
				MessageUtils.logError("no position for row: " + item);
			} else {
				setSymbolText(portfolioItem.getSymbol());
				setSymbolColor(getSymbolColor());
				SecType secType = portfolioItem.getSecType();
				// The position's formatted description goes into the cell. updateDescription gets
				// the item's own description, with the position's display name as the fallback.
				CharSequence description = BaseUIUtil.formatPositionDescription(getViewContext(), position);
				updateDescription(portfolioItem.getDescription(), position.getDisplayName(), secType);
				// The container is visible only for active portfolio items.
				BaseUIUtil.setVisible(container, portfolioItem.isActive());
				BaseUIUtil.setTextOrHide(labelView, portfolioItem.getName());
				setCellText(description);
			}
		} else if (item instanceof TradeView) {
			final TradeView tradeItem = (TradeView) item;
			final TradeRecord tradeRecord = tradeItem.getRecord();
			CharSequence tradeText = "";
			// Without a trade record the symbol text is left unchanged and the cell is set empty,
			// but the label still shows the trade's text.
			if (null != tradeRecord) {
				setSymbolText(tradeItem.getSymbol());
				tradeText = BaseUIUtil.formatTradeDescription(getViewContext(), tradeRecord);
			}
			BaseUIUtil.setTextOrHide(labelView, tradeItem.getText());
			setCellText(tradeText);
		} else if (item instanceof ColumnTitleProvider) {
			// Title providers that are not detail items get the same contract description as the
			// detail branch, but without the forex shortcut or the label.
			setSymbolText(column.getColumnText(item, null));
			final String secType =
					column.getColumnValue(item, FieldTags.SEC_TYPE.key(),
					null);
			final String stockSymbol =
					column.getColumnValue(item, FieldTags.SYMBOL.key(),
					null);
			final String underlying =
					column.getColumnValue(item, FieldTags.UNDERLYING.key(),
					null);
			final String tradingClass =
					column.getColumnValue(item, FieldTags.TRADING_CLASS.key(),
					null);
			final CharSequence displayName =
					BaseUIUtil.formatContractDescription(getViewContext(), SecType.fromCode(secType),
					null != stockSymbol ? ContractDescriptor.parseSymbol(stockSymbol) : underlying,
					column.getColumnValue(item, FieldTags.EXPIRY.key(), null),
					tradingClass);
			setCellText(displayName);

		} else {
			setCellText("");
		}
	}

	/**
	 * Codes that LoginListItem.isReservedName accepts get the negative colour, and every other
	 * code gets the positive one.
	 */
	public final int colorFor(String sectype) {
		return LoginListItem.isReservedName(sectype) ? negativeColor :
				positiveColor;
	}

	/**
	 * Does nothing when the layout has no description view. An empty name is replaced by instName
	 * only when AppConfig says to show company names. If the result is still empty, the view is
	 * hidden but its colour is still set.
	 */
	public final void updateDescription(String name, String instName,
			SecType secType) {

		if (null != descriptionView) {
			if (CoreUtils.isEmpty(name) && AppConfig.instance.shouldShowCompanyName()) {
				name = instName;
			}
			if (CoreUtils.isNotEmpty(name)) {
				descriptionView.setVisibility(View.VISIBLE);
				descriptionView.setText(name);
			} else {
				descriptionView.setVisibility(View.GONE);
			}
			int color = (null != secType)
					? colorFor(secType.getCode()) : defaultTextColor;
			descriptionView.setTextColor(color);
		}
	}

}
