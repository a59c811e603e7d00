/*
 * Seeds a StateFlow of dialog view state from the TwsDialogFragmentParams held in the
 * SavedStateHandle, and turns user actions into state updates. Checkbox changes, OK and dismiss
 * each assign a copied state. A dismiss event stays in the state until clearEvent is called after
 * it has been handled.
 */
package dialog

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import app.config.AppServices
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class TwsDialogFragmentViewModel(savedStateHandle: SavedStateHandle) : ViewModel() {

    val dialogId : String
    private val state: MutableStateFlow<TwsDialogFragmentViewState>

    init {
        // Construction throws a RuntimeException when nothing is stored under this key, so the
        // params must be saved there before the ViewModel is created.
        val params = savedStateHandle.get<TwsDialogFragmentParams>("TWS_DIALOG_FRAGMENT_PARAMS")
                ?: throw RuntimeException("TwsDialogFragmentParams must be provided!")
        dialogId =  params.id
        state = MutableStateFlow(TwsDialogFragmentViewState(
                isNeverShowAgainChecked = false,
                isSuppressible = params.isSuppressible,
                title = params.dialogTitle,
                desc = params.desc,
                okText = params.okText,
                cancelText = params.cancelText,
                alternativeOkColorAttr = params.alternativeOkColorAttr,
                dismissTwsDialogEvent = null,
                alternativeSuppressText = params.alternativeSuppressText
        ))
    }

    // Consumes the event in place without emitting a new state
    fun clearEvent() {
        state.value.dismissTwsDialogEvent = null
    }

    fun getState(): StateFlow<TwsDialogFragmentViewState> = state

    fun setNeverShowAgain(checked: Boolean) {
        // Calls are ignored for non-suppressible dialogs, so the checked flag can only become true
        // when suppression is allowed.
        if (state.value.isSuppressible) {
            state.value = state.value.copy(isNeverShowAgainChecked = checked)
        }
    }

    fun requestDismiss() {
        state.value = state.value.copy(dismissTwsDialogEvent = IntHolder(DialogResult.DISMISSED))
    }

    fun onOkClicked() {
        // The dialog is suppressed only when both flags are set, and this happens before the OK
        // event is emitted.
        if (state.value.isSuppressible && state.value.isNeverShowAgainChecked) {
            AppServices.instance().suppressDialog(dialogId)
        }
        state.value = state.value.copy(dismissTwsDialogEvent = IntHolder(DialogResult.OK))
    }

    object DialogResult {
        const val DISMISSED = 0
        const val OK = 1
    }
}
