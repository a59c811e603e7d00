/*
 * Base class for the account-menu sub-screens. It builds the preference screen from the PrefHolder
 * list a subclass fills in addPreferencesImpl, then calls the subclass to attach click listeners.
 * The subscription created here carries the helper and link type the subclass supplies, and
 * addItemsFromLinks and setClicksFromLinks both read that helper, so link preferences and their
 * listeners share keys. While the fragment is resumed, a login-state listener on the cache manager
 * rebuilds the whole screen once the state is ready.
 */
package sab.gt.activity.navmenu.accountmenu

import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.preference.Preference
import control.Control
import control.LoginStateListener
import java.util.ArrayList
import sab.gt.activity.config.CommonSettingFragmentWithSubscription
import app.activity.navmenu.NavMenuLinksLogic
import app.activity.navmenu.NavMenuMapProvider
import app.shared.activity.base.BaseSubscription
import sab.gt.shared.activity.config.SettingsBuilder
import sab.gt.shared.activity.links.BaseLinksLogic
import sab.gt.shared.activity.links.LinksHost
import app.shared.util.BaseUIUtil

abstract class AccountMenuSubFragment :
    CommonSettingFragmentWithSubscription<AccountMenuSubscription>(), LinksHost {

    /**
     * A rebuild happens only when ready is true and the fragment is at least STARTED; it goes
     * through runOnUiOrPlatform because it replaces the preference screen.
     */
    private val listener = LoginStateListener { _, ready ->
        if (ready && lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) BaseUIUtil.runOnUiOrPlatform { notifyChange() }
    }

    abstract fun helper(): NavMenuLinksLogic

    abstract fun linksType(): String

    override fun createSubscription(key: BaseSubscription.SubscriptionKey) =
        AccountMenuSubscription(key, helper(), linksType())

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferences()
        setClickListeners()
    }

    override fun notifyChange() {
        // The screen is cleared first so addPreferences starts from nothing; listeners must then
        // be reattached, because the new Preference objects carry none.
        preferenceScreen = null
        addPreferences()
        setClickListeners()
    }

    private fun addPreferences() {
        // The new screen is filled from the subclass list before it is assigned to
        // preferenceScreen.
        preferenceScreen = preferenceManager.createPreferenceScreen(preferenceManager.context).apply {
            ArrayList<SettingsBuilder.PrefHolder>().apply {
                addPreferencesImpl(this)
            }.let {
                SettingsBuilder.addPreferences(preferenceManager.context, this, it)
            }
        }
    }

    override fun hasBulletins(): Boolean {
        return false
    }

    abstract fun setClickListeners()

    abstract fun addPreferencesImpl(prefList: ArrayList<SettingsBuilder.PrefHolder>)

    fun state() = BaseLinksLogic.STATE.OK

    fun addItemsFromLinks(
        list: ArrayList<SettingsBuilder.PrefHolder>
    ) {
        val helper = getOrCreateSubscription().helper
        // A non-selectable helper produces no link items, so subclasses that check for an empty
        // list skip their link category.
        if (helper.isSelectable) {
            var i = 0
            val length = helper.itemCount
            while (i < length) {
                val item = helper.getItem(i)
                // A link's id is its label (key, else url: what createRequestCallback returns); its
                // title is the display text.
                val id: String? = item?.label
                // Items with no label are skipped; setClicksFromLinks applies the same filter, so
                // each added key gets a listener.
                if (item != null && id != null) {
                    list.add(
                        SettingsBuilder.PrefHolder(
                            id,
                            item.text ?: id,
                            NavMenuMapProvider.countFor(id),
                            SettingsBuilder.SettingType.TINTED
                        )
                    )
                }
                ++i
            }
        }
    }

    fun setClicksFromLinks() {
        val helper = getOrCreateSubscription().helper
        if (helper.isSelectable) {
            var i = 0
            val length = helper.itemCount
            while (i < length) {
                val item = helper.getItem(i)
                val id: String? = item?.label
                if (item != null && id != null) {
                    // findPreference returns null when a subclass did not add this link, and then
                    // no listener is set.
                    val pref = findPreference<Preference>(id)
                    pref?.setOnPreferenceClickListener {
                        it.isEnabled = false
                        helper.openLink(it.context, item)
                        it.isEnabled = true
                        true
                    }
                }
                ++i
            }
        }
    }

    override fun onPause() {
        // Removing the listener in onPause pairs with adding it in onResume, so at most one
        // registration exists while the fragment is visible.
        Control.getInstance().cacheManager.removeListener(listener)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        Control.getInstance().cacheManager.addListener(listener)
    }
}
