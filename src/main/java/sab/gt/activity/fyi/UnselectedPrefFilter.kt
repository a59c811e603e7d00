/*
 * A predicate that is true for preferences whose name is not in the given set; removeIf with it
 * keeps only the named preferences.
 */
package sab.gt.activity.fyi

import feature.fyi.lib.model.DeliveryPrefsMessage.DeliveryPreference

class UnselectedPrefFilter(private val names: Set<String>) : (DeliveryPreference) -> Boolean {
    override fun invoke(pref: DeliveryPreference): Boolean {
        return isUnselected(pref)
    }

    fun isUnselected(pref: DeliveryPreference): Boolean {
        return !names.contains(pref.name)
    }
}
