package sab.gt.activity.contractdetails4.components

import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

/**
 * Base of the contract details carousel: one full-screen contract details page per position,
 * each a fragment kept by the activity's fragment manager.
 */
abstract class ContractDetails4PagerFullAdapter(activity: FragmentActivity) : FragmentStateAdapter(activity)
