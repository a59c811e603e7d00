/*
 * Holds the account summary row's name, identifiers, type, currency, nickname and balance entries,
 * all taken from a partition's settings. The row has no children. Its fields are readable from
 * outside but are changed only by loadFromPartition and expand, so they stay null until a
 * partition is loaded.
 */
package sab.gt.activity.navmenu.accountmenu

import account.AccountAnnotateData
import app.activity.navmenu.NavMenuItem
import portfolio.Partition

class AccountSummaryItem(private val type: NavMenuItem.Type = NavMenuItem.Type.ACCOUNT_SUMMARY): NavMenuItem {
    var accountName: String? = null
        private set
    var accountId: String? = null
        private set
    var accountType: String? = null
        private set
    var currency: String? = null
        private set
    var nickname: String? = null
        private set
    private var balances: Map<String, AccountAnnotateData>? = null
    /**
     * Null before either call; loading resets it to false, and expand sets it to true without
     * touching the data.
     */
    var expanded: Boolean? = null
        private set

    override fun getChildCount(): Int = 0

    override fun getType(): NavMenuItem.Type = type

    override fun getChildren(): List<NavMenuItem>? = null

    fun loadFromPartition(partition: Partition) {
        partition.getSettings().let {
            accountName = it.accountName
            accountId = it.accountId
            accountType = it.accountType
            currency = it.currency
            nickname = it.nickname
            // The settings' positions map holds AccountAnnotateData by summary key (loadAccount).
            balances = it.positions as Map<String, AccountAnnotateData>?
            expanded = false
        }
    }

    fun expand() {
        expanded = true
    }

    /**
     * Each balance getter returns null before any partition is loaded or when its key is missing
     * from the map.
     */
    fun getTotalCashValue(): AccountAnnotateData? {
        return balances?.get("TotalCashValue")
    }


    fun getFoh(): AccountAnnotateData? {
        return balances?.get("foh")
    }

    fun getNetLiquidation(): AccountAnnotateData? {
        return balances?.get("nl")
    }

}
