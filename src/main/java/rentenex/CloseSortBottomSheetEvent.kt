package rentenex

/**
 * One-shot event of the trades sort sheet: a sort method was chosen, so the sheet closes. Not a data
 * class: each event is a new, unequal value.
 */
class CloseSortBottomSheetEvent
