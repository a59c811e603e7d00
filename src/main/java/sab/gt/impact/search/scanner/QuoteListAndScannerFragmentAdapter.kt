package sab.gt.impact.search.scanner

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import app.compat.AndroidResources
import app.contract2.SecType
import sab.gt.app.R

/**
 * Pages of the contract search screen's suggestions: the recent searches (quote list container,
 * when the user has recents), then one scanner filters page per ScannerType, in its order.
 */
class QuoteListAndScannerFragmentAdapter(
    private val activity: FragmentActivity,
    private val returnOnExit: Boolean,
    private val requiredDerivativeSecType: SecType,
    private val hasRecents: Boolean,
) : FragmentStateAdapter(activity) {

    private val recentsPages: Int
        get() = if (hasRecents) 1 else 0

    override fun getItemCount(): Int = recentsPages + ScannerType.entries.size

    override fun createFragment(position: Int): Fragment {
        if (position < recentsPages) {
            // The search screen's own extras, with the derivative sec type the search requires.
            val extras = Bundle(activity.intent.extras ?: Bundle())
            if (requiredDerivativeSecType != SecType.UNKNOWN) {
                extras.putString("sab.gt.selectcontract.required_derivative_sec_type", requiredDerivativeSecType.code)
            }
            return ImpactQuoteListContainerFragment().apply {
                arguments = ImpactQuoteListContainerFragment.createArguments(extras, false)
            }
        }
        // A picked scanner result is returned to the caller when the search returns on exit; the
        // filters are embedded in this screen, not in a dedicated activity.
        return ScannerFiltersFragment.createFragment(scannerTypeAt(position), returnOnExit, false)
    }

    fun pageTitle(position: Int): String? =
        if (position < recentsPages) AndroidResources.getString(R.string.IMPACT_RECENTLY_SEARCHED)
        else AndroidResources.getString(scannerTypeAt(position).m_titleStringId)

    /** The page of the scanner type; no type (or none given) selects the first page. */
    fun positionForScannerType(type: ScannerType?): Int = if (type == null) 0 else recentsPages + type.ordinal

    private fun scannerTypeAt(position: Int): ScannerType = ScannerType.entries[position - recentsPages]
}
