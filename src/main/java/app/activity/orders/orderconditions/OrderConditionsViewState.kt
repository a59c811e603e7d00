/*
 * Holds what the order-conditions screen shows: the contract identifier, the condition rows, flags
 * for animation, modify mode and readiness, and a set of nullable one-off events for pickers,
 * dialogs, keyboard closing and validation errors.
 */
package app.activity.orders.orderconditions

/**
 * Only the list and the event fields are var, so they can be reassigned on an existing instance;
 * list is List<*>, so its elements carry no type here.
 */
internal data class OrderConditionsViewState(

    val contractConidEx:String,

    val hasConditionCells: Boolean,

    var list: List<*>,

    val useListAnimations: Boolean,

    val isModifyMode: Boolean,

    val startedWithEmptyList: Boolean,

    val isScreenReadyToDisplay: Boolean,

    var attemptToAddConditionOverMaxLimitEvent: AttemptToAddConditionOverMaxLimitEvent?,

    var showPriceTriggerSelectorEvent: ShowPriceTriggerSelectorEvent?,

    var showDatePickerEvent: ShowDatePickerEvent?,

    var showTimePickerEvent: ShowTimePickerEvent?,
    var showContractSearchEvent: ShowContractSearchEvent?,
    var showDiscardConditionDialogEvent: ShowDiscardConditionDialogEvent?,

    var closeSoftKeyboardEvent: CloseSoftKeyboardEvent?,

    var showNotAllCellsFilledErrorEvent: ShowNotAllCellsFilledErrorEvent?,
    var showStandaloneLteTimeConditionErrorEvent: ShowStandaloneLteTimeConditionErrorEvent?,
    var showSelectedDateTimeOccurInThePastErrorEvent: ShowSelectedDateTimeOccurInThePastErrorEvent?,
)
