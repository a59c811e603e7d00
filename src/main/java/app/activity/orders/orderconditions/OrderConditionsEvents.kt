package app.activity.orders.orderconditions

import java.time.LocalDate
import java.time.LocalTime

// One-shot events of the order conditions screen (OrderConditionsViewState holds each until the
// fragment has acted on it and the subscription clears it). The fields are what the fragment needs.

/** A condition was to be added beyond the maximum number of conditions. */
class AttemptToAddConditionOverMaxLimitEvent

/** Pick the trigger price method of a price condition cell. */
class ShowPriceTriggerSelectorEvent(
    val cellRefId: String,
    /** The method selected now, if any. */
    val displayName: String?,
    val availableTriggerMethodIds: List<String>
)

/** Pick the date of a time condition cell (shown in the order's time zone). */
class ShowDatePickerEvent(val cellRefId: String, val date: LocalDate?, val timezone: String)

/** Pick the time of a time condition cell (shown in the order's time zone). */
class ShowTimePickerEvent(val cellRefId: String, val time: LocalTime?, val timezone: String)

/** Search the contract of a new condition; conditions: sec type codes the search offers. */
class ShowContractSearchEvent(val itemId: String, val conditionTypeKey: String, val conditions: List<String>?)

/** Confirm discarding the condition of this cell. */
class ShowDiscardConditionDialogEvent(val item: ConditionCellItem)

class CloseSoftKeyboardEvent

class ShowNotAllCellsFilledErrorEvent

class ShowStandaloneLteTimeConditionErrorEvent

class ShowSelectedDateTimeOccurInThePastErrorEvent
