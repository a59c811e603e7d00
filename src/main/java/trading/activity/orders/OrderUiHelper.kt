/*
 * Helpers for the order list UI: status icons, colors for OCO/OCA groups, group header rows,
 * sorting rows under their group headers, symbol and description text, bullet labels, and the link
 * flags that draw connectors between orders. The one piece of shared state is
 * ocoColorIndexByGroup, filled by getOcoGroupColor so that a group keeps its color across calls.
 * resolveParentIds writes overrideId on each record from the tag of its root order, and
 * hasLinkedOrder and isOcoRecord read that field, so it must run first. refreshOcoGroups splits
 * rows into chains and hands each chain to fillLinkFlags.
 */
package trading.activity.orders

import android.content.Context
import android.content.res.ColorStateList
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.BulletSpan
import android.text.style.ImageSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.widget.ImageViewCompat

import app.compat.AndroidResources

import app.contract2.SecType

import control.SecurityEventType

import app.orders.ui.JaltaVioOCAGroupRow
import app.orders.ui.OrderListAdapter
import app.orders.ui.OrderRow
import app.orders.ui.RecurringRow

import orders.Order
import orders.OrderLinkFlags
import orders.OrderRecord2
import orders.list.OrderListModel

import colors.ColorPalette

import app.order2.OrderRecord

import res.ColorIds
import res.ColorRes
import res.DimenRes
import res.Drawables

import orders.list.OrderRow as BaseOrderRow

import sab.gt.shared.activity.jaltavio.StatusView
import sab.gt.shared.orders.OrderStatus
import app.shared.persistent.AppConfig
import app.shared.util.BaseUIUtil

import text.CoreUtils

import utils.NumberUtils
import utils.StringHelper
import utils.TextSpanUtils
import utils.putIntoList

object OrderUiHelper {

	/**
	 * Fourteen theme color attributes; a group number modulo the array size picks the entry, e.g.
	 * "oco-17" gives 17 % 14 = 3, which is ocaGroupColor14.
	 */
	@JvmField
	val OCO_COLORS = arrayOf(
		ColorIds.ocaGroupColor1, ColorIds.ocaGroupColor8, ColorIds.ocaGroupColor13,
		ColorIds.ocaGroupColor14, ColorIds.ocaGroupColor9, ColorIds.ocaGroupColor10, ColorIds.ocaGroupColor3, ColorIds.ocaGroupColor12,
		ColorIds.ocaGroupColor11, ColorIds.ocaGroupColor6, ColorIds.ocaGroupColor4, ColorIds.ocaGroupColor2, ColorIds.ocaGroupColor5,
		ColorIds.ocaGroupColor7
	)

	/**
	 * Cached color index per top-level group id; entries are added by getOcoGroupColor and never
	 * removed in this object.
	 */
	@JvmField
	val ocoColorIndexByGroup = mutableMapOf<String, Int>()

	/**
	 * Maps an order status color to the appropriate icon and tint.
	 * Handles red, black and standard colored states.
	 */
	@JvmStatic
	fun applyStatusIcon(ivStatus: ImageView, status: String?) {
		// A null status falls back to DEFAULT_COLOR before the color is matched against the red
		// and black cases.
		val statusColor = status?.let { ColorPalette.parseColor(it) } ?: ColorPalette.DEFAULT_COLOR
		val drawable: Int
		val tintList: ColorStateList?
		when (statusColor) {
			StatusView.RED_COLOR -> {
				drawable = Drawables.statusIconRed
				tintList = null
			}
			StatusView.BLACK_COLOR -> {
				drawable = Drawables.statusIconBlack
				tintList = ColorStateList.valueOf(BaseUIUtil.getThemeColor(ivStatus.context, ColorIds.iconTint))
			}
			else -> {
				drawable = Drawables.statusIconColored
				tintList = ColorStateList.valueOf(statusColor)
			}
		}
		// Passing a null tint clears any tint the view already had, so an icon for a red status
		// does not keep the tint from an earlier bind.
		ImageViewCompat.setImageTintList(ivStatus, tintList)
		ivStatus.setImageResource(drawable)
	}

