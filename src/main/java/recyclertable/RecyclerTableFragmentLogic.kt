package recyclertable

/** The layout manager debug screen imports the table logic under this package. */
typealias RecyclerTableFragmentLogic = ui.scrolling.RecyclerTableFragmentLogic
