/*
 * Keeps the option-exercise filter selection in LiveData and writes each change to
 * UserPersistentStorage. On construction it first converts any legacy stored index into a filter
 * id. It then reads the stored id to build the initial state, using the default filter when
 * storage or the id lookup yields null. Selection calls emit a copied state carrying new event
 * objects. The UI observes that state, acts on non-null events and then calls the clear methods,
 * which null the fields without emitting.
 */
package app.activity.exercise

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import control.Control
import app.shared.persistent.UserPersistentStorage

class OptionExerciseFilterViewModel : ViewModel() {

    private val filterState: MutableLiveData<OptionExerciseFilterState>

    init {
        // Must run before the stored id is read below, so that a converted legacy index is picked
        // up by that read.
        migrateLegacyFilterIndex()

        val selectedOptionFilter = UserPersistentStorage.getInstance()?.let { storage ->
            OptionFilter.fromId(storage.optionExerciseSelectedFilterId)
        } ?: OptionFilter.defaultFilter()

        filterState = MutableLiveData(
            OptionExerciseFilterState(
                selectedOptionFilter = selectedOptionFilter,
                applyOptionFilterEvent = null,
                closeFilterBottomSheetEvent = null,
            ),
        )
    }

    fun observeState(lifecycleOwner: LifecycleOwner, observer: Observer<OptionExerciseFilterState>) {
        filterState.observe(lifecycleOwner, observer)
    }

    fun clearApplyFilterEvent() {
        // This changes the current object without setting a value, so observers are not notified;
        // it only keeps the event from being handled again on a later emission.
        filterState.value?.let {
            it.applyOptionFilterEvent = null
        }
    }

    fun clearCloseFilterEvent() {
        filterState.value?.let {
            it.closeFilterBottomSheetEvent = null
        }
    }

    fun selectFilter(filter: OptionFilter) {
        val shouldCloseFilter = (filter == OptionFilter.EXP_IN_DAYS).not()
        // For the expiring-in-days filter the current close event is carried over
        val closeFilterEvent: OptionExerciseListStatics? =
            if (shouldCloseFilter) OptionExerciseListStatics() else filterState.value?.closeFilterBottomSheetEvent

        // When storage is unavailable nothing is persisted and no state is emitted, so the
        // selection has no effect.
        UserPersistentStorage.getInstance()?.let { storage ->
            storage.setOptionExerciseSelectedFilterId(filter.id)
            filterState.value = filterState.value?.copy(
                selectedOptionFilter = filter,
                applyOptionFilterEvent = OptionExerciseConstants(),
                closeFilterBottomSheetEvent = closeFilterEvent,
            )
        }
    }

    fun selectExpiringInDays(value: Int) {
        UserPersistentStorage.getInstance()?.let { storage ->
            storage.optionExerciseExpiringInDays = value
            // Keeps the selected filter and always requests closing the sheet once a day count is
            // stored.
            filterState.value = filterState.value?.copy(
                applyOptionFilterEvent = OptionExerciseConstants(),
                closeFilterBottomSheetEvent = OptionExerciseListStatics(),
            )
        }
    }

    fun currentState(): OptionExerciseFilterState? {
        return filterState.value
    }

    // Converts a stored legacy filter index into the matching filter id
    fun migrateLegacyFilterIndex() {
        UserPersistentStorage.getInstance()?.let { storage ->
            val legacyFilterIndex = storage.takeOptionExerciseSelectedFilterIndex()
            // Index 3 and any other value leave the stored id untouched, and index 4 maps to
            // STRATEGY only while the cache is ready.
            when (legacyFilterIndex) {
                0 -> storage.setOptionExerciseSelectedFilterId(OptionFilter.LONG_AND_SHORT.id)
                1 -> storage.setOptionExerciseSelectedFilterId(OptionFilter.UPCOMING_EXP_AND_DIV.id)
                2 -> storage.setOptionExerciseSelectedFilterId(OptionFilter.EXP_IN_DAYS.id)
                4 -> {
                    if (Control.getInstance().cacheManager.isCacheReady) {
                        storage.setOptionExerciseSelectedFilterId(OptionFilter.STRATEGY.id)
                    }
                }
            }
        }
    }
}
