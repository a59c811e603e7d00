package app.activity.navmenu

import api.LinkItem
import sab.gt.shared.activity.links.BaseLinksLogic

open class NavMenuLinksLogic : BaseLinksLogic() {
    val pendingItems = mutableListOf<Any>()
    var items: List<LinkItem>? = null

    /**
     * Static links are used when this object already holds a non-empty list, or when the base
     * class says so.
     */
    override fun usesStaticLinks(): Boolean =
        (items?.isNotEmpty() ?: false) || super.usesStaticLinks()

    override fun shouldRequestLinks(): Boolean {
        return false
    }

    /**
     * Storing the list and then notifying the host lets the host read the new itemCount and items.
     * The parameter keeps the Java base's exact type (List<LinkItem>, no wildcard), so Java
     * subclasses' super.showLinks reaches this override.
     */
    override fun showLinks(list: List<@JvmSuppressWildcards LinkItem>) {
        items = list
        host?.notifyChange()
    }

    override fun showMessage(msgId: Int) {
        // intentionally empty: disables the default message handling
    }

    /**
     * Counts zero before any links arrive, so adapters can ask for the size safely.
     */
    open val itemCount: Int
        get() = items?.size ?: 0

    val pendingItemList: List<Any>
        get() = pendingItems

    open fun getItem(position: Int): LinkItem? {
        return items?.get(position)
    }

    open val isSelectable: Boolean
        get() = true
}
