package sab.gt.activity.contractdetails4

import android.os.Bundle
import androidx.fragment.app.Fragment
import app.activity.contractdetails.ContractDetailsState
import sab.gt.activity.contractdetails4.config.ContractDetails4SectionDescriptor

/**
 * A light contract details page: a fixed list of sections shown without tabs, price panel or
 * bottom sheet (e.g. the bond description inside the order ticket). Its fragment is a
 * [ContractDetails4LightFragment] reading the descriptor from "cd4_light_key".
 */
enum class ContractDetails4LightDescriptor(private val codeName: String, vararg sections: ContractDetails4SectionDescriptor) {
    BOND("bond", ContractDetails4SectionDescriptor.BOND_GENERAL_INFO, ContractDetails4SectionDescriptor.BOND_DESCRIPTION,
            ContractDetails4SectionDescriptor.BOND_CHARACTERISTICS, ContractDetails4SectionDescriptor.BOND_NEXT_OPT);

    val sections: List<ContractDetails4SectionDescriptor> = sections.toList()

    fun codeName() = codeName

    /** The light page for the contract: its launch data, contract and this descriptor as arguments. */
    fun createFragment(cdData: ContractDetailsState): Fragment {
        val args = Bundle()
        args.putParcelable("sab.gt.contractdetails.data", cdData.launchArgs)
        args.putString("sab.gt.activity.conidExchange", cdData.record.conidEx())
        args.putString("cd4_light_key", name)
        val fragment = ContractDetails4LightFragment()
        fragment.arguments = args
        return fragment
    }
}
