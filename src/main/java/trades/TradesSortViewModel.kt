/*
 * Holds the sort state for the trades sort sheet as LiveData, seeded from the saved method.
 * selectSortMethod saves the id and emits a copy that carries a close event. The sheet's observer
 * consumes that event and clears it through clearSelection. resetSortMethod re-reads storage.
 */
package trades

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import rentenex.CloseSortBottomSheetEvent
import rentenex.TradesSortViewState

class TradesSortViewModel : ViewModel() {
    private val sortMethodLiveData: MutableLiveData<TradesSortViewState> = MutableLiveData(
        TradesSortViewState(
            selectedSortMethod = TradeSortMethod.loadSaved(),
            closeSortBottomSheetEvent = null
        )
    )

    fun observeSortMethod(lifecycleOwner: LifecycleOwner, observer: Observer<TradesSortViewState>) {
        sortMethodLiveData.observe(lifecycleOwner, observer)
    }

    fun clearSelection() {
        val state = sortMethodLiveData.value

        // Changes the current state in place without emitting, so observers are not called again
        // for this change.
        state?.closeSortBottomSheetEvent = null
    }

    fun getSelection(): TradesSortViewState? {
        return sortMethodLiveData.value
    }

    fun selectSortMethod(sortMethod: TradeSortMethod) {
        TradeSortMethod.saveSelection(sortMethod.id)
        sortMethodLiveData.value = sortMethodLiveData.value?.copy(closeSortBottomSheetEvent = CloseSortBottomSheetEvent(), selectedSortMethod = sortMethod)
    }

    fun resetSortMethod() {
        // Reloads from storage and keeps any pending closeSortBottomSheetEvent from the current state.
        sortMethodLiveData.value = sortMethodLiveData.value?.copy(selectedSortMethod = TradeSortMethod.loadSaved())
    }
}
