/*
 * Base for bottom sheets that inflate a layout chosen by each subclass and show the reasons text
 * passed in the fragment arguments; onCreate stores the text, and onViewCreated puts it into the
 * view.
 */
package app.activity.contractdetails

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.LayoutRes
import res.ViewIds
import app.shared.ui.TwsBottomSheetDialogFragment

abstract class BaseTradingRestrictedBottomSheetDialog : TwsBottomSheetDialogFragment() {

  private lateinit var tradingIneligibilityReasons: CharSequence

  @LayoutRes
  abstract fun layoutResource(): Int

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // A missing argument makes the !! throw here, so callers must always set this key.
    tradingIneligibilityReasons = requireArguments().getCharSequence("TRADING_INELIGIBILITY_REASONS")!!
  }

  override fun onCreateViewGuarded(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    return inflater.inflate(layoutResource(), container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    val tvReasons = view.findViewById<TextView>(ViewIds.trading_ineligibility_reasons)
    // The subclass layout must contain this TextView id, or findViewById returns null and this
    // line throws.
    tvReasons.text = tradingIneligibilityReasons
  }
}
