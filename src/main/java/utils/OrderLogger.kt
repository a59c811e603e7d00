package utils

/**
 * Static error logging of the order screens (see MessageUtils).
 */
object OrderLogger {

    @JvmStatic
    fun error(message: String) = MessageUtils.logError(message)
}
