/*
 * Wraps a single condition cell item so it can be held elsewhere.
 */
package app.activity.orders.orderconditions

class ConditionItemHolder internal constructor(
  val item: ConditionCellItem
)
