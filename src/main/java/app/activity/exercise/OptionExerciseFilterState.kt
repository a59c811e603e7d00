/*
 * Holds the selected option filter plus two nullable one-shot event fields that observers act on
 * and that the view model clears by mutating them in place.
 */
package app.activity.exercise

data class OptionExerciseFilterState(
    val selectedOptionFilter: OptionFilter,
    var applyOptionFilterEvent: OptionExerciseConstants?,
    var closeFilterBottomSheetEvent: OptionExerciseListStatics?,
) {
    override fun toString(): String =
        "OptionExerciseFilterViewState(selectedOptionFilter=$selectedOptionFilter, " +
            "applyOptionFilterEvent=$applyOptionFilterEvent, " +
            "closeFilterBottomSheetEvent=$closeFilterBottomSheetEvent)"
}
