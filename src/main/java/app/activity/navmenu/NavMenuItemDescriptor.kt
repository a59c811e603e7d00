/*
 * Describes one navigation-menu entry: its text, icon and badge, and where it leads, either an
 * Intent or a fragment class hosted in a BaseSingleFragmentActivity. BaseBadge ties a "new" label
 * to a descriptor id that is checked and marked through the client's intro manager. The counter
 * badges read live counts on every access. Equality uses only the title, and the match methods
 * test whether a running activity is this entry's target.
 */
package app.activity.navmenu

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import api.LinkType
import app.client.Client
import app.compat.AndroidResources
import app.config.AppServices
import shared.app.BaseClient
import links.LinksDescriptor
import app.net.CqeManager
import app.activity.base.BaseSingleFragmentActivity
import sab.gt.app.R
import ssoserver.SsoAction
import text.CoreUtils

open class NavMenuItemDescriptor(
        val title: String? = null,
        val subtitle: String? = null,
        val iconRes: Int? = null,
        val intent: Intent? = null,
        val badge: NavBadge? = null,
        val targetClass: Class<*>? = null,
        val navTarget: SsoAction? = null,
        private val tag: String? = "NULL",
        val labelRes: Int? = null,
        val extraData: String? = null,
        val secondaryRes: Int? = null,
        val rightBadge: LinkType? = null,
        val linksDescriptor: LinksDescriptor? = null,
        val action: Runnable? = null
) {
    /**
     * Ten-argument form that leaves secondaryRes, rightBadge, linksDescriptor and action null.
     */
    constructor(
            title: String?,
            subtitle: String?,
            iconRes: Int?,
            intent: Intent?,
            badge: NavBadge?,
            targetClass: Class<*>?,
            navTarget: SsoAction?,
            tag: String?,
            labelRes: Int?,
            extraData: String?
    ) : this(title, subtitle, iconRes, intent, badge, targetClass, navTarget, tag, labelRes, extraData,
            null, null, null, null)

    interface NavBadge {
        val icon: Drawable?
            get() = null
        val badgeText: String?
    }

    abstract class BaseBadge : NavBadge {
        private val descriptorId: String?
        override val icon = AndroidResources.getDrawable(R.drawable.nav_yellow_dot)

        constructor(descriptorId: String?) {
            this.descriptorId = descriptorId
        }

        abstract val isActive: Boolean
        override val badgeText: String?
            get() {
                // Computed on every read, so the label vanishes once isActive turns false, for
                // example after markSeen.
                return if (isActive) AndroidResources.getString(R.string.NEW_ALL_CAPS) else null
            }

        fun getDescriptorId(): String? {
            return descriptorId
        }

        /**
         * A badge built with a null id, such as PendingCountBadge, has nothing to mark, so this
         * does nothing.
         */
        fun markSeen() {
            if (descriptorId != null) {
                Client.getInstance().introManager.markShown(descriptorId)
            }
        }
    }

    class TradeWorldwideBadge : BaseBadge("TRADE_WORLDWIDE") {
        override val isActive: Boolean
            get() = Client.getInstance().introManager.shouldShow(getDescriptorId())
    }

    class DescriptorBadge(descriptorId: String) : BaseBadge(descriptorId) {
        override val isActive: Boolean
            get() = Client.getInstance().introManager.shouldShow(getDescriptorId())
    }

    class FyiCounterBadge : NavBadge {
        override val icon: Drawable?
            get() = AndroidResources.getDrawable(R.drawable.nav_counter_red_bg)
        override val badgeText: String?
            get() {
                // The unread FYI count (the one FyiUnreadCounterMgr shows), 0 before the FYI manager exists.
                val count = BaseClient.getInstance().getFyiManager()?.count ?: 0
                // Three unread items show "3"; a count of 0 gives no text.
                return if (count > 0) count.toString() else null
            }
    }

    /**
     * Keeps BaseBadge's yellow-dot icon; its text is the pending message count, present only when
     * that count is above zero.
     */
    class PendingCountBadge : BaseBadge(null) {
        override val badgeText: String?
            get() {
                return if (isActive) {
                    val count = CqeManager.getManager().getPendingMessage().getCount()
                    count.toString()
                } else null
            }
        override val isActive: Boolean
            get() = CqeManager.getManager().getPendingMessage().getCount() > 0

    }

    val displayTitle: String?
        get() = subtitle ?: title

    open fun deliverIcon(context: Context, observer: Observer<Any?>?) {
        // Delivers at once, passing null when iconRes is unset.
        observer?.onChanged(iconRes?.let { ContextCompat.getDrawable(context, it) })
    }

    /**
     * Two entries with the same title but different targets count as equal; hashCode also uses
     * only the title, which keeps the two consistent.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is NavMenuItemDescriptor) return false
        return CoreUtils.stringsEqual(title, other.title)
    }

    override fun hashCode(): Int {
        var hashCode = title?.hashCode() ?: 0
        // Shifts every hash by the same amount, so a null title hashes to 31.
        hashCode += 31
        return hashCode
    }

    fun getTag(): String? {
        return tag
    }

    fun matchesActivity(activity: Activity): Boolean {
        if (activity is BaseSingleFragmentActivity<*>) {
            // A fragment host matches only if its current fragment has the target class and, when
            // extraData is set, the fragment's persisted extra data equals it; a host with no
            // fragment yields false.
            activity.fragment()?.let {
                return (it.javaClass.name == targetClass?.name) &&
                        (extraData == null || extraData == it.extraDataForPersistent())
            }
        } else {
            // With no intent or component the right side is null, so the result is false.
            return activity.localClassName == intent?.component?.className
        }

        return false
    }

    fun matchesActivityClass(activity: Activity): Boolean {
        // Same as matchesActivity but without the extraData check, so any fragment of the target
        // class matches.
        if (activity is BaseSingleFragmentActivity<*>) {
            activity.fragment()?.let {
                return it.javaClass.name == targetClass?.name
            }
        } else {
            return activity.localClassName == intent?.component?.className
        }

        return false
    }
}
