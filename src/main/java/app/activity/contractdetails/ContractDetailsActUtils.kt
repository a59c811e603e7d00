/*
 * Builds and launches the screens reached from contract details: the order ticket, the exit
 * strategy tool, activities driven by a record, the option chain, the combo web app, and an SSO
 * browser page for flagged records. The order ticket, exit strategy and record-driven launchers
 * start through the host directly, or through host.roRwSwitchLogic() when Control reports the
 * account inactive. The option chain and combo web app always start directly with the OPTION_CHAIN
 * request code. A missing contract id is reported through logMissedConidEx, which writes to the
 * logger and to analytics.
 */
package app.activity.contractdetails

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Pair
import app.combo.webapp.RolloverPosition
import app.config.AppServices
import app.contract.state.ContractSelectedParcelable
import control.Control
import control.Record
import control.SecurityEventType
import portfolio.PortfolioPosition
import sab.gt.activity.combo.webapp.WebAppComboActivity
import trading.activity.orders.ExitStrategyActivity
import app.impact.options.ImpactOptionChainActivity
import shared.app.Analytics
import app.trader.shared.options.OptionsUtils
import app.shared.persistent.AppConfig
import app.shared.util.BaseUIUtil
import app.shared.util.RequestCodes
import sso.AssoAuthenticator
import ssoserver.SsoAction
import text.CoreUtils
import text.Logger
import utils.MessageUtils
import app.contract2.ContractDescriptor
import app.contract2.SecType

object ContractDetailsActUtils {

    /**
     * Adds the selected contract and the priority of the key returned by
     * host.createSubscriptionKey(), so any launcher sharing these extras needs a host that can
     * create a subscription key.
     */
    @JvmStatic
    fun putContractDetailsExtras(
        intent: Intent, host: ContractDetailsHost, data: ContractSelectedParcelable?
    ) {
        intent.putExtra("sab.gt.contractdetails.data", data)
        intent.putExtra(
            "sab.gt.contractdetails.index", host.createSubscriptionKey().priority()
        )
    }

    /**
     * For an underlying, the passed conidEx is ignored and replaced by the conId parsed from
     * record.underlyingConid, or by null when that is absent; otherwise the passed value is
     * returned unchanged. For example, isUnderlying false with conidEx null logs "ConidEx: <conid>
     * SEC Type: <type>" and returns null.
     */
    @JvmStatic
    fun resolveConidEx(logger: Logger, record: Record, conidEx: Int?, isUnderlying: Boolean): Int? {
        var conidEx = conidEx
        if (isUnderlying) {
            val underlyingConid = record.underlyingConid
            conidEx = underlyingConid?.let { ContractDescriptor(it).conId }

            if (underlyingConid == null) {
                logMissedConidEx(
                    logger, "Underlying missing ConidEx: ${record.conid}" +
                            " SEC Type: ${record.secType}"
                )
            }
        } else if (conidEx == null) {
            logMissedConidEx(
                logger, "ConidEx: ${record.conid}" +
                        " SEC Type: ${record.secType}"
            )
        }
        return conidEx
    }

    @JvmStatic
    fun openOrderTicket(
        host: ContractDetailsHost,
        record: Record?,
        portfolio: PortfolioPosition?,
        contractData: ContractSelectedParcelable?,
        side: Char,
        close: Boolean
    ) {
        // Flagged records skip the native ticket and open the event trader page instead; the order
        // counts as a sell when the side code is a sell or when closing.
        if (record?.isFlagged == true) {
            val isSell = SecurityEventType.fromCode(side).isSell || close
            openEventTraderOrder(host.context, record.conidExchObj().conId, isSell)
            return
        }

        var size = 0.0
        var sideImp = side

        // Closing takes its size from the position, preferring the portfolio's value over the
        // record's. A short position gets side 'B' to cover and any other value gets 'S': "-3"
        // gives size -3.0 with 'B'. The size keeps its sign. When not closing, the size stays 0.0
        // and the side is passed through.
        if (close) {
            val p = if (portfolio != null) portfolio.positionValue else record?.position
            size = BaseUIUtil.parsePosition(p).toDouble()
            sideImp = if (size < 0) {
                'B'
            } else {
                'S'
            }
        }

        val intent = Intent(host.context, AppServices.instance().orderTicketClass)
        putContractDetailsExtras(intent, host, contractData)
        intent.putExtra("sab.gt.act.contractdetails.orderSize", size)
        intent.putExtra("sab.gt.act.contractdetails.orderSide", sideImp)
        intent.putExtra("sab.gt.act.contractdetails.orderClose", close)
        intent.putExtra("sab.gt.activity.orders.sameRecord", true)
        intent.putExtra("sab.gt.activity.transparent", true)
        if (portfolio != null) {
            intent.putExtra("sab.gt.pportfolio.partition.id", portfolio.id())
        }

        host.childNavigation(true)
        // An inactive account goes through the read-only/read-write switch logic instead of
        // starting the ticket directly.
        if (Control.getInstance().isAccountInactive) {
            host.roRwSwitchLogic().launch(intent)
        } else {
            host.startActivity(intent)
        }
    }

