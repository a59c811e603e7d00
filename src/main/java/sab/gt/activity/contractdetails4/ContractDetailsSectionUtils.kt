/*
 * Works out which sections of a contract details tab are visible, and returns them as a
 * comma-separated string. The record supplies each tab's section ids, and user storage supplies a
 * saved, ordered visibility list per tab. visibleSectionIds combines the two, and
 * visibleSectionsCsv joins the result.
 */
package sab.gt.activity.contractdetails4

import app.contract2.SecType
import control.Record
import app.shared.persistent.UserPersistentStorage

private fun readSectionIds(record: Record, tabId: String): List<String> {
    // A missing section map or a missing tab entry gives an empty list.
    val prefValue = record.tabSections()?.get(tabId)
    return prefValue?.split(",") ?: emptyList()
}

private fun visibleSectionIds(record: Record, tabId: String): List<String> {
    val sectionIds = readSectionIds(record, tabId)
    val visibility = ContractDetailsSectionUtils.loadTabVisibility(tabId).toMap()
    val result = ArrayList<String>()
    // With no saved visibility, all of the record's sections show in record order. Otherwise the
    // saved order wins, keeping only sections that are switched on and present in the record. For
    // example, record "a,b,c" with saved b=true, a=true, c=false gives b,a.
    if (visibility.isEmpty()) {
        result.addAll(sectionIds)
    } else {
        for ((key, value) in visibility) {
            if (value && sectionIds.contains(key)) {
                result.add(key)
            }
        }
    }
    // Crypto records always end with "profile", even when it is hidden or absent.
    if (!result.contains("profile") && SecType.isCrypto(record.secTypeObj())) {
        result.add("profile")
    }
    return result
}

/**
 * Section visibility of the contract details tabs, as the section editors and web sections read it.
 */
object ContractDetailsSectionUtils {
    fun loadTabVisibility(tabId: String): List<Pair<String, Boolean>> {
        val result = ArrayList<Pair<String, Boolean>>()
        // With no storage instance, or no saved entry for the tab, the result is empty, which
        // means everything is visible.
        val perf = UserPersistentStorage.peekInstance()
        if (perf != null) {
            val webSection = perf.getWebSection(tabId)
            if (webSection != null) {
                val parts = webSection.split(",")
                for (part in parts) {
                    // Entries that ContractRow.parseRowKey returns as null are dropped.
                    val entry = ContractRow.parseRowKey(part)
                    if (entry != null) {
                        result.add(entry)
                    }
                }
            }
        }
        return result
    }

    fun visibleSectionsCsv(record: Record, sectionId: String): String {
        val result = visibleSectionIds(record, sectionId)
        var csv = ""
        for (item in result) {
            csv += "$item,"
        }
        // The trailing comma is trimmed, so [a, b] becomes "a,b," and then "a,b"; an empty list
        // stays "".
        if (csv.length > 1 && csv.endsWith(",")) {
            csv = csv.substring(0, csv.length - 1)
        }
        return csv
    }
}