	/**
	 * Returns a stable color for the given OCA group, assigning from the shared pool on first access.
	 */
	@JvmStatic
	fun getOcoGroupColor(topLevelOcaGroupId: String, context: Context): Int {
		// A cached index is used first; otherwise the digits after an optional "oco-" prefix give
		// the index, and that index is cached.
		val colorResId =
			if (ocoColorIndexByGroup.containsKey(topLevelOcaGroupId)) {
				OCO_COLORS[ocoColorIndexByGroup[topLevelOcaGroupId]!!]
			}
			else {
				val nextIndex = topLevelOcaGroupId.removePrefix("oco-").toIntOrNull()?.rem(OCO_COLORS.size)
				if (nextIndex != null) {
					ocoColorIndexByGroup[topLevelOcaGroupId] = nextIndex
					OCO_COLORS[ocoColorIndexByGroup[topLevelOcaGroupId]!!]
				}
				else {
					// A non-numeric id gets the first color and is not cached, so it is parsed
					// again on every call.
					return BaseUIUtil.getThemeColor(context, ColorIds.ocaGroupColor1)
				}
			}
		return BaseUIUtil.getThemeColor(context, colorResId)
	}

	/**
	 * Builds a list of OcoGroup header rows from the given live orders.
	 * Only top-level orders (no sequenceNumber) with an "oco-" tag contribute to a group.
	 */
	@JvmStatic
	fun buildOcoGroups(orderRowList: List<BaseOrderRow>): List<JaltaVioOCAGroupRow> {
		// Only rows whose order has no sequenceNumber and whose tag contains "oco-" count; toSet
		// drops duplicate tags and keeps first-seen order. Leg lists start empty and are filled by
		// sortOrderRows.
		val groupIds =
			orderRowList.mapNotNull { row ->
				val order = row.order ?: return@mapNotNull null
				val tag = order.tag ?: return@mapNotNull null
				if (order.sequenceNumber == null && tag.contains("oco-")) tag else null
			}.toSet()

		return groupIds.map { ocoGroupId ->
			JaltaVioOCAGroupRow(ocoGroupId, emptyList())
		}
	}

	/**
	 * Formats an order value from string, value, or fallback value.
	 */
	@JvmStatic
	fun formatOrderValue(value: Double?, strValue: String?, currencySym: String?, defVal: Double?): String {
		// For example, value 12.5 gives the currency-formatted number; value 0.0 gives strValue
		// and ignores defVal; null value with defVal 3.0 gives the number without a currency;
		// anything else gives strValue or "".
		return when {
			value != null ->
				if (value != 0.0) TextSpanUtils.formatValue(currencySym, NumberUtils.formatBigDecimal(value)).toString()
				else strValue ?: ""
			defVal != null && defVal != 0.0 ->
				NumberUtils.formatBigDecimal(defVal)
			else -> strValue ?: ""
		}
	}

