/*
 * Wires up the contract details bottom sheet. It reports sheet height changes as a local
 * broadcast, forwards live order clicks to the orders section fragment, and adds a fragment for
 * each section allowed for the current record into the sheet's content container. Both the click
 * forwarding and the adding find fragments by the tag their section descriptor gives, so they stay
 * in step. addSectionFragments reads the record, contract data, counter and carousel index from
 * the passed logic object at call time.
 */
package sab.gt.activity.contractdetails4

import android.content.Intent
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.orders.ui.OrderRow
import sab.gt.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import sab.gt.activity.contractdetails4.section.ContractDetails4SectionFragLogic
import sab.gt.activity.contractdetails4.section.orders.ContractDetails4OrdersSectionFragment
import sab.gt.app.R

/**
 * View holder for the ContractDetails4 bottom sheet.
 */
class BottomSheetViewHolder(bottomSheet: ViewGroup) : BottomSheetHeaderHost(bottomSheet) {

  override val name: String get() = "BottomSheet4ViewHolder"

  /**
   * Each height change goes out as a "bottomSheetHeightChanged" local broadcast with the new
   * height under "heightValue". Only receivers registered with LocalBroadcastManager in this
   * process see it.
   */
  override fun createHeightListener(): HeightListener = object : HeightListener {
    override fun onHeightChanged(height: Int) {
      val intent = Intent("bottomSheetHeightChanged")
        .putExtra("heightValue", height)
      LocalBroadcastManager.getInstance(sheetView.getContext()).sendBroadcast(intent)
    }
  }

  /** Notify the orders section fragment of a live order click. */
  fun notifyLiveOrderClick(fragMgr: FragmentManager, row: OrderRow) {
    // If the orders section was never added, for example because the record does not allow it, the
    // lookup gives null and the click is dropped. The nullable cast only covers a missing
    // fragment, not one of another type under that tag.
    val fragment = fragMgr.findFragmentByTag(ContractDetails4SectionDescriptor.ORDERS.fragmentTag()) as ContractDetails4OrdersSectionFragment?

    fragment?.onLiveOrderClick(row)
  }

  /**
   * Add missing section fragments to the bottom sheet container using [ContractDetails4SectionDescriptor].
   * Only sections allowed for the current record are added.
   */
  fun addSectionFragments(
    fragMgr: FragmentManager,
    fragLogic: ContractDetails4SectionFragLogic
  ) {
    // One transaction gathers every addition, so all new sections appear together.
    val transaction = fragMgr.beginTransaction()

    val currentRecord = fragLogic.record
    val contractData = fragLogic.contractData

    val bottomSheetSections = ContractDetails4SectionDescriptor.getBottomSheetSections()

    // sectionAllowed gets null as its second argument here.
    bottomSheetSections.filter { section -> section.sectionAllowed(currentRecord, null) }
                       .forEach { section ->
                         val tag = section.fragmentTag()
                         // Tags that are already present are skipped, so repeated calls, or a
                         // fragment manager that restored its fragments, do not add duplicates.
                         if (fragMgr.findFragmentByTag(tag) == null) {
                           val fragment = section.createFragment()

                           // The arguments mark the fragment as placed in the bottom sheet and
                           // carry the record, contract data, counter and carousel index as they
                           // were at this call.
                           val args = ContractDetails4SectionDescriptor.prepareFragmentBundle(
                             section,
                             currentRecord,
                             contractData,
                             ContractDetails4SectionDescriptor.SectionPosition.BOTTOM_SHEET,
                             fragLogic.counter,
                             fragLogic.carouselIndex
                           )
                           fragment.setArguments(args)

                           transaction.add(R.id.bottom_sheet_content_container, fragment, tag)
                         }
                       }

    // It commits only when at least one fragment was added. commit() is asynchronous, so the
    // fragments attach later.
    if (!transaction.isEmpty) { transaction.commit() }
  }

  companion object
}
