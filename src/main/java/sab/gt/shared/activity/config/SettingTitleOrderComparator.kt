/*
 * Orders searchable settings by title, nulls first; both arguments must be non-null
 * ISearchableSetting instances or the cast throws.
 */
package sab.gt.shared.activity.config

import kotlin.comparisons.compareValues
import sab.gt.shared.activity.config.SettingSearchHelper.ISearchableSetting

class SettingTitleOrderComparator : Comparator<Any?> {
    override fun compare(t1: Any?, t2: Any?): Int {
        return compareValues((t1 as ISearchableSetting).title(), (t2 as ISearchableSetting).title())
    }
}
