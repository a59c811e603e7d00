package dialog

/**
 * A boxed result code. Not a data class: every holder is a new, unequal value, so a state carrying
 * a fresh holder is always emitted again.
 */
class IntHolder(val value: Int) {
    override fun toString(): String = "IntHolder($value)"
}
