/*
 * Pairs each MarketHours value with a selectable row model carrying its id, title, description and
 * icon, and converts between the two: by matching id in one direction and by a fixed mapping to
 * three shared instances in the other.
 */
package sab.gt.shared.activity.orders.orderentry

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import res.Drawables

class MarketHoursType(
	val marketHoursId: String,
	private val index: Int,
	override val title: String,
	@StringRes override val descriptionResource: Int,
	@DrawableRes override val iconResource: Int
) : SelectableItem {
	
	companion object {
		
		fun toMarketHours(marketHoursType: MarketHoursType): MarketHours? {
			// Returns null when no MarketHours value has this item's id.
			return MarketHours.values().firstOrNull { it.id == marketHoursType.marketHoursId }
		}
		
		fun fromMarketHours(marketHours: MarketHours?): MarketHoursType? {
			return marketHours?.let {
				// The when covers every MarketHours value, each mapping to its shared instance, so
				// only null input yields null.
				when (it) {
					MarketHours.REGULAR -> REGULAR
					MarketHours.EXTENDED -> EXTENDED
					MarketHours.OVERNIGHT -> OVERNIGHT
				}
			}
		}
		
		fun fromMarketHoursList(marketHoursList: List<MarketHours>?): List<MarketHoursType> {
			return if (marketHoursList.isNullOrEmpty()) {
				listOf()
			} else {
				// The !! cannot fail here, since fromMarketHours returns null only for null input
				// and list elements are non-null.
				marketHoursList.map { fromMarketHours(it)!! }
			}
		}
		
		val REGULAR = MarketHoursType(
			marketHoursId = MarketHours.REGULAR.id,
			index = 0,
			title = MarketHours.REGULAR.displayName,
			descriptionResource = MarketHours.REGULAR.description,
			iconResource = Drawables.marketHoursRegularIcon
		)
		val EXTENDED = MarketHoursType(
			marketHoursId = MarketHours.EXTENDED.id,
			index = 1,
			title = MarketHours.EXTENDED.displayName,
			descriptionResource = MarketHours.EXTENDED.description,
			iconResource = Drawables.marketHoursExtendedIcon
		)
		val OVERNIGHT = MarketHoursType(
			marketHoursId = MarketHours.OVERNIGHT.id,
			index = 2,
			title = MarketHours.OVERNIGHT.displayName,
			descriptionResource = MarketHours.OVERNIGHT.description,
			iconResource = Drawables.marketHoursOvernightIcon
		)
	}
}
