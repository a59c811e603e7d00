/*
 * Supplies the pages of the contract details screen, creating one ContractDetailsFragment4 per
 * page. An optional stored contract list is read once using the counter extra. With contract
 * paging enabled and a list present, each entry becomes a page; otherwise there is exactly one
 * page. buildFragmentArguments picks the contract for a page and copies its parcelable,
 * conidExchange, legs position and page index into the fragment's arguments.
 */
package sab.gt.activity.contractdetails4

import android.os.Bundle
import android.os.Parcelable
import androidx.fragment.app.Fragment
import control.AllowedFeatures
import sab.gt.activity.contractdetails4.components.ContractDetails4PagerFullAdapter
import app.shared.util.ContractUiUtils
import app.contract.state.ContractSelectedParcelable

class ContractDetailsPagerAdapter(
    activity: ContractDetailsActivity4,
    val extras: Bundle
) : ContractDetails4PagerFullAdapter(activity) {
     /**
      * A missing counter falls back to Integer.MIN_VALUE, which selects no real list, so contracts
      * is null. The list is the one ContractUiUtils stores per counter (setMarginState).
      */
     val contracts =  ContractUiUtils.getStoredContracts(extras.getInt("sab.gt.intent.counter", Integer.MIN_VALUE))


    /**
     * The counter from the extras is forwarded to every fragment unchanged.
     */
    fun buildFragmentArguments(position: Int): Bundle {
        val result = Bundle()
        val counter = extras.getInt(
            "sab.gt.intent.counter",
            Integer.MAX_VALUE
        )
        result.putInt("sab.gt.intent.counter", counter)

        // With paging enabled, the page position indexes the list directly. Without paging, the
        // only page is 0, so the selected contract's index is used. With no stored list, the
        // contract in the extras is used, and it may be null.
        val contract = if(contracts!=null) {
            (if(AllowedFeatures.isContractPagingEnabled()) contracts[position] else contracts[findSelectedIndex()]) as ContractSelectedParcelable
        }else{
           extras.getParcelable<ContractSelectedParcelable?>("sab.gt.contractdetails.data")
        }
        // When no contract is found, only the counter goes into the arguments.
        if (contract != null) {
            result.putParcelable("sab.gt.contractdetails.data", contract)
            result.putString("sab.gt.activity.conidExchange", contract.conidExchange())
            // The legs position is the one of the contract's record (as the quote-permission sheet passes it).
            result.putString("sab.gt.activity.legs.position", contract.record?.legsPosition)
            result.putInt("sab.gt.activity.contractdetails4.carousel_idx", position)
        }
        return result
    }

    /**
     * This is a linear scan on conidExchange. No selection, no list or no match all give 0, the
     * first contract; a selection matching the third entry returns 2.
     */
    fun findSelectedIndex(): Int {
        val selected = extras.getParcelable<Parcelable?>(
            "sab.gt.contractdetails.data"
        )
        if (selected != null) {
            val exchange: String = (selected as ContractSelectedParcelable).conidExchange()
            if (contracts != null) {
                for (index in contracts.indices) {
                    if ((contracts[index] as ContractSelectedParcelable).conidExchange() == exchange) {
                        return index
                    }
                }
            }
        }
        return 0
    }

    override fun getItemCount(): Int {
        // The stored list sets the page count only when paging is enabled; in every other case the
        // pager shows one page.
        if(AllowedFeatures.isContractPagingEnabled() && contracts!=null)
            return contracts.size
        return 1
    }

    override fun createFragment(position: Int): Fragment {
        return ContractDetailsFragment4().apply {
            arguments = buildFragmentArguments(position)
        }
    }
}
