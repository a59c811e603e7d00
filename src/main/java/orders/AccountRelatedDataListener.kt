/*
 * Pairs the data keys a caller wants with the processor to notify.
 */
package orders

data class AccountRelatedDataListener(
    val keys: Set<String>,
    val processor: AccountRelatedDataProcessor,
)
