/*
 * Customises the shared close-currency bottom sheet with its own layouts and with a warning block
 * whose title and description name the currencies being closed. initWarningContainer fills those
 * texts once and wires both the continue button and the do-not-show-again checkbox to
 * requestPreview. updateWarningMessage rewrites the same two views from the current
 * m_currenciesToClose. The title names the base currency when AvailableCurrenciesManager has one,
 * and otherwise it uses the generic base-currency wording.
 */
package sab.gt.impact.converter

import android.view.View
import android.widget.Button
import android.widget.TextView
import app.compat.AndroidResources
import control.Control
import app.currency.AvailableCurrenciesManager
import app.dialogs.BaseInfoDialog
import app.activity.fxconversion.BaseCloseCurrencyBottomSheetFragment
import sab.gt.app.R

class ImpactCloseCurrencyBottomSheetFragment: BaseCloseCurrencyBottomSheetFragment() {

    /**
     * Both fields are assigned in initWarningContainer, so updateWarningMessage throws if it runs
     * before that, because lateinit fields stay unset until they are assigned.
     */
    private lateinit var m_warningTitle: TextView
    private lateinit var m_warningDescription: TextView

    override fun layoutResource(): Int {
        return R.layout.impact_close_currency_bottom_sheet
    }

    override fun currencyRowLayout(): Int {
        return R.layout.impact_close_currency_row
    }

    override fun initWarningContainer() {
        super.initWarningContainer()

        // Dynamic text.
        m_warningTitle = m_warningContainer.findViewById(R.id.close_currency_warning_title)
        m_warningDescription = m_warningContainer.findViewById(R.id.close_currency_warning_description)

        val currenciesToClose = symbolsToDisplay(m_currenciesToClose)
        m_warningTitle.text = getCloseCurrencyWarningTitle(currenciesToClose)
        m_warningDescription.text =
            AndroidResources.getFormattedString(R.string.THERE_MAY_BE_A_SMALL_RESIDUAL_WARNING, currenciesToClose)

        val doNotShowAgainCheckbox = m_warningContainer.findViewById<View>(R.id.dialog_check_box)
        hideDoNotShowAgainViewIfNeeded(doNotShowAgainCheckbox)

        // Besides clearing flag 144 when the cache manager is not enabled, a tap on the checkbox
        // requests the preview just as the continue button does.
        doNotShowAgainCheckbox.setOnClickListener {
            if (!Control.getInstance().cacheManager.isEnabled()) {
                BaseInfoDialog.clearFlag(144)
            }
            requestPreview()
        }

        val continueButton = m_warningContainer.findViewById<Button>(R.id.continue_button)
        continueButton.setOnClickListener {
            requestPreview()
        }
    }

    override fun updateWarningMessage() {
        val currenciesToClose = symbolsToDisplay(m_currenciesToClose)
        m_warningTitle.text = getCloseCurrencyWarningTitle(currenciesToClose)
        m_warningDescription.text =
            AndroidResources.getFormattedString(R.string.THERE_MAY_BE_A_SMALL_RESIDUAL_WARNING, currenciesToClose)
    }

    private fun getCloseCurrencyWarningTitle(currenciesToClose: String): String {
        val currenciesManager = AvailableCurrenciesManager.INSTANCE
        return when {
            // For example, with base currency USD, both the symbols string and USD are formatted
            // into THIS_REQUEST_WILL_CONVERT_X_TO_Y. Without a base currency, only the symbols
            // string is formatted into the generic string.
            currenciesManager.hasBaseCurrency() -> {
                val baseCurrency = currenciesManager.baseCurrency
                AndroidResources.getFormattedString(R.string.THIS_REQUEST_WILL_CONVERT_X_TO_Y, currenciesToClose, baseCurrency)!!
            }
            else -> {
                AndroidResources.getFormattedString(R.string.THIS_REQUEST_WILL_CONVERT_X_TO_BASE_CURRENCY, currenciesToClose)!!
            }
        }
    }
}
