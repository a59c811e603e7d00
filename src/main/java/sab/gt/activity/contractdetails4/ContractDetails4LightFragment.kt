/*
 * Fragment that shows a fixed list of section fragments, chosen by the enum name passed as the
 * cd4_light_key argument. onAttach resolves that descriptor before the base class builds the
 * section logic, and subscription keys carry the descriptor's code name. On a record update, any
 * section fragments missing from the container are built from the record and contract data and
 * added in one immediate transaction. Later updates do nothing unless the record's map keys
 * change.
 */
package sab.gt.activity.contractdetails4

import account.Account
import account.AccountListener

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.appcompat.content.res.AppCompatResources

import control.MarketDataChanges
import control.Record

import text.CoreUtils

import org.json.JSONException

import app.activity.contractdetails.ContractDetailsState
import sab.gt.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import sab.gt.activity.contractdetails4.section.ContractDetails4SectionFragLogic
import sab.gt.app.R
import app.shared.activity.base.BaseSubscription.SubscriptionKey
import app.shared.util.ContractUiUtils

import utils.MarginPair

import app.compat.AndroidResources

import app.root.UiHelper

open class ContractDetails4LightFragment : ContractDetails4BaseFragment<ContractDetails4LightSubscription>(), AccountListener {
    private var descriptor : ContractDetails4LightDescriptor? = null
    private var sections: List<ContractDetails4SectionDescriptor>? = null
    private var allSectionsContainer: ViewGroup? = null
    private var sectionUpdated = false
    private var allowedSections: String? = null

    override fun loggerName() = "ContractDetails4LightFragment"

    /**
     * descriptor is set in onAttach, so keys can only be built after attach; before that, the !!
     * throws.
     */
    override fun createSubscriptionKeyImpl(className: String, key: SubscriptionKey?, i: Int) = super.createSubscriptionKeyImpl("${className}_${descriptor!!.codeName()}", key, i)

    override fun createSubscriptionImpl(key: SubscriptionKey, fragLogic: ContractDetails4SectionFragLogic, contractDetailsData: ContractDetailsState, vararg extraData: Any?) = ContractDetails4LightSubscription(key, fragLogic, contractDetailsData)

    override fun onAttach(context: Context) {
        // valueOf throws IllegalArgumentException for a name that is not a
        // ContractDetails4LightDescriptor constant, and a missing key throws as well.
        descriptor = requireArguments().getString("cd4_light_key")?.let { ContractDetails4LightDescriptor.valueOf(it) } ?: throw IllegalArgumentException("Mandatory param cd4_light_key was not found")
        super.onAttach(context)
    }

    override fun onCreateGuarded(bundle: Bundle?) {
        super.onCreateGuarded(bundle)
        sections = descriptor?.sections
        // Resetting the flag makes the first record update after creation build the sections, even
        // if its map keys match the last ones seen.
        sectionUpdated = false
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, group: ViewGroup?, bundle: Bundle?) : View {
        val view = inflater.inflate(R.layout.contract_details_4_light, group, false)
        view.findViewById<LinearLayout>(R.id.sections_container).let {
            it.dividerDrawable = AppCompatResources.getDrawable(view.context, R.drawable.contract_details_4_sections_divider)
            it.dividerPadding = AndroidResources.getDimensionPixels(R.dimen.contract_details_4_divider_padding)
            it.showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
        }
        return view
    }


    override fun onDestroyViewGuarded() {
        allSectionsContainer = null
        super.onDestroyViewGuarded()
    }


    override fun updateFromRecordUi(record: Record, changes: MarketDataChanges?) {
       val allowedKeysLocal = record.mapKeys
       // Returns once sections were added and the record's map keys equal those seen last. A
       // changed key string runs the loop again, which only adds fragments whose tag is not yet
       // present.
       if(isDestroyed || sectionUpdated && CoreUtils.stringsEqual(allowedKeysLocal, allowedSections))
           return
       sectionUpdated = true
       allowedSections = allowedKeysLocal
        val childFragmentManager = childFragmentManager
        val transaction = childFragmentManager.beginTransaction()
        // If sections is null the flag is already set, so later updates with the same keys also
        // return early.
        val savedSections = sections ?: return
        val descriptor = descriptor ?:return
        savedSections.forEach {
            val fragTag = it.fragmentTag()
            // Looking up by tag skips sections already held by the child fragment manager, so
            // repeated updates never add a section twice.
            val fragment1 = childFragmentManager.findFragmentByTag(fragTag)
            if (fragment1 == null) {
                val newFragment = it.createFragment()
                // Each section is placed in MAIN position; counter or carousel-index arguments
                // that are absent are passed as Int.MAX_VALUE.
                val bundle = ContractDetails4SectionDescriptor.prepareFragmentBundle(
                    it,
                    record,
                    fragmentLogic().contractData,
                    ContractDetails4SectionDescriptor.SectionPosition.MAIN,
                    requireArguments().getInt("sab.gt.intent.counter", Int.MAX_VALUE),
                    requireArguments().getInt("sab.gt.activity.contractdetails4.carousel_idx" ,Int.MAX_VALUE)
                )
                newFragment.arguments = bundle
                transaction.add(R.id.sections_container, newFragment,fragTag)
            }
        }
        if(!transaction.isEmpty) {
            // commitNow adds the fragments synchronously, before this method returns.
            transaction.commitNow()
        }
    }

    private fun updateBottomMargin(height: Int?) {
        // The container is looked up lazily and cached until onDestroyView clears it, so a new
        // view gets a fresh lookup.
        if(allSectionsContainer == null) {
            (findViewById(R.id.sections_container) as? ViewGroup)?.let {
                allSectionsContainer = it
            }
        }
        allSectionsContainer?.run {
            // Only the bottom margin gets a value, and layout is requested only when applyMargins
            // reports true.
            if(ContractUiUtils.applyMargins(this, MarginPair(null, null), MarginPair(null, height))) {
                requestLayout()
            }
        }
    }

    override fun accountSelected(account: Account) = UiHelper.notifyAccountSelected(childFragmentManager, account)

    @Throws(JSONException::class)
    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)
        updateBottomMargin(bottomSheetHeight())
    }
}
