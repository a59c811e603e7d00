/*
 * Shows a warning sheet before the conversion preview. Either button closes the warning and opens
 * the preview sheet, and one of them also turns the warning off for later conversions.
 */
package sab.gt.impact.converter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.config.AppServices
import sab.gt.app.R
import app.shared.ui.TwsBottomSheetDialogFragment

class ImpactCurrencyConverterAlertBottomSheetDialog : TwsBottomSheetDialogFragment() {
  
  // methods
  private fun navigateToPreview() {
    // The warning is dismissed first, and the preview is tagged with the name the activity uses to
    // find it for updatePreview and previewFailed.
    dismiss()
    ImpactConverterPreviewBottomSheetDialog.newInstance()
      .show(parentFragmentManager, "sab.gt.impact.converter.ImpactConverterPreviewBottomSheetDialog")
  }
  
  override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
    inflater.inflate(R.layout.impact_currency_converter_alert_bottom_sheet_fragment, container, false)
  
  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // disable future warnings, then continue to the preview
    view.findViewById<View>(R.id.dont_show_again).setOnClickListener {
      AppServices.instance().dontShowAgain("converter_alert")
      navigateToPreview()
    }
  
    // Continuing differs from the other button only in leaving the warning enabled.
    view.findViewById<View>(R.id.continue_button).setOnClickListener {
      navigateToPreview()
    }
  }
  
  companion object {
    fun newInstance(): TwsBottomSheetDialogFragment {
      return ImpactCurrencyConverterAlertBottomSheetDialog()
    }
  }
}
