package utils

/**
 * The static forms of the common helpers (see CommonUtils2.kt and MessageUtils).
 */
object CommonUtils {

    @JvmStatic
    fun <T> fromJsonOrNull(json: String?, clazz: Class<T>): T? = json?.fromJsonOrNull(clazz)

    @JvmStatic
    fun joinWithLastSeparator(items: List<String>): String = items.joinWithLastSeparator()

    @JvmStatic
    fun log(message: String) = MessageUtils.logInfo(message)

    @JvmStatic
    fun logError(message: String) = MessageUtils.logError(message)
}
