/*
 * Decides, from session checks and an optional position, whether to open the converter screen
 * directly or to show a bottom sheet offering convert and close-balance options. The static entry
 * point runs the checks in order, and a failed check yields a message shown as a snackbar on a
 * BaseActivity or as a toast otherwise. When the sheet is chosen, base currency pairs are
 * requested first, and the sheet is shown only once that request returns a result. The sheet reads
 * the symbol and close origin from its arguments and builds two option rows whose clicks launch
 * the next screen and dismiss the sheet.
 */
package app.activity.fxconversion

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.FragmentManager
import app.compat.AndroidResources
import text.CoreUtils
import app.currency.AvailableCurrenciesManager
import portfolio.Position
import app.activity.base.BaseActivity
import sab.gt.activity.converter.CloseCurrenciesActivity
import sab.gt.activity.converter.ConverterActivity
import sab.gt.app.R
import app.shared.ui.TwsBottomSheetDialogFragment
import app.shared.util.ThemeUtils
import utils.FinancialAccessChecks
import utils.MessageUtils
import utils.TextSpanUtils

class ConvertOrCloseCurrencyBottomSheetFragment : TwsBottomSheetDialogFragment() {
    companion object {
        const val TAG = "ConvertOrCloseCurrencyBottomSheetFragment"
        /**
         * Argument key for the close origin string, which onCreateViewGuarded reads back.
         */
        private const val CLOSE_ORIGIN = "CLOSE_ORIGIN"

        @JvmStatic
        @JvmOverloads
        fun convertCurrencyOrShowDialog(fragmentManager: FragmentManager, activity: Activity, closeOrigin: String, position: Position? = null) {
            // Failure reason to show as snackbar/toast
            var failureReason: String? = null
            // The flagged check runs before the checked check, so an unflagged session gets the
            // unavailable-feature message whatever its checked state.
            if (!FinancialAccessChecks.isSessionFlagged()) {
                failureReason = AndroidResources.getString(R.string.FEATURE_IS_UNAVAILABLE_FOR_ACCOUNT, AndroidResources.getString(R.string.CONVERT))
            } else {
                if (FinancialAccessChecks.isSessionChecked()) {
                    // The sheet is used when no position is given, or when the position has a
                    // currency, is not convert-only, is closable and is not close-blocked; any
                    // single failing condition goes straight to the converter. For example, a
                    // position with an empty currency opens the converter for its symbol without
                    // the sheet.
                    if (position == null || !(CoreUtils.isEmpty(position.currency) || position.isConvertOnly() || !position.isClosable() || position.isCloseBlocked())) {
                        // The sheet waits on the base currency pairs request, and the listener
                        // captures fragmentManager, activity, position and closeOrigin for use
                        // when the request returns.
                        AvailableCurrenciesManager.INSTANCE.requestBaseCurrencyPairs(object : AvailableCurrenciesManager.AvailableCurrenciesListener() {

                            private fun showSheet(responseData: List<*>?) {
                                ConvertOrCloseCurrencyBottomSheetFragment.newInstance(position, closeOrigin)
                                    .show(fragmentManager, TAG)
                            }

                            override fun onResult(responseData: Any?) {
                                // The sheet is built from the captured position and closeOrigin.
                                showSheet(responseData as List<*>?)
                            }

                            // Uses the same snackbar-or-toast choice as the failureReason path,
                            // then logs the reason.
                            override fun onFailure(reason: String) {
                                val message = AndroidResources.getString(R.string.FX_CONV_GET_BASE_CURRENCY_FAILED)
                                if (activity is BaseActivity<*>) {
                                    activity.showSnackBar(message, null, null)
                                } else {
                                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
                                }
                                MessageUtils.logError("ConvertOrCloseCurrencyBottomSheetFragment.convertCurrencyOrShowDialog: failed to get base currency. Reason: $reason")
                            }
                        })
                    } else {
                        // Position is non-null here, because a null position always takes the
                        // first branch.
                        startConverter(activity, position.symbol)
                    }
                } else {
                    failureReason = AndroidResources.getString(R.string.FX_CONV_PLEASE_SELECT_ACCOUNT_WARNING)
                }
            }
            // Still null when the currency request was started or the converter was launched, so
            // no message is shown.
            if (failureReason != null) {
                if (activity is BaseActivity<*>) {
                    activity.showSnackBar(failureReason, null, null)
                } else {
                    Toast.makeText(activity, failureReason, Toast.LENGTH_LONG).show()
                }
            }
        }

        @JvmStatic
        fun newInstance(position: Position?, closeOrigin: String): ConvertOrCloseCurrencyBottomSheetFragment {
            return ConvertOrCloseCurrencyBottomSheetFragment().apply {
                arguments = Bundle().apply {
                    putString("sab.gt.activity.symbol", position?.symbol)
                    putString(CLOSE_ORIGIN, closeOrigin)
                }
            }
        }

        private fun startConverter(activity: Activity, sym: String?) {
            // Requires a BaseActivity; any other Activity type makes the cast throw
            // ClassCastException.
            ConverterActivity.startActivity(activity as BaseActivity<*>, sym)
        }

        private fun startCloseCurrency(activity: Activity, sym: String?, currency: String) {
            // With a symbol, a close-currency bottom sheet opens for it; without one, the
            // close-currencies screen opens instead.
            if (sym != null) {
                BaseCloseCurrencyBottomSheetFragment.openCloseCurrencyBottomSheet(activity, sym, currency)
            } else {
                CloseCurrenciesActivity.startActivity(activity as BaseActivity<*>, currency)
            }
        }
    }

    override fun getTheme(): Int {
        // Picks the dark or light dialog style from the context's dark-mode setting.
        return if (ThemeUtils.isDarkMode(requireContext())) R.style.TwsConvertDepositDialogDark else R.style.TwsConvertDepositDialog
    }

    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.convert_or_close_currency_bottom_sheet, container, false)
        // Null when the sheet was opened without a position, which routes the close option to the
        // close-currencies screen.
        val sym = arguments?.getString("sab.gt.activity.symbol")
        val closeOrigin = arguments?.getString(CLOSE_ORIGIN)

        val containerView = root.findViewById<ViewGroup>(R.id.container)
        // Option rows are added only while the fragment has a context; otherwise the root is
        // returned with an empty container.
        context?.also { context ->
            TextSpanUtils.helper.createOptionView(
                context = context,
                iconRes = R.drawable.ic_convert_currency_alt,
                title = AndroidResources.getString(R.string.CONVERT_CURRENCIES),
                subtitle = AndroidResources.getString(R.string.CONVERT_CURRENCIES_DESCRIPTION),
                isEnabled = true,
                onClick = {
                    startConverter(requireActivity(), sym)
                    dismissAllowingStateLoss()
                }
            ).apply {
                containerView.addView(this)
            }
            // The subtitle embeds the base currency as AvailableCurrenciesManager reports it when
            // the view is built.
            TextSpanUtils.helper.createOptionView(
                context = context,
                iconRes = R.drawable.ic_close_currency,
                title = AndroidResources.getString(R.string.CLOSE_BALANCES),
                subtitle = AndroidResources.getString(R.string.CLOSE_BALANCES_DESCRIPTION, AvailableCurrenciesManager.INSTANCE.getBaseCurrency()),
                isEnabled = true,
                onClick = {
                    startCloseCurrency(requireActivity(), sym, closeOrigin!!)
                    dismissAllowingStateLoss()
                }
            ).apply {
                containerView.addView(this)
            }
        }

        return root
    }
}
