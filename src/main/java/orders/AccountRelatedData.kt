/*
 * Holds one account's data snapshot and folds partial updates into the last one known. In merge, a
 * null previous snapshot returns the update unchanged. Otherwise the update's non-null values win,
 * and map entries from both sides are combined. For example, prev cash=true with balance "10" and
 * a diff with cash=null and balance "12" give cash=true and balance "12".
 */
package orders

import account.AccountAnnotateData

data class AccountRelatedData(
    val accountRelatedDataMap: Map<*, *>?,
    val isCashAccount: Boolean?,
    val annotateData: AccountAnnotateData?,
    val availableCashBalance: String?,
    val isAvailableCashEstimated: Boolean?,
    val requestedAccount: String?,
) {

    companion object {
        fun merge(
            prev: AccountRelatedData?,
            diffAccountRelatedData: AccountRelatedData,
        ): AccountRelatedData {
            // Returned as is, so its map stays null if the update carried none.
            prev ?: return diffAccountRelatedData

            // Previous entries go in first and the update's second, so a key in both takes the
            // update's value; the result is an empty map, not null, when both are null.
            val accountRelatedDataMap = buildMap<Any?, Any?> {
                prev.accountRelatedDataMap?.let {
                    putAll(it)
                }

                diffAccountRelatedData.accountRelatedDataMap?.let {
                    putAll(it)
                }
            }

            // A null field in the update means "unchanged", so merge can never clear a field back
            // to null.
            val isCashAccount = diffAccountRelatedData.isCashAccount ?: prev.isCashAccount

            val annotateData = diffAccountRelatedData.annotateData ?: prev.annotateData

            val availableCashBalance =
                diffAccountRelatedData.availableCashBalance ?: prev.availableCashBalance

            val isAvailableCashEstimated = diffAccountRelatedData.isAvailableCashEstimated
                ?: prev.isAvailableCashEstimated

            val requestedAccount = diffAccountRelatedData.requestedAccount ?: prev.requestedAccount

            return AccountRelatedData(
                accountRelatedDataMap = accountRelatedDataMap,
                isCashAccount = isCashAccount,
                annotateData = annotateData,
                availableCashBalance = availableCashBalance,
                isAvailableCashEstimated = isAvailableCashEstimated,
                requestedAccount = requestedAccount,
            )
        }
    }
}
