package sab.gt.shared.selectcontract

import app.compat.AndroidResources
import app.config.AppServices
import app.contract2.SecType
import res.StringIds2
import text.CoreUtils

/**
 * Each constant names the activity to open after a contract is picked and the title shown for that
 * choice.
 */
enum class RedirectTarget {
    /**
     * Fallback used when a name or extras match nothing; it opens the same screen as
     * CONTRACT_DETAILS.
     */
    DEFAULT {
        override fun getRedirectClass(): Class<*> = AppServices.instance().contractDetailsActivity

        override fun title(): String = AndroidResources.getString(StringIds2.contract_details_title)
    },
    CONTRACT_DETAILS {
        override fun getRedirectClass(): Class<*> = AppServices.instance().contractDetailsActivity

        override fun title(): String = AndroidResources.getString(StringIds2.contract_details_title)
    },
    OPTIONS {
        override fun getRedirectClass(): Class<*> = AppServices.optionsNavigator().optionsActivity()

        override fun title(): String = AndroidResources.getString(StringIds2.options_title)
    },
    OPTIONS_WIZARD {
        override fun getRedirectClass(): Class<*> = AppServices.optionsNavigator().optionsWizardActivity()

        override fun title(): String = AndroidResources.getString(StringIds2.options_wizard_title)
    },
    BOOK_TRADER {
        override fun getRedirectClass(): Class<*> = AppServices.instance().alraFenActivity

        override fun title(): String = AndroidResources.getString(StringIds2.book_trader_title)
    },
    ORDER_EDIT {
        override fun getRedirectClass(): Class<*> = AppServices.instance().orderEditActivity

        // Only ORDER_EDIT lists extras keys to carry over to the redirected activity; every other
        // target returns null.
        override fun intentExtrasKeys(): List<String> = listOf("sab.gt.act.order.oca_group_id", "sab.gt.act.order.account.data")

        override fun title(): String = AndroidResources.getString(StringIds2.order_edit_title)
    },
    TAX_OPTIMIZER {
        override fun getRedirectClass(): Class<*> = AppServices.instance().taxOptimizerWebActivity

        override fun title(): String = AndroidResources.getString(StringIds2.tax_optimizer_title)
    },
    CALENDAR {
        override fun getRedirectClass(): Class<*> = AppServices.instance().calendarActivity

        override fun title(): String = AndroidResources.getString(StringIds2.calendar_title)
    };

    abstract fun getRedirectClass(): Class<*>

    abstract fun title(): String

    /**
     * Null means no extras keys are forwarded, which differs from an empty list.
     */
    open fun intentExtrasKeys(): List<String>? = null

    companion object {

        /**
         * Matching ignores case, so "options" and "OPTIONS" both give OPTIONS; a null or unknown
         * name yields DEFAULT rather than throwing.
         */
        fun fromString(name: String?): RedirectTarget = values()
            .firstOrNull { it.name.equals(name, ignoreCase = true) } ?: DEFAULT

        /**
         * Only OPTIONS or DEFAULT can come back from here; OPTIONS_WIZARD and the other targets
         * are never chosen from extras (the search reply's trader text).
         */
        fun parse(intentExtras: String?): RedirectTarget {
            // Extras that mention the options security type open the options screen
            val ok = CoreUtils.isNotEmpty(intentExtras) &&
                    intentExtras!!.contains(SecType.OPTIONS.key())
            return if (ok) OPTIONS else DEFAULT
        }

        /**
         * A null target is treated the same as DEFAULT.
         */
        fun isDefault(target: RedirectTarget?) = target == null || target == DEFAULT

        /**
         * Whether the search screen opens the target itself (handleRedirect): any target but the
         * default, which just returns the picked contract.
         */
        fun shouldHandle(target: RedirectTarget?) = !isDefault(target)

        /**
         * Both options screens count as options; DEFAULT never does, even though parse
         * may return it.
         */
        fun isOptions(target: RedirectTarget?) = target == OPTIONS || target == OPTIONS_WIZARD
    }
}
