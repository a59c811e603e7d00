package alertmodel

/**
 * Texts of the alert conditions: the contract a condition watches, as its alert lists show it.
 */
object AlertFormatter {

    /** "name description exchange": the parts that have text, each once, in that order. */
    @JvmStatic
    fun contractDescription(displayName: String?, description: String?, exchange: String?): String =
        listOf(displayName, description, exchange)
            .filterNot { it.isNullOrBlank() }
            .map { it!!.trim() }
            .distinct()
            .joinToString(" ")
}
