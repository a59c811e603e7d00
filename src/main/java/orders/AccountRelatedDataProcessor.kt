/*
 * Receives account data updates; onFailure defaults to doing nothing, so only onData must be
 * implemented.
 */
package orders

interface AccountRelatedDataProcessor {
    fun onFailure(reason: String) {}

    fun onData(accountRelatedData: AccountRelatedData)
}
