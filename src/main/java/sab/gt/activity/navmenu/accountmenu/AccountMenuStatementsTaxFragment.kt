/*
 * Shows the statements-and-tax sub-screen as a flat list of link preferences with no category
 * header, with clicks handled entirely by the base class link wiring.
 */
package sab.gt.activity.navmenu.accountmenu

import api.LinkType
import java.util.ArrayList
import app.activity.navmenu.NavMenuLinksLogic
import sab.gt.app.R
import sab.gt.shared.activity.config.SettingsBuilder
import sab.gt.shared.activity.configmenu.ConfigMenuProvider

class AccountMenuStatementsTaxFragment : AccountMenuSubFragment(), ConfigMenuProvider {
    override fun layoutResId() = R.layout.simple_setting_fragment

    /**
     * Config items are reported as present only when allowFeedback() is true.
     */
    override fun configItemsPresent() = allowFeedback()

    override fun helper() = NavMenuLinksLogic()

    override fun linksType() = LinkType.statementsAndTax.code

    override fun addPreferencesImpl(prefList: ArrayList<SettingsBuilder.PrefHolder>) {
        // Link items are gathered into a temporary list and then appended one by one to prefList.
        ArrayList<SettingsBuilder.PrefHolder>().apply {
            addItemsFromLinks(this)
        }.forEach {
            prefList.add(it)
        }
    }

    override fun setClickListeners() {
        setClicksFromLinks()
    }
}
