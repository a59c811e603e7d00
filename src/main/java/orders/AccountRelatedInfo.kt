/*
 * Gson maps this from "is_cash_acct" and a "keys" list; either is null when absent.
 */
package orders

import com.google.gson.annotations.SerializedName

data class AccountRelatedInfo(
        @SerializedName("is_cash_acct")
        val isCashAccount: Boolean?,

        @SerializedName("keys")
        val accountRelatedDataKeys: List<AccountRelatedDataPair>?
)
