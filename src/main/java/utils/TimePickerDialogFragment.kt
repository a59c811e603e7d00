/*
 * Dialog fragment that shows a system time picker and reports the chosen time back through the
 * parent fragment manager. newInstance stores the parameters in the arguments, and onCreateDialog
 * reads them to set the picker's starting time. The listener then posts a result under TAG that
 * holds a new params object with the same id.
 */
package utils

import android.app.Dialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.text.format.DateFormat
import androidx.core.os.bundleOf
import app.config.AppServices
import sab.gt.shared.activity.launcher.BaseDialogFragment
import java.time.LocalTime

class TimePickerDialogFragment : BaseDialogFragment()
{
    companion object {
        const val TAG = "TimePickerDialogFragment"
        const val TIME_PICKER_DIALOG_FRAGMENT_PARAMS = "TIME_PICKER_DIALOG_FRAGMENT_PARAMS"

        fun newInstance( timePickerDialogFragmentParams: TimePickerDialogFragmentParams ): TimePickerDialogFragment {
            return TimePickerDialogFragment().apply {
                arguments =
                    bundleOf( TIME_PICKER_DIALOG_FRAGMENT_PARAMS to timePickerDialogFragmentParams )
            }
        }
    }

    override fun logPrefix(): String = "Time Picker Dialog"

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Missing or wrongly typed arguments fail fast with a RuntimeException.
        val params = arguments?.getParcelable<TimePickerDialogFragmentParams>(
            TIME_PICKER_DIALOG_FRAGMENT_PARAMS
        ) as? TimePickerDialogFragmentParams
            ?: throw RuntimeException( "TimePickerDialogFragmentParams must be provided." )
        // LocalTime.of throws if the hour is outside 0 to 23 or the minute is outside 0 to 59.
        val time = LocalTime.of( params.hourOfDay, params.minute, 0 )

        // The clock mode follows the device's 24-hour setting.
        return TimePickerDialog(
            requireContext(),
            { _, newHour, newMinute ->
                parentFragmentManager.setFragmentResult(
                    TAG,
                    bundleOf(
                        TIME_PICKER_DIALOG_FRAGMENT_PARAMS
                                to TimePickerDialogFragmentParams(params.id, newHour, newMinute)
                    )
                )
            },
            time.hour,
            time.minute,
            DateFormat.is24HourFormat( AppServices.instance().services.applicationContext )
        )
    }
}
