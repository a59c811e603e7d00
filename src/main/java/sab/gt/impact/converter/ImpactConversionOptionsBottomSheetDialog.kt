/*
 * Shows a sheet of actions for one currency balance: close several currencies, close this balance,
 * or convert it. onCreate reads the code and preloads its flag. onViewCreated binds the views with
 * both balance buttons disabled. Each onResume asks CashPositionsManager for positions, then shows
 * the amount and enables the allowed buttons on the UI thread. The matching balance is kept in
 * m_currency for the click handlers.
 */
package sab.gt.impact.converter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import app.activity.base.BaseActivity
import app.activity.fxconversion.BaseCloseCurrencyBottomSheetFragment
import app.compat.AndroidResources
import app.currency.CashBalance
import app.currency.CashPositionsManager
import app.shared.ui.TwsBottomSheetDialogFragment
import app.shared.util.BaseUIUtil
import flags.FlagImageLoader
import ixrivik.IxriVik
import sab.gt.app.R
import utils.MessageUtils
import utils.NumberUtils

class ImpactConversionOptionsBottomSheetDialog : TwsBottomSheetDialogFragment() {

    /**
     * Read from the "SYMBOL" argument in onCreate and used as the key into each positions result
     * and in the button labels; while it is null no flag is requested.
     */
    private var m_currencyCode: String? = null
    private lateinit var m_currencyFlag: ImageView
    private lateinit var m_availableAmount: TextView
    private lateinit var m_currencyCodeLabel: TextView
    /**
     * Balance from the latest positions result for m_currencyCode; null before the first result
     * and whenever a result lacks that code.
     */
    private var m_currency: CashBalance? = null
    private lateinit var m_closeMultipleCurrencies: View
    private lateinit var m_closeBalance: Button
    private lateinit var m_convertTo: Button
    companion object {
        @JvmStatic
        fun newInstance(currencyCode: String): ImpactConversionOptionsBottomSheetDialog {
            val dialog = ImpactConversionOptionsBottomSheetDialog()
            val arguments = Bundle().apply {
                putString("SYMBOL", currencyCode)
            }
            dialog.arguments = arguments
            return dialog
        }
    }

    /**
     * Calls setFlag whenever the shared loader reports a finished download, so a flag that was not
     * ready at the first setFlag call is shown later.
     */
    private val imageDownloadCallback = IxriVik.LoaderListener { _, _ ->
        setFlag()
    }

    private fun setFlag() {
        if (m_currencyCode != null) {
            FlagImageLoader.getInstance().getImage(FlagImageLoader.toImageFileName(m_currencyCode!!), m_currencyFlag.hashCode()) {
                m_currencyFlag.setImageBitmap(it)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            m_currencyCode = it.getString("SYMBOL")
        }
        m_currencyCode?.let {
            FlagImageLoader.getInstance().preload(FlagImageLoader.toImageFileName(it))
        }
    }

    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View =
        inflater.inflate(
            R.layout.impact_conversion_options_bottom_sheet_dialog,
            container,
            false
        )

    /**
     * Undoes the addListener call in onViewCreated, so later downloads no longer call setFlag on a
     * destroyed view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        FlagImageLoader.getInstance().removeListener(imageDownloadCallback)
    }

    override fun onPause() {
        super.onPause()
        CashPositionsManager.INSTANCE.refresh()
    }

    override fun onResume() {
        super.onResume()
        // Requested on every resume, so the amount and button states follow the balances each time
        // the sheet becomes visible; a failure is only logged and leaves the buttons as they are.
        CashPositionsManager.INSTANCE.requestPositions(object : CashPositionsManager.CashPositionsListener() {
            override fun onResult(result: Any?) {
                handleResult(result as Map<String, CashBalance>)
            }

            override fun onFailure(msg: String) {
                MessageUtils.logError("currency data failed to retrieve")
            }

            private fun handleResult(result: Map<String, CashBalance>) {
                val activity = activity
                if (activity != null) {
                    // Views are changed only on the UI thread; if the fragment is no longer
                    // attached to an activity, the result is dropped.
                    activity.runOnUiThread {
                        val currency = result[m_currencyCode]
                        m_currency = currency
                        // A result without this currency disables both actions, even if an earlier
                        // result enabled them.
                        if (currency == null) {
                            m_closeBalance.isEnabled = false
                            m_convertTo.isEnabled = false
                        }
                        currency?.let {
                            m_availableAmount.text = NumberUtils.DEFAULT_FORMAT.format(it.amount)
                            // Closing needs a nonzero balance with neither flag set; converting
                            // (below) only ignores isFlagged(). Once enabled, a button stays
                            // enabled for a later result that still holds this currency.
                            if (!it.isFlagged() && it.isNonZero && !it.hasPositionFlag()) {
                                m_closeBalance.isEnabled = true
                            }
                            if (!it.hasPositionFlag() && it.isNonZero) {
                                m_convertTo.text = AndroidResources.getFormattedString(
                                    if (it.isPositive) R.string.CONVERT_X_BALANCE_TO else R.string.CONVERT_TO_X_BALANCE,
                                    m_currencyCode
                                )
                                m_convertTo.isEnabled = true
                            }
                        }

                    }
                }
            }
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        m_currencyFlag = view.findViewById(R.id.currency_flag)
        m_availableAmount = view.findViewById(R.id.currency_available_amount)
        m_currencyCodeLabel = view.findViewById(R.id.currency_code)
        m_closeMultipleCurrencies = view.findViewById(R.id.close_multiple_currencies)
        m_closeBalance = view.findViewById(R.id.close_current_balance)
        m_convertTo = view.findViewById(R.id.convert_balance)
        m_availableAmount.text = ""
        m_currencyCodeLabel.text = BaseUIUtil.getTotalValueLabel(m_currencyCode)
        m_closeMultipleCurrencies.setOnClickListener {
            ImpactCloseCurrenciesActivity.start(activity as BaseActivity<*>?, "clspcsh")
            dismiss()
        }
        m_closeBalance.text = AndroidResources.getFormattedString(
            R.string.CLOSE_X_BALANCE,
            m_currencyCode
        )
        m_closeBalance.setOnClickListener {
            BaseCloseCurrencyBottomSheetFragment.openCloseCurrencyBottomSheet(activity, m_currency?.symbol, "cls1pch")
            dismiss()
        }
        // Both balance actions start disabled; only handleResult enables them, after a result that
        // holds this currency.
        m_closeBalance.isEnabled = false
        m_convertTo.setOnClickListener {
            activity?.let {
                ImpactCurrencyConverterActivity.startActivity(
                    it,
                    m_currencyCode,
                    m_currency!!.isPositive
                )
                dismiss()
            }
        }
        m_convertTo.isEnabled = false
        // The listener is added before setFlag, so a download that finishes after this first
        // request still reaches the view.
        FlagImageLoader.getInstance().addListener(imageDownloadCallback)
        setFlag()
    }
}
