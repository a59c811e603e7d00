/*
 * Supplies the close-currencies content for ImpactCloseCurrenciesActivity. It wires the activity's
 * converter button as the continue button and, when asked, opens the bottom sheet for the selected
 * cash balances. The selection comes from the inherited subscription, and the order origin comes
 * from the arguments the activity copied from its intent.
 */
package sab.gt.impact.converter

import account.Account
import app.currency.CashBalance
import android.os.Bundle
import android.view.View
import android.widget.Button
import sab.gt.activity.converter.BaseCloseCurrenciesFragment
import app.activity.fxconversion.BaseCloseCurrencyBottomSheetFragment
import sab.gt.app.R
import utils.MessageUtils

class ImpactCloseCurrenciesFragment : BaseCloseCurrenciesFragment<ImpactCloseCurrenciesActivity>() {

    override fun contentResId(): Int {
        return R.layout.impact_close_currencies
    }

    override fun initSpecialUi(view: View, savedInstanceState: Bundle?) {
        // The button lives in the activity's layout, not in this fragment's view, so it is looked
        // up through activity().
        continueButton(activity().findViewById<Button>(R.id.converter_btn))
    }

    override fun callbackAccountChanged(account: Account?) {
    }

    override fun openCloseCurrencyBottomSheet() {
        // Builds a comma-separated symbol list that ends with a trailing comma; for example, USD
        // and EUR give "USD,EUR,".
        val currenciesToClose: StringBuilder = StringBuilder()
        val selectedCurrencies = subscription?.getSelectedCurrencies()

        // An empty selection only logs an error, and no sheet is opened.
        if (MessageUtils.isEmptyCollection(selectedCurrencies)) {
            MessageUtils.logError("Trying to open Close Currency bottom sheet w/o selection...")
            return
        }

        (selectedCurrencies as List<CashBalance>).forEach { balance ->
            currenciesToClose.append("${balance.getSymbol()},")
        }

        BaseCloseCurrencyBottomSheetFragment.openCloseCurrencyBottomSheet(
            activity(),
            childFragmentManager,
            currenciesToClose.toString(),
            arguments?.getString("sab.gt.act.contractdetails.orderOrigin"),
            null,
            null
        )
    }
}
