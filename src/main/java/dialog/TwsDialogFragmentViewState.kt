/*
 * Carries everything the dialog renders plus a pending dismiss event. The view model replaces the
 * whole object with copy on each change, but dismissTwsDialogEvent and alternativeSuppressText are
 * var and can be changed in place, which sends no new value to collectors.
 */
package dialog

data class TwsDialogFragmentViewState  (
 val isNeverShowAgainChecked: Boolean,
 val isSuppressible: Boolean,
 val title: String,
 val desc: String?,
 val okText: String,
 val cancelText: String,
 val alternativeOkColorAttr: Int?,
 var dismissTwsDialogEvent: IntHolder?,
 var alternativeSuppressText: String?,
)  {
    override fun toString(): String {
        return "TwsDialogFragmentViewState(" +
                "isNeverShowAgainChecked=$isNeverShowAgainChecked, " +
                "isSuppressible=$isSuppressible, " +
                "title=$title, " +
                "desc=$desc, " +
                "okText=$okText, " +
                "cancelText=$cancelText, " +
                "alternativeOkColorAttr=$alternativeOkColorAttr, " +
                "dismissTwsDialogEvent=$dismissTwsDialogEvent, " +
                "alternativeSuppressText=$alternativeSuppressText" +
                ")"
    }
}
