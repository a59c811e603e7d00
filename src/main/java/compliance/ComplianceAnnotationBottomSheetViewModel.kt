/*
 * Builds the sheet state once from saved-state arguments and turns the sheet's two button actions
 * into session statistics events. onContinueClicked logs an event, opens the FAQ when the response
 * has a tag, then sets the flag that stops onLearnMoreClicked from logging. Call order therefore
 * decides whether that later event is recorded.
 */
package compliance

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import control.Control
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import sab.gt.shared.structuredproperty.StructuredPropertyResponse
import app.shared.util.LinksUtils

internal class ComplianceAnnotationBottomSheetViewModel(
    savedStateHandle: SavedStateHandle
) : ViewModel() {

    /**
     * A missing response falls back to an empty StructuredPropertyResponse, while screen and
     * property stay null when absent.
     */
    private val _state = MutableStateFlow(
        ComplianceAnnotationBottomSheetDialogViewState(
            false,
            savedStateHandle.get<StructuredPropertyResponse>("STRUCTURED_PROPERTY_RESPONSE_KEY") ?: StructuredPropertyResponse(),
            savedStateHandle.get<String>("SCREEN_KEY"),
            savedStateHandle.get<String>("STRUCTURED_PROPERTY_KEY")
        )
    )
    val state: StateFlow<ComplianceAnnotationBottomSheetDialogViewState> = _state

    fun onLearnMoreClicked() {
        // Only reported while the FAQ has not been opened from this sheet
        if (!_state.value.isLearnMoreClicked) {
            Control.instance.ensureSessionStats().logComplianceAnnotationDismiss(_state.value.screen, _state.value.structuredProperty)
        }
    }

    fun onContinueClicked() {
        Control.instance.ensureSessionStats().logComplianceAnnotationLearnMore(_state.value.screen, _state.value.structuredProperty)
        _state.value.response.faqTag?.let {
            Control.instance.ensureSessionStats().logFaqTagOpened(it)
            LinksUtils.openFaq(it, _state.value.response.title)
        }

        // The flag is changed in place, so state emits no new value. It only gates later
        // onLearnMoreClicked logging.
        _state.value.isLearnMoreClicked = true
    }
}
