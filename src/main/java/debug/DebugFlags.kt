package debug

import utils.DebugSettings

/**
 * The debug switches as statics (see DebugSettings).
 */
object DebugFlags {

    @JvmStatic
    fun isDebugMode(): Boolean = DebugSettings.getInstance().isDebugMode
}
