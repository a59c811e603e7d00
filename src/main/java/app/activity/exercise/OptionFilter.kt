/*
 * Defines the filters that an option exercise list can apply, each with a string id used to store
 * and restore the choice. STRATEGY is available, and is the default, only when the cache manager
 * supports strategy grouping.
 */
package app.activity.exercise

import control.Control

enum class OptionFilter(val id :String) {
  STRATEGY("strategy"),
  LONG_AND_SHORT("long_and_short"),
  UPCOMING_EXP_AND_DIV("upcoming_exp_and_div"),
  EXP_IN_DAYS("exp_in_days");

  companion object {
    fun listAvailable(): List<OptionFilter> {
      return arrayListOf<OptionFilter>().apply {
        if (Control.getInstance().cacheManager.isStrategyGroupingSupported()) add(STRATEGY)
        add(LONG_AND_SHORT)
        add(UPCOMING_EXP_AND_DIV)
        add(EXP_IN_DAYS)
      }
    }

    fun defaultFilter(): OptionFilter {
      return (when (Control.getInstance().cacheManager.isStrategyGroupingSupported()) {
        true -> STRATEGY
        false -> LONG_AND_SHORT
      })
    }

    /**
     * An unknown id falls back to the default. With grouping unsupported, "strategy" is missing
     * from the list, so fromId("strategy") returns LONG_AND_SHORT.
     */
    fun fromId(optionFilterId: String) = listAvailable().firstOrNull { it.id == optionFilterId } ?: defaultFilter()
  }
}
