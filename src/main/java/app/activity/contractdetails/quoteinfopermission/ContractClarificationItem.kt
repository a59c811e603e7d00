package app.activity.contractdetails.quoteinfopermission

/**
 * The id stays private and is exposed only through getId.
 */
data class ContractClarificationItem(
    private val id: String,
    val content: String
): IQuoteInfoPermissionItem {
    override val itemType: IQuoteInfoPermissionItem.ItemType
        get() = IQuoteInfoPermissionItem.ItemType.CONTRACT_CLARIFICATION

    override fun getId(): String {
        return id
    }
}
