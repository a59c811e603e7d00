/*
 * Orders FyiSettingConf values by the title they expose as ISearchableSetting, null titles first;
 * a null or non-ISearchableSetting argument makes the cast throw.
 */
package sab.gt.shared.activity.config

import kotlin.comparisons.compareValues
import sab.gt.shared.activity.config.SettingSearchHelper.ISearchableSetting
import fyi.config.FyiSettingConf

class SettingsTitleComparator : Comparator<FyiSettingConf?> {
    override fun compare(t1: FyiSettingConf?, t2: FyiSettingConf?): Int {
        return compareValues((t1 as ISearchableSetting).title(), (t2 as ISearchableSetting).title())
    }
}
