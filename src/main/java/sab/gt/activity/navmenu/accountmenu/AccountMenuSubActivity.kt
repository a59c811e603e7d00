/*
 * Hosts a single AccountMenuSubFragment full screen, chosen by the SUB_SCREEN string extra.
 * createIntent stores the enum's codeName, and createFragment and onCreateGuarded each resolve it
 * again with findByCode. A missing or unknown value therefore yields UnknownScreenType, whose
 * fragment only logs an error and whose title is empty. The nav menu is disabled, and the
 * toolbar's navigation view acts as back.
 */
package sab.gt.activity.navmenu.accountmenu

import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.compat.AndroidResources
import java.util.ArrayList
import app.activity.base.BaseSingleFragmentActivity
import app.activity.navmenu.NavMenuLinksLogic
import sab.gt.app.R
import sab.gt.shared.activity.config.SettingsBuilder
import utils.MessageUtils

/**
 * Two screens of the menu when we need full screen: help and statements
 */
class AccountMenuSubActivity : BaseSingleFragmentActivity<AccountMenuSubFragment>() {
    companion object {
        private const val SUB_SCREEN_EXTRA = "SUB_SCREEN"
        fun createIntent(content: Context, screenType: SubScreenType): Intent {
            return Intent(content, AccountMenuSubActivity::class.java).apply {
                // The codeName is stored rather than the enum name; for HelpAndFeedBack it is
                // "HelpAndFeedback", so lookups must compare codeName.
                putExtra(SUB_SCREEN_EXTRA, screenType.codeName)
            }
        }
    }

    override fun allowShowNavMenu() = false

    override fun customTitleLayoutId() = R.layout.window_title_tws_settings

    override fun createFragment() =
        SubScreenType.findByCode(intent.getStringExtra(SUB_SCREEN_EXTRA)).createFragment()

    override fun supportsTheming() = true

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)
        // For HelpAndFeedBack, allowFeedback() true gives the HELP_AND_FEEDBACK title and false
        // gives HELP, matching a fragment that may then have no feedback entries.
        title = SubScreenType.findByCode(intent.getStringExtra(SUB_SCREEN_EXTRA)).title(allowFeedback())
        twsToolbar?.navigationView?.setOnClickListener {
            onBackPressed()
        }
    }

    enum class SubScreenType(val codeName: String) {
        StatementsAndTax("StatementsAndTax") {
            override fun createFragment() = AccountMenuStatementsTaxFragment()
            override fun title(allowFeedback: Boolean) = AndroidResources.getString(R.string.STATEMENTS_AND_TAX)
        },
        HelpAndFeedBack("HelpAndFeedback") {
            override fun createFragment() = AccountMenuHelpFeedbackFragment()
            override fun title(allowFeedback: Boolean) =
                AndroidResources.getString(if (allowFeedback) R.string.HELP_AND_FEEDBACK else R.string.HELP)
        },
        UnknownScreenType("Unknown") {
            override fun createFragment(): AccountMenuSubFragment {
                // The fallback fragment has an empty link type and no click listeners, so the
                // screen stays empty apart from the logged error.
                return object : AccountMenuSubFragment() {
                    override fun layoutResId() = R.layout.simple_setting_fragment

                    override fun helper() = NavMenuLinksLogic()

                    override fun linksType() = ""

                    override fun addPreferencesImpl(prefList: ArrayList<SettingsBuilder.PrefHolder>) {
                        MessageUtils.logError("Undefined sub screen for account menu")
                    }

                    override fun setClickListeners() {
                    }
                }
            }

            override fun title(allowFeedback: Boolean) = ""
        };

        abstract fun createFragment(): AccountMenuSubFragment
        abstract fun title(allowFeedback: Boolean): String

        companion object {
            /**
             * Performs a linear scan over values(). A null or unmatched code such as "Help"
             * returns UnknownScreenType instead of throwing the way valueOf would.
             */
            fun findByCode(codeName: String?): SubScreenType {
                if (codeName == null)
                    return UnknownScreenType
                for (status in values()) {
                    if (status.codeName == codeName) return status
                }
                return UnknownScreenType
            }
        }
    }
}
