/*
 * Sheet state that is immutable except isLearnMoreClicked, which the view model changes in place
 * after opening the FAQ.
 */
package compliance

import sab.gt.shared.structuredproperty.StructuredPropertyResponse

internal data class ComplianceAnnotationBottomSheetDialogViewState(
    var isLearnMoreClicked: Boolean,
    val response: StructuredPropertyResponse,
    val screen: String?,
    val structuredProperty : String?
)
