package recyclertable

/** The layout manager debug screen imports the table decoration under this package. */
typealias RecyclerTableDecoration = ui.scrolling.RecyclerTableDecoration
