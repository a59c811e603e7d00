package utils

/**
 * Small value helpers.
 */
object BaseUtils {

    /** The value, or the default when it is null. */
    @JvmStatic
    fun booleanValue(value: Boolean?, defaultValue: Boolean): Boolean = value ?: defaultValue
}