    @JvmStatic
    fun openExitStrategy(
        host: ContractDetailsHost,
        record: Record?,
        contractData: ContractSelectedParcelable?,
        allocationId: String?
    ) {
        val states = host.states()
        MessageUtils.logWithFlag("CD.openExitStrategy(allocationId=$allocationId) states: $states", true)

        // A paused host ignores the request, so no screen is opened behind a paused screen.
        if (states.isPaused) {
            MessageUtils.logWarning("ignored showExitStrategyTool: OrderEditActivity is paused")
            return
        }

        try {
            // The position label gives the direction: an empty or null label, or "0", aborts; a
            // leading "-" means a short position and gives SELL, and anything else gives BUY. For
            // example, "-100" gives SELL.
            val side: String? = PositionSectionHolder.resolvePositionLabel(record, allocationId)
            if (!CoreUtils.isNotEmpty(side)) {
                MessageUtils.logError("openExitStrategy ignored: position is null")
                return
            } else if (CoreUtils.stringsEqual(side, "0")) {
                MessageUtils.logError("openExitStrategy ignored: position is zero")
                return
            }
            val isSell = side!!.startsWith("-")

            val securityEventType = if (isSell) {
                SecurityEventType.SELL
            } else {
                SecurityEventType.BUY
            }

            val intent = ExitStrategyActivity.createIntent(host.context, securityEventType.code)
            // The partition extra is added only for a non-empty allocation id.
            if (CoreUtils.isNotEmpty(allocationId)) {
                intent.putExtra("sab.gt.pportfolio.partition.id", allocationId)
            }
            putContractDetailsExtras(intent, host, contractData)

            // Both paths pass RequestCodes.EXIT_STRATEGY so the host can tell which result comes
            // back.
            if (Control.getInstance().isAccountInactive) {
                host.roRwSwitchLogic().startRwAsyncWithCode(intent, RequestCodes.EXIT_STRATEGY)
            } else {
                host.startActivityForResult(intent, RequestCodes.EXIT_STRATEGY)
            }
        } catch (ex: PackageManager.NameNotFoundException) {
            MessageUtils.logErrorWithCause("showExitStrategyTool error: $ex", ex)
        }
    }

    /**
     * Logs the text and sends an analytics EXCEPTION event with a new Exception built from it; the
     * user name goes under the METHOD parameter and the text goes under ERROR.
     */
    @JvmStatic
    fun logMissedConidEx(logger: Logger, issueDetails: String) {
        val errorText = "MP-7795: Conid was not found. $issueDetails"
        logger.err("-> ContractDetailsActUtils.logMissedConidEx $errorText")

        Analytics.logEvent(
            Analytics.Event.EXCEPTION,
            Exception(errorText),
            mapOf(
                Analytics.Param.METHOD.id() to Analytics.formatValue(AppConfig.instance.getUname()),
                Analytics.Param.ERROR.id() to errorText
            )
        )
    }

    /**
     * Same as startActivityWithRecord with a non-transparent target.
     */
    @JvmStatic
    fun startActivityForRecord(
        host: ContractDetailsHost,
        record: Record?,
        contractData: ContractSelectedParcelable?,
        cls: Class<*>,
        misc: String?
    ) {
        startActivityWithRecord(host, record, contractData, cls, misc, false)
    }

    /**
     * Fills the target activity's contract extras from the record. When the record has no contract
     * details symbol, including when the record is null, the extras come from the quote item in
     * contractData instead.
     */
    @JvmStatic
    fun startActivityWithRecord(
        host: ContractDetailsHost,
        record: Record?,
        contractData: ContractSelectedParcelable?,
        cls: Class<*>,
        misc: String?,
        transparent: Boolean
    ) {
        val intent = Intent(host.context, cls)
        intent.putExtra("sab.gt.contractdetails.data", contractData)
        intent.putExtra("sab.gt.activity.transparent", transparent)

        val conexch: String? = record?.conidEx
        // With a null record, SecType.fromCode gets null, and its result is still used for both
        // secType extras.
        val secType = SecType.fromCode(record?.secType)
        intent.putExtra("sab.gt.activity.conidExchange", conexch)
        intent.putExtra("sab.gt.activity.secType", secType.code)

        var desc1: String? = record?.contractDetails?.symbol
        var exchange: String? = record?.exchange
        var localSymbol: String? = record?.localSymbol
        var desc3: String? = record?.description()
        var desc4: String? = record?.tradingClass
        var isHidden: Boolean? = record?.isFlagged

        // Every label is replaced from the quote item here, not only desc1, so record values such
        // as exchange are dropped even when the record has them.
        if (desc1 == null) {
            val item = contractData?.quoteItem
            desc1 = item?.buildPrimaryLabel(false)
            // A primary label that is just the security type code carries no symbol, so the
            // quote's symbol is used instead.
            if (CoreUtils.objectsEqual(desc1, secType.code)) {
                desc1 = contractData?.quote?.symbol
            }
            localSymbol = item?.description1
            desc3 = item?.description2
            desc4 = item?.description4
            exchange = item?.displayName
            isHidden = item?.isHidden()
        }

        val symbol = BaseUIUtil.buildOrderDescription(
            conexch,
            secType,
            desc1,
            localSymbol,
            desc3,
            desc4,
            isHidden ?: false
        )
        intent.putExtra("sab.gt.activity.symbol", symbol)
        intent.putExtra("sab.gt.activity.exchange", exchange)
        intent.putExtra("sab.gt.activity.underlying.secType", secType.code)

        intent.putExtra("sab.gt.activity.ext_pos_holder", record?.extPosHolder)
        // The misc extra is put only when it is present, so receivers can tell "absent" from a
        // value.
        if (misc != null) {
            intent.putExtra("sab.gt.contractdetails.misc", misc)
        }

        if (Control.getInstance().isAccountInactive) {
            host.roRwSwitchLogic().launch(intent)
        } else {
            host.startActivity(intent)
        }
    }

