package app.shared.fyi

import shared.app.BaseClient

/**
 * The FYI notification count the notification button and the FYI tab title show: the count the FYI
 * manager keeps from the server's count updates, "0" without a manager.
 */
object FyiUnreadCounterMgr {
    fun getCountWithZero(): String = (BaseClient.getInstance().getFyiManager()?.count ?: 0).toString()
}
