/*
 * Confirmation sheet listing the currencies whose positions will be closed, with a warning line
 * and a line about FX positions, both built from the same symbol string. initWarningContainer
 * binds the views, fills both texts and wires the continue button, while updateWarningMessage
 * later refreshes only the first text. Because m_closeCurrencyWarning is lateinit,
 * updateWarningMessage must not run before initWarningContainer has assigned it.
 */
package app.activity.fxconversion

import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView

import androidx.annotation.LayoutRes

import app.compat.AndroidResources
import app.currency.AvailableCurrenciesManager
import app.dialogs.BaseInfoDialog
import control.Control

import sab.gt.app.R

/**
 * Bottom sheet dialog to confirm the item about positions to be closed.
 */
internal class CloseCurrencyBottomSheetFragment : BaseCloseCurrencyBottomSheetFragment() {
    /**
     * Set in initWarningContainer; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var m_closeCurrencyWarning: TextView

    @LayoutRes
    override fun layoutResource(): Int = R.layout.close_currency_bottom_sheet

    override fun updateWarningMessage() {
        // Rebuilds only the first warning; the FX-positions text keeps what initWarningContainer
        // set.
        val symbols = symbolsToDisplay(m_currenciesToClose)
        m_closeCurrencyWarning.text = getCloseCurrencyWarningText(symbols)
    }

    override fun initWarningContainer() {
        super.initWarningContainer()
        m_closeCurrencyWarning = m_warningContainer.findViewById(R.id.close_currency_warning)
        val fxPositionWarning = m_warningContainer.findViewById<TextView>(R.id.fx_positions_warning)
        val symbols = symbolsToDisplay(m_currenciesToClose)
        m_closeCurrencyWarning.text = getCloseCurrencyWarningText(symbols)
        fxPositionWarning.text = AndroidResources.getFormattedString(
            R.string.CLOSE_CURRENCY_FX_POSITIONS_WARNING,
            symbols
        )
        // The same checkbox is read inside the click listener, so its state at click time decides
        // the flag.
        val checkBox = m_warningContainer.findViewById<CheckBox>(R.id.dialog_check_box)
        hideDoNotShowAgainViewIfNeeded(checkBox)
        m_warningContainer.findViewById<Button>(R.id.continue_button).setOnClickListener {
            // Flag 144 is cleared only when the box is ticked and the cache manager is not
            // read-only.
            if (checkBox.isChecked && !Control.instance().cacheManager.isReadOnly()) {
                BaseInfoDialog.clearFlag(144)
            }
            // The preview is requested whether or not the flag was cleared.
            requestPreview()
        }
    }

    /**
     * Join the currency symbols together forming a message representation stating that
     * positions in specified symbols will be closed if possible.
     */
    private fun getCloseCurrencyWarningText(symbols: String): String {
        val manager = AvailableCurrenciesManager.INSTANCE
        // Picks one of two format strings by whether the manager reports a base currency; only the
        // first receives the base currency as a second argument.
        return if (manager.hasBaseCurrency()) {
            AndroidResources.getFormattedString(R.string.CLOSE_CURRENCY_WARNING, symbols, manager.getBaseCurrency())!!
        } else {
            AndroidResources.getFormattedString(
                R.string.CLOSE_CURRENCY_WARNING_WITH_BASE_CURRENCY,
                symbols
            )!!
        }
    }

    @LayoutRes
    override fun currencyRowLayout(): Int {
        return R.layout.close_currency_row
    }

}
