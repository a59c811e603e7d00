/*
 * Preset date supplier whose invoke always returns null.
 */
package sab.gt.activity.trades.dateselect

import java.util.Date

object PresetNullDateA : () -> Date? {

    override fun invoke(): Date? {
        return null
    }
}
