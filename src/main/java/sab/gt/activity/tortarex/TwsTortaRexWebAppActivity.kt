/*
 * Adapts TortaRexWebAppActivity by supplying its toolbar holder, the market data fields for the
 * option chain, a title layout, the option chain intent and whether config items show.
 */
package sab.gt.activity.tortarex

import android.content.Context
import android.content.Intent
import app.config.AppServices
import control.Record
import app.flags.IntFlags
import app.flags.MarketDataField
import sab.gt.app.R
import sab.gt.impact.options.wizard.TortaRexWebAppActivity
import app.trader.shared.options.OptionsUtils
import app.trader.shared.options.OptionsWizardParams
import app.shared.ui.TwsToolbar

class TwsTortaRexWebAppActivity : TortaRexWebAppActivity() {

    companion object {
        @JvmStatic
        fun getStartActivityIntent(context: Context, params: OptionsWizardParams): Intent = Intent().run {
            putExtra("sab.gt.activity.conidExchange", params.conidex)
            putExtra("sab.gt.optionswizard.leg_sec_type", params.legSecType)
            putExtra("sab.gt.optionswizard.symbol", params.symbol)

            setClass(context, TwsTortaRexWebAppActivity::class.java)
            this
        }
    }

    override fun toolbarHolder(): ToolbarHolder =
        TwsToolbarHolder(twsToolbar!!, context)

    override fun optionChainFlags(): IntFlags =
        IntFlags(MarketDataField.BID, MarketDataField.ASK)

    override fun customTitleLayoutId() = R.layout.window_title_option_wizard

    override fun optionChainIntent(record: Record): Intent =
        AppServices.optionsNavigator().buildOptionChainIntent(
            context,
            OptionsUtils.OptionChainParams.prepareParamsRegularMode(record, true)
        )

    override fun configItemsPresent(): Boolean {
        // Config items are present exactly when feedback is allowed.
        return allowFeedback()
    }

    protected class TwsToolbarHolder(twsToolbar: TwsToolbar, context: Context?) :
        ToolbarHolder(twsToolbar, context) {
        override fun getForegroundColorAttr(): Int =
            R.attr.secondary_text_header
    }
}
