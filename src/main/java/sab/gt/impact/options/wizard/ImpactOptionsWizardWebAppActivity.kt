/*
 * Concrete options wizard screen that fills in TortaRexWebAppActivity's hooks: the option chain
 * intent built from a record, the market data flags for the chain, the toolbar color and the title
 * layout. Callers start it through getStartActivityIntent, and the base activity passes that
 * intent's extras to its fragment as arguments.
 */
package sab.gt.impact.options.wizard

import android.content.Context
import android.content.Intent
import app.config.AppServices
import control.Record
import app.flags.IntFlags
import app.flags.MarketDataField
import sab.gt.app.R
import app.trader.shared.options.OptionsUtils
import app.shared.ui.TwsToolbar

class ImpactOptionsWizardWebAppActivity : TortaRexWebAppActivity() {

    override fun optionChainIntent(record: Record): Intent {
        val params: OptionsUtils.OptionsRegularParams = OptionsUtils.OptionsRegularParams.prepareParamsRegularMode(record, false)
        return AppServices.optionsNavigator().buildOptionChainIntent(context, params)
    }

    override fun optionChainFlags(): IntFlags {
        return IntFlags(MarketDataField.FieldId14)
    }

    override fun toolbarHolder(): ToolbarHolder {
        // The !! throws if the toolbar is not set yet. The base calls this from onCreateGuarded
        // after super, so the toolbar must exist by then.
        return ImpactToolbarHolder(twsToolbar!!, context)
    }

    override fun debounceActivityIntents(): Boolean {
        return true
    }

    override fun customTitleLayoutId(): Int {
        return R.layout.window_title_impact_option_wizard
    }

    class ImpactToolbarHolder(twsToolbar: TwsToolbar, context: Context?) : ToolbarHolder(twsToolbar, context) {
        override fun getForegroundColorAttr(): Int {
            return R.attr.impact_fg_light
        }
    }

    companion object {
        @JvmStatic
        fun getStartActivityIntent(context: Context, conidExchange: String?): Intent {
            return Intent().apply {
                // This key must match the one ImpactOptionsWizardWebAppFragment reads in
                // createSubscription. A null conidExchange is stored as is and reaches setRecordId
                // as null.
                putExtra("sab.gt.activity.conidExchange", conidExchange)
                setClass(context, ImpactOptionsWizardWebAppActivity::class.java)
            }
        }
    }
}
