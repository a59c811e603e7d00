/*
 * Collects save, view and preview event codes in the inherited IntFlags value list, with one add
 * method per event. It reports them either as a single OR-combined int or as readable names joined
 * by bars.
 */
package impact.state

import app.flags.IntFlags

/**
 * combinedFlags walks the values in order. For example, 1, 0, 8 gives 8, because the zero discards
 * the 1 before 8 is ORed in.
 */
class ImpactFlags : IntFlags() {
    // A zero flag resets the flags combined so far
    fun combinedFlags(): Int = values.fold(0) { acc, flag -> if (flag == 0) flag else acc or flag }

    fun addSaveInvoked() { add(SAVE_INVOKED) }

    fun addSaveFailed() { add(SAVE_FAILED) }

    fun addSaveFailedByTimeout() { add(SAVE_FAILED_BY_TIMEOUT) }

    fun addViewAttempt() { add(VIEW_ATTEMPT) }

    fun addViewFailed() { add(VIEW_FAILED) }

    fun addPreviewReceived() { add(PREVIEW_RECEIVED) }

    /**
     * Values 1 and 8 give "save invoked|view attempt". A value matching no constant adds no name,
     * but it still adds its separator when text precedes it.
     */
    override fun toString(): String {
        val result = StringBuilder()
        for (value in values) {
            if (result.isNotEmpty()) result.append("|")
            when (value) {
                SAVE_INVOKED -> result.append("save invoked")
                SAVE_FAILED -> result.append("save failed")
                SAVE_FAILED_BY_TIMEOUT -> result.append("save fail by timeout")
                VIEW_ATTEMPT -> result.append("view attempt")
                VIEW_FAILED -> result.append("view failed")
                VIEW_GEN_ATTEMPT -> result.append("view gen. attempt")
                VIEW_GEN_FAILED -> result.append("view gen. failed")
                PREVIEW_RECEIVED -> result.append("preview received")
            }
        }
        return result.toString()
    }

    companion object {
        /**
         * Each flag occupies its own bit, from 1 up to 128, so any set of them can be ORed without
         * overlap.
         */
        const val SAVE_INVOKED = 1 shl 0

        const val SAVE_FAILED = 1 shl 1

        const val SAVE_FAILED_BY_TIMEOUT = 1 shl 2

        const val VIEW_ATTEMPT = 1 shl 3

        const val VIEW_FAILED = 1 shl 4

        const val VIEW_GEN_ATTEMPT = 1 shl 5

        const val VIEW_GEN_FAILED = 1 shl 6

        const val PREVIEW_RECEIVED = 1 shl 7
    }
}
