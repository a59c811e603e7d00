package app.activity.portfolio

// One-shot events of the portfolio orders screen: PortfolioOrdersViewState holds each until the
// fragment has rendered it (PortfolioOrdersFragment.render) and the subscription clears it.

/** The fragment applies PortfolioOrdersViewState.localSearchMode (filter field, keyboard, app bar). */
class LocalSearchModeSetEvent

/** The fragment clears the orders of the subscription. */
class ExtraListenerEmitEvent

/** The fragment clears the errors of the subscription. */
class FilterTextChangedEvent

/** The fragment sorts the orders again. */
class UpdateSortEvent
