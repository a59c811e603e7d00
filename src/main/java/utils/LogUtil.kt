package utils

/**
 * Static error logging (see MessageUtils).
 */
object LogUtil {

    @JvmStatic
    fun error(message: String) = MessageUtils.logError(message)
}
