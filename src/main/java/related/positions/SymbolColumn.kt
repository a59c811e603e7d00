/*
 * Shows the symbol cell for related positions: open rows add a formatted contract title to the
 * display name, closed rows add a bracketed label and the secondary text colour. The column sorts
 * by string order and declares the market data fields it needs.
 */
package related.positions

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import app.compat.AndroidResources
import app.flags.MarketDataField
import app.sorting.ValueComparator
import app.activity.contractdetails.BottomSheetToHeaderViewModel
import app.activity.contractdetails2.RelatedPositionTextColumn
import app.activity.contractdetails2.RelatedPositionsTableRow
import sab.gt.activity.contractdetails4.BottomSheetHeaderView
import sab.gt.app.R
import app.shared.persistent.AppConfig
import app.shared.util.BaseUIUtil

class SymbolColumn : RelatedPositionTextColumn("rp.sy", 100, Gravity.START, "") {
	override fun getCellContentDescription(): String = "SYMBOL"
	init {
		// The init block wires the cell layout and its text view id through the base setters, then
		// points defaultIndex at the header cell layout.
		setActionId(R.layout.cd4_related_positions_symbol_text_cell)
		setIconRes(R.id.TEXT)
		defaultIndex = R.layout.table_header_cell
		setSortOrder(ValueComparator.STRING_ORDER)
	}

	/**
	 * Rows that have a contract show the display name followed by the formatted contract title (its expiry slot
	 * holds the contract's expiry, its settled flag an expired contract: shown italic);
	 * rows without one show the display name and a bracketed closed label.
	 */
	override fun formatText(relatedPositionsTableRow: RelatedPositionsTableRow, context: Context): CharSequence {
		val record = relatedPositionsTableRow.record()
		// The contract check picks which formatting applies and matches the branch in
		// textColorFor.
		return if (record.hasContract()) {
			TextUtils.concat(
				relatedPositionsTableRow.displayName,
				" ",
				BottomSheetHeaderView.formatContractTitle(
					BottomSheetToHeaderViewModel.ContractDetails(
						record.symbol,
						record.localSymbol,
						record.secType,
						record.currency,
						record.listingExchange,
						record.expiry,
						BaseUIUtil.getOrderStatusCode(record, record.exchange, false),
						if (AppConfig.instance.showPositionValueInBaseCurrency) "" else record.companyName,
						record.isExpired,
						record.precision,
					),
					context,
					true,
				),
			)
		} else {
			"${relatedPositionsTableRow.displayName} [${AndroidResources.getString(R.string.CLOSED)}]"
		}
	}

	/**
	 * These nine ids are returned by getFieldIds as the same array on every call.
	 */
	private val supportedFieldIds = arrayOf(
		MarketDataField.FieldId14,
		MarketDataField.FieldId18,
		MarketDataField.FieldId15,
		MarketDataField.FieldId16,
		MarketDataField.FieldId51,
		MarketDataField.FieldId54,
		MarketDataField.FieldId228,
		MarketDataField.FieldId162,
		MarketDataField.FieldId10,
	)

	override fun getFieldIds(): Array<Int> = supportedFieldIds

	override fun textColorFor(relatedPositionsTableRow: RelatedPositionsTableRow, context: Context): Int? {
		val record = relatedPositionsTableRow.record()
		// Rows without a contract use the theme's secondary text colour; all other rows keep the
		// base column's colour.
		return if (!record.hasContract()) {
			BaseUIUtil.getThemeColor(context, R.attr.secondary_text)
		} else {
			super.textColorFor(relatedPositionsTableRow, context)
		}
	}
}
