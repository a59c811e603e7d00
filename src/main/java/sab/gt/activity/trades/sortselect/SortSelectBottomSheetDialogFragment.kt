package sab.gt.activity.trades.sortselect

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.shared.ui.TwsBottomSheetDialogFragment
import sab.gt.app.R

/**
 * Bottom sheet that picks the sort order of the trades list; the choice goes to the callback
 * given to [show].
 */
class SortSelectBottomSheetDialogFragment : TwsBottomSheetDialogFragment() {

    /** The sort orders; the name is what the trades screen stores. */
    enum class SortType(val title: Int) {
        MOST_RECENT(R.string.SORT_MOST_RECENT),
        AZ(R.string.SORT_A_TO_Z),
        ZA(R.string.SORT_Z_TO_A)
    }

    private var selectedType: SortType? = null
    private var callback: ((SortType?) -> Unit)? = null

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.sort_select_bottom_sheet, container, false)
        val adapter = SortSelectAdapter(ItemSelectedReference(this))
        adapter.submitList(SortType.values().map { SortSelectAdapter.SortTypeWrapper(it, it == selectedType) })
        val list = view.findViewById<RecyclerView>(R.id.sort_types_recyclerview)
        list.layoutManager = LinearLayoutManager(list.context)
        list.adapter = adapter
        return view
    }

    fun onItemSelected(sortType: SortType) {
        callback?.invoke(sortType)
        dismissAllowingStateLoss()
    }

    companion object {
        const val TAG = "SORT_SELECT_BOTTOM_SHEET_DIALOG_FRAGMENT"

        /** Shows the sheet (once) with the current order marked; the choice goes to [callback]. */
        @JvmStatic
        fun show(fragmentManager: FragmentManager, currentType: SortType?, callback: (SortType?) -> Unit) {
            if (fragmentManager.findFragmentByTag(TAG) == null) {
                val fragment = SortSelectBottomSheetDialogFragment()
                fragment.selectedType = currentType
                fragment.callback = callback
                fragment.show(fragmentManager, TAG)
            }
        }
    }
}
