package app.activity.contractdetails.quoteinfopermission

/**
 * A clarification text about the contract, shown as its own row.
 */
data class ContractClarificationItem(
    override val id: String,
    val content: String
): IQuoteInfoPermissionItem {
    override val itemType: IQuoteInfoPermissionItem.ItemType
        get() = IQuoteInfoPermissionItem.ItemType.CONTRACT_CLARIFICATION
}