	/**
	 * Sorts order rows: each OCA group is sorted internally, then standalone rows and one representative
	 * per group are sorted together; each group is emitted as its header row followed by its rows.
	 */
	@JvmStatic
	fun sortOrderRows(
		rowsForSorting: List<OrderRow>,
		sortModel: OrderListAdapter.OrderSortedList
	): List<OrderRow> {
		val standaloneOrders = mutableListOf<OrderRow>()
		val ocaGroups = mutableMapOf<String, MutableList<OrderRow>>()
		val ocoGroupHeaderRows = mutableMapOf<String, JaltaVioOCAGroupRow>()

		// Rows without orderExtra are standalone, expandable rows are group headers (the cast
		// throws if one is not a JaltaVioOCAGroupRow), and the rest are group members.
		for (rawRow in rowsForSorting) {
			val ocaId = rawRow.orderExtra
			when {
				ocaId == null -> standaloneOrders.add(rawRow)
				rawRow.isExpandable -> ocoGroupHeaderRows[ocaId] = rawRow as JaltaVioOCAGroupRow
				else -> ocaGroups.getOrPut(ocaId) { mutableListOf() }.add(rawRow)
			}
		}
		for ((ocaId, groupRows) in ocaGroups) {
			@Suppress("UNCHECKED_CAST")
			ocaGroups[ocaId] = sortModel.sort(groupRows) as MutableList<OrderRow>
		}

		// The first row of each sorted group stands for the whole group in the top-level sort; its
		// order id maps back to the group id.
		val repToOcaId = LinkedHashMap<Long, String>()
		val sortedOcaGroups = ocaGroups.map { (ocaId, rawRows) ->
			val rep = rawRows.first()
			repToOcaId[rep.orderId()] = ocaId
			rep
		}

		// A header with no member rows is never emitted, because headers are only added while
		// walking group representatives.
		val topLevel = mutableListOf<OrderRow>()
		topLevel.addAll(standaloneOrders)
		topLevel.addAll(sortedOcaGroups)
		@Suppress("UNCHECKED_CAST")
		val sortedTopLevel = sortModel.sort(topLevel) as List<OrderRow>

		val finalList = mutableListOf<OrderRow>()
		for (rep in sortedTopLevel) {
			val ocaId = repToOcaId[rep.orderId()]
			if (ocaId != null) {
				val groupRows = ocaGroups[ocaId] ?: continue
				val headerRow = ocoGroupHeaderRows[ocaId]
				if (headerRow != null) {
					// Only rows without a parent order contribute leg names, so child orders do
					// not appear in the header.
					val legSymbolList = groupRows.mapNotNull { groupRow ->
						if (groupRow.parentOrderId() == null) getRowDisplayName(groupRow) else null
					}
					// copy leaves the stored header unchanged and emits a new row carrying the leg
					// names. Example: header H with members B and C (child of B) gives
					// H(legs=[name of B]), B, C at the point where B sorts.
					val symbolList = headerRow.copy(ocaLegSymbolList = legSymbolList)
					finalList.add(symbolList)
				}
				finalList.addAll(groupRows)
			}
			else {
				finalList.add(rep)
			}
		}
		return finalList
	}

	/**
	 * Extracts the display symbol for an order record.
	 * Tries ContractDescription2 first, falls back to ContractDescription1 for futures,
	 * then to CompanyName (when preference enabled). Returns null for crypto orders.
	 */
	fun getOrderSymbol(orderRecord: OrderRecord): String? {
		// Fallback order: contractDescription2, then contractDescription1 for futures, then
		// companyName if the config allows it; a crypto security type overrides all of these with
		// null.
		var symbol = orderRecord.contractDescription2
		val secTypeCode = orderRecord.secType

		if ((symbol == null || symbol.isEmpty()) && SecType.isFuturesSymbol(secTypeCode)) {
			symbol = orderRecord.contractDescription1
		}
		if ((symbol == null || symbol.isEmpty()) && AppConfig.instance.shouldShowCompanyName()) {
			symbol = orderRecord.companyName
		}
		if (secTypeCode != null && SecType.isCrypto(SecType.fromCode(secTypeCode))) {
			symbol = null
		}
		return symbol
	}

	/**
	 * Extracts the full order description including contract and option/future legs info.
	 * Uses StringHelper.extractShortDescription for ContractDescription1 based on SecType.
	 */
	fun getOrderDescription(orderRecord: OrderRecord): String {
		// Event-trading orders use the bare symbol; a missing security type yields an empty
		// string.
		if (orderRecord.isEventTrading == true) {
			return orderRecord.symbol ?: ""
		}
		val secTypeCode = orderRecord.secType ?: return ""
		var description =
			if (SecType.isFuturesSymbol(secTypeCode)) {
				orderRecord.symbol ?: ""
			}
			else {
				val shortDescription = StringHelper.extractShortDescription(secTypeCode, orderRecord.contractDescription1)
				if (!shortDescription.isNullOrEmpty()) {
					shortDescription
				}
				else if (!orderRecord.contractDescription1.isNullOrEmpty()) {
					orderRecord.contractDescription1 ?: ""
				}
				else {
					orderRecord.symbol ?: ""
				}
			}

		val contractId = orderRecord.toContractId()
		// For contracts with legs, contractDescription4 is appended after a space.
		if (contractId != null && contractId.hasLegs()) {
			val optFutDesc = orderRecord.contractDescription4
			if (!optFutDesc.isNullOrEmpty()) {
				description = StringHelper.concatAll(description, " ", optFutDesc)
			}
		}

		return description
	}

