/*
 * Binds a sort button and label inside a container view to LiveData: the label shows the current
 * sort type's title, and the button is enabled only while the filtered trade list is non-empty.
 * The button starts disabled until a non-empty list arrives; updates start only once observe is
 * called, and click handling is set separately.
 */
package app.trades2

import android.view.View
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import sab.gt.activity.trades.sortselect.SortSelectBottomSheetDialogFragment

class SortBarView(
  container: View,
  buttonId: Int,
  labelId: Int
) {
  private val button = container.requireViewById<View>(buttonId).apply {
    isEnabled = false
  }

  private val label = container.requireViewById<TextView>(labelId)

  private fun onFilteredTradesChanged(filteredTrades: List<*>?) {
    button.isEnabled = !filteredTrades.isNullOrEmpty()
  }

  private fun onSortTypeChanged(sortType: SortSelectBottomSheetDialogFragment.SortType?) {
    // A null sort type leaves the label showing its previous text.
    sortType?.let { label.setText(it.title) }
  }

  fun setOnSortClickListener(listener: View.OnClickListener) {
    button.setOnClickListener(listener)
  }

  fun observe(
    lifecycleOwner: LifecycleOwner,
    sortTypeToObserve: LiveData<SortSelectBottomSheetDialogFragment.SortType?>,
    filteredTradesToObserve: LiveData<out List<*>>
  ) {
    sortTypeToObserve.observe(lifecycleOwner, ::onSortTypeChanged)
    filteredTradesToObserve.observe(lifecycleOwner) { onFilteredTradesChanged(it) }
  }
}
