/*
 * Shows a platform date picker seeded from the DatePickerParams stored in the arguments by
 * newInstance. The picked date goes back to the parent fragment manager as a fragment result under
 * TAG. The params object is rebuilt and keeps the same id.
 */
package utils

import android.app.DatePickerDialog
import android.app.Dialog
import android.os.Bundle
import androidx.core.os.bundleOf
import java.time.LocalDate
import sab.gt.shared.activity.launcher.BaseDialogFragment

class DatePickerDialogFragment : BaseDialogFragment() {
    override fun logPrefix(): String {
        return "Date Picker Dialog"
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val params = arguments?.getParcelable<DatePickerParams>(DATE_PICKER_DIALOG_FRAGMENT_PARAMS)

        params ?: throw RuntimeException("DatePickerDialogFragmentParams must be provided.")

        // LocalDate.of throws on an impossible date such as 30 February, so invalid params fail
        // here, before any dialog exists.
        val ld = LocalDate.of(params.year, params.monthValue, params.dayOfMonth)

        // DatePickerDialog counts months from 0 while the params count from 1. A June date is
        // passed in as 5, and a picked 5 is reported back as 6.
        val dialog = DatePickerDialog(
            requireContext(),
            { _, newYear: Int, newMonth: Int, newDay: Int ->
                parentFragmentManager.setFragmentResult(
                    TAG, bundleOf(
                        DATE_PICKER_DIALOG_FRAGMENT_PARAMS to
                                DatePickerParams(params.id, newYear, newMonth + 1, newDay)
                    )
                )
            },
            ld.year, ld.monthValue - 1, ld.dayOfMonth
        )

        // The minimum date is applied only when one is given. Otherwise the picker keeps its
        // default lower bound.
        params.minDateMillisInDefaultTimeZone?.let { millis ->
            dialog.datePicker.minDate = millis
        }

        return dialog
    }

    companion object {
        fun newInstance(datePickerDialogFragmentParams: DatePickerParams): DatePickerDialogFragment {
            val fragment = DatePickerDialogFragment()
            fragment.arguments = bundleOf(DATE_PICKER_DIALOG_FRAGMENT_PARAMS to datePickerDialogFragmentParams)

            return fragment
        }

        const val DATE_PICKER_DIALOG_FRAGMENT_PARAMS = "DATE_PICKER_DIALOG_FRAGMENT_PARAMS"
        const val TAG = "DatePickerDialogFragment"
    }
}