	/**
	 * Returns the display name for an order row.
	 * For cancelable orders, uses the locate code; otherwise the row's label.
	 */
	@JvmStatic
	fun getRowDisplayName(liveOrderRow: BaseOrderRow): String {
		// A row without an order yields an empty string.
		return liveOrderRow.order?.let { orderRecord ->
			val name =
				if (orderRecord.isCancelable) {
					orderRecord.locateCode
				}
				else {
					liveOrderRow.subtitleLabel
				}
			CoreUtils.notNull(name)
		} ?: ""
	}

	/**
	 * Returns true if there is any other open order linked via OCO override-id or OCA sequence number.
	 */
	@JvmStatic
	fun hasLinkedOrder(all: List<OrderRecord2>?, level1: OrderRecord2?): Boolean {
		// A null or empty list, or a null record, never counts as linked.
		if ((all == null) || all.isEmpty() || (level1 == null)) {
			return false
		}
		val overrideId = level1.overrideId
		val seqNum = level1.sequenceNumber
		var result = false
		// OCO case: another open record with the same overrideId; the record itself is excluded by
		// id.
		if (overrideId?.contains("oco-") == true) {
			result = all.any { r -> (r.overrideId == overrideId) && (r.id != level1.id) && OrderStatus.isOpen(r.statusFilter) }
		}
		// The sequence-number match is tried only when no OCO match was found.
		if (!result && seqNum != null) {
			result = all.any { r -> (r.sequenceNumber == seqNum) && (r.id != level1.id) && OrderStatus.isOpen(r.statusFilter) }
		}
		return result
	}

