/*
 * Tab fragment variant with its own layout that adds a forecast-trader disclosure text. The text
 * gets a help link once the view exists, and each record update shows it only when the record is a
 * forecast.
 */
package sab.gt.activity.contractdetails4

import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.core.view.isVisible

import control.MarketDataChanges
import control.Record

import org.json.JSONException

import sab.gt.app.R
import app.shared.util.ContractUiUtils

open class ContractDetails4GfisTabFragment : ContractDetails4TabFragment() {
    private var forecastTraderDisclosure: TextView? = null
    override fun loggerName() = "ContractDetails4GfisTabFragment"
    override fun getLayout()  = R.layout.contract_details_4_tab_gfis

    @Throws(JSONException::class)
    override fun onViewCreatedGuarded(view: View, bundle: Bundle?) {
        super.onViewCreatedGuarded(view, bundle)
        // requireViewById throws when the id is missing, so the field is never null after this;
        // before it, record updates skip the visibility change.
        forecastTraderDisclosure = view.requireViewById(R.id.forecast_trader_disclosure)
        forecastTraderDisclosure?.let { ContractUiUtils.setupHelpLink(it) }
    }

    override fun allSectionsContainerId() = R.id.sections_wrapper

    override fun updateFromRecordUi(record: Record, changes: MarketDataChanges?) {
        super.updateFromRecordUi(record, changes)
        forecastTraderDisclosure?.let {
            it.isVisible = record.isForecast
        }
    }
}
