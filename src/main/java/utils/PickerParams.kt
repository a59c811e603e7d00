package utils

/** The date picker's arguments and result (see DatePickerDialogFragment). */
typealias DatePickerParams = DatePickerDialogFragmentParams

/** The time picker's arguments and result (see TimePickerDialogFragment). */
typealias TimePickerParams = TimePickerDialogFragmentParams