    @JvmStatic
    fun openEventTraderOrder(context: Context?, conid: Int, closePosition: Boolean) {
        // Without a context no browser can open, so the call is only logged.
        if (context == null) {
            MessageUtils.logError(".openEventTraderOrder ")
            return
        }
        // The same word, "close" or "buy", is sent as both the side and the intent parameter.
        val intent = if (closePosition) "close" else "buy"
        AssoAuthenticator.openSsoBrowser(
            context, SsoAction.forEventTrader().addParams(
                mutableMapOf(
                    "conid" to conid.toString(),
                    "side" to intent,
                    "intent" to intent
                )
            )
        )
    }

    @JvmStatic
    fun openOptionChain(
        host: ContractDetailsHost,
        contractData: ContractDetailsState,
        rolloverMode: Boolean,
        logger: Logger
    ) {
        val record = contractData.record
        // A bag (combo) contract has no chain of its own, so the chain is opened for its
        // underlying.
        val conidEx: String? = if (contractData.restrictions.isBagInstance) {
            record.getUnderlyingConidEx()
        } else {
            record.conidEx
        }

        // The restrictions object is logged in the SEC Type slot here, and nothing opens.
        if (conidEx == null) {
            logMissedConidEx(
                logger, "ConidEx: ${record.conid}" +
                        " SEC Type: ${contractData.restrictions}" +
                        " Rollover mode: $rolloverMode"
            )
            return
        }

        // Rollover mode passes the current contract and its parsed position so the chain can offer
        // to roll that position.
        val optionsOption = if (rolloverMode) {
            OptionsUtils.OptionChainOptions.createRollover(
                ContractDescriptor(conidEx), contractData.displayName,
                Pair.create(
                    record.conidExchObj(), BaseUIUtil.parsePosition(record.position)
                )
            )
        } else {
            OptionsUtils.OptionChainOptions.create(
                ContractDescriptor(conidEx),
                contractData.displayName,
                false
            )
        }
        val context = host.context
        // A null context silently opens nothing.
        if (context != null) {
            val intent = ImpactOptionChainActivity.getStartActivityIntent(context, optionsOption)
            host.startActivityForResult(intent, RequestCodes.OPTION_CHAIN)
        }
    }

    @JvmStatic
    fun openComboWebApp(host: ContractDetailsHost, record: Record?, rolloverMode: Boolean) {
        val underlier = record?.contractDetails?.symbol
        val context = host.context
        // Returns quietly without a record or a context; the other missing values below throw
        // instead.
        if (record == null || context == null) {
            return
        }

        val conidExch = record.conidExchObj()
        val secType = SecType.fromCode(record.secType)

        // For options and futures options the underlying conid comes from the record; for any
        // other type the contract itself serves as the underlier.
        val underConid = if (SecType.isOptionsOrFop(secType)) {
            record.underlyingConid
        } else {
            conidExch.conid().toString()
        }

        // The value named price is the record's parsed position, not a market price.
        val price = BaseUIUtil.parsePosition(record.position).toDouble()

        val rollover: MutableList<RolloverPosition> = ArrayList()
        if (rolloverMode) {
            rollover.add(RolloverPosition(conidExch, price))
        }

        // Either missing value throws IllegalStateException to the caller, and nothing is
        // launched.
        if (underConid == null) {
            throw IllegalStateException("Underlying conid is not found")
        }

        if (underlier == null) {
            throw IllegalStateException("Underlying symbol is not found")
        }

        // Rollover mode passes the contract with its position; regular mode uses REGULAR with no
        // position.
        val options = if (rolloverMode) {
            OptionsUtils.ComboStartupOptions.createRollover(
                ContractDescriptor(underConid),
                underlier,
                secType,
                Pair.create(conidExch, price),
                true
            )
        } else {
            OptionsUtils.ComboStartupOptions.create(
                OptionsUtils.ComboWebAppStartupMode.REGULAR,
                ContractDescriptor(underConid),
                underlier,
                secType,
                null,
                true
            )
        }

        val intent = WebAppComboActivity.getStartActivityIntent(context, options, false)
        host.startActivityForResult(intent, RequestCodes.OPTION_CHAIN)
    }
}
