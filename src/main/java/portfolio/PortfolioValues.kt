package portfolio

/**
 * True for a value with text that is not zero ("0", "0.00", ...), as PositionUtils.isNonZeroValue.
 */
fun String?.isNonZeroValue(): Boolean = this != null && PositionUtils.isNonZeroValue(this)