	@JvmStatic
	fun setAttachedOrderLabel(tv: TextView?, value: String?, parent: Order?, type: AttachedOrderType) {
		if (tv == null) {
			return
		}

		// The label is shown only when there is both a value and a parent order; otherwise it is
		// hidden and its text cleared.
		val hasValue = CoreUtils.isNotEmpty(value)
		if (hasValue && (parent != null)) {
			val gap = AndroidResources.getDimensionPixels(DimenRes.bulletGap) - 4
			tv.visibility = View.VISIBLE
			val sb = SpannableStringBuilder()
			val side: Char = parent.side
			// The text color follows the parent order's side.
			val text = TextSpanUtils.buildColoredText(tv.context, value, SecurityEventType.fromCode(side))
			sb.append(text)
			val textStart = sb.length
			// The image span covers the last two of the three spaces, leaving one plain space
			// between the text and the icon.
			sb.append("   ")
			// Throws if the drawable for the given type cannot be loaded.
			val icon = AppCompatResources.getDrawable(tv.context, type.iconResId)!!
			val color = BaseUIUtil.getThemeColor(tv.context, ColorIds.iconTint)
			icon.setTint(color)
			// Icon is a square at 80% of the text size, e.g. 40 px text gives a 32 px icon.
			val size = (tv.textSize * 0.8).toInt()
			icon.setBounds(0, 0, size, size)
			sb.setSpan(ImageSpan(icon, ImageSpan.ALIGN_BASELINE), textStart + 1, sb.length, 0)
			sb.setSpan(BulletSpan(gap), 0, sb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
			tv.text = sb
		}
		else {
			tv.visibility = View.GONE
			tv.text = null
		}
	}

	@JvmStatic
	fun setBulletText(tv: TextView?, value: String?) {
		if (tv == null) {
			return
		}

		val hasValue = CoreUtils.isNotEmpty(value)
		// Empty or null values hide the view and clear its text, as in setAttachedOrderLabel.
		if (hasValue) {
			val gap = AndroidResources.getDimensionPixels(DimenRes.bulletGap) - 4
			tv.visibility = View.VISIBLE
			val sb = SpannableStringBuilder()
			val color = AndroidResources.getColor(ColorRes.bulletColor)
			sb.append(value)
			sb.setSpan(BulletSpan(gap, color), 0, sb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
			tv.text = sb
		}
		else {
			tv.visibility = View.GONE
			tv.text = null
		}
	}

	/**
	 * True only for records whose overrideId, set by resolveParentIds, contains "oco-".
	 */
	@JvmStatic
	fun isOcoRecord(record: OrderRecord2) =
		record.overrideId?.contains("oco-") == true

	/**
	 * Groups rows by OCA group id (or by their top-level order id) and recomputes the link flags of each group.
	 */
	@JvmStatic
	fun refreshOcoGroups(rowsToUpdate: List<OrderRow>) {
		val linkedMap: MutableMap<String, MutableList<OrderRow>> = mutableMapOf()
		var topId = -1L
		for (i in rowsToUpdate.indices) {
			val rw = rowsToUpdate[i]
			val keyId = rw.order?.overrideId
			// Selected rows and recurring rows are left out of every chain and keep their existing
			// flags.
			if (rw.isSelected || rw is RecurringRow) {
				continue
			}
			// Rows without an overrideId are keyed by the id of the nearest preceding non-child
			// row; rows before any such row share the key "-1".
			if (!rw.isChild) {
				topId = rw.orderId()
			}
			linkedMap.putIntoList(keyId ?: topId.toString(), rw)
		}
		for (linkedEntry in linkedMap) {
			val linkedList = linkedEntry.value
			fillLinkFlags(linkedList)
		}
	}

	/**
	 * Computes the link flags of every row in a linked order chain and stores them on the row's order.
	 */
	fun fillLinkFlags(list: List<OrderRow>) {
		// The first pass records, per top-level ordinal, the index of the last second-level row
		// and its first and last ids; lastChildLevel ends up as the index of the last top-level
		// row.
		val linkedTopMap: MutableMap<Int, Int> = mutableMapOf()
		val linkedTopId1Map: MutableMap<Int, Long> = mutableMapOf()
		val linkedTopId2Map: MutableMap<Int, Long> = mutableMapOf()
		var lastChildLevel = 0
		var topLevelRowNo = 0
		var topId1: Long? = null
		var topId2: Long? = null
		list.forEachIndexed { rowNo, rw ->
			when (rw.position) {
				0 -> {
					topLevelRowNo++
					if (topId1 == null) {
						topId1 = rw.orderId()
					}
					topId2 = rw.orderId()
					lastChildLevel = rowNo
				}
				1 -> {
					linkedTopMap[topLevelRowNo] = rowNo
					if (!linkedTopId1Map.containsKey(topLevelRowNo)) {
						linkedTopId1Map[topLevelRowNo] = rw.orderId()
					}
					linkedTopId2Map[topLevelRowNo] = rw.orderId()
				}
			}
		}
		// Example: [T1(0), C1(1), C2(1), T2(0)] gives T1 start true with both "subsequent" flags
		// true, C1 start true, C2 end true, and T2 end true with no second-level rows after it.
		var topLevelRowNo2 = 0
		list.forEachIndexed { rowNo, rw ->
			val level = rw.position
			if (level == 0) {
				topLevelRowNo2++
			}
			val rwOrderId = rw.orderId()
			rw.order?.linkedOrder =
				OrderLinkFlags(
					isConnectorStart = if (level <= 1) (rwOrderId == topId1) || (rwOrderId == linkedTopId1Map[topLevelRowNo2]) else null,
					isConnectorEnd = if (level <= 1) (rwOrderId == topId2) || (rwOrderId == linkedTopId2Map[topLevelRowNo2]) else null,
					hasSubsequentFirstLevelOrderInGroup = (rowNo < lastChildLevel),
					hasSubsequentSecondLevelOrderInGroupUntilNextNonBracketOrder = (rowNo < (linkedTopMap[topLevelRowNo2] ?: 0)),
					isFirstInGroup = (rwOrderId == list.first().orderId()),
					isLastOrderInGroup = (rwOrderId == list.last().orderId()),
					hasDirectChildren = (list.size > rowNo + 1) && (list[rowNo + 1].parentOrderId() == rw.orderId())
				)
		}
	}

	@JvmStatic
	fun resolveParentIds(storage: OrderListModel) {
		// Every overrideId is cleared first, then each tagged record follows sequenceNumber links
		// to its root and takes the root's tag. Example: C→B→A with A having no sequenceNumber
		// sets C's overrideId to A's tag; a missing link gives null.
		storage.ordersById?.also { omap ->
			omap.values.forEach { record ->
				record.overrideId = null
				if (record.tag != null) {
					var root: OrderRecord2? = record
					var key = record.sequenceNumber
					while (key != null) {
						root = omap[key]
						key = root?.sequenceNumber
					}
					record.overrideId = root?.tag
				}
			}
		}
	}
}
