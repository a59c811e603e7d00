package app.columnadapter

import app.shared.columnchooser.WebAppColumn

/** One column's value for the record: the adapter's items are the column value providers. */
typealias AppLimits = ColumnValueProvider

/** The column this item shows. */
fun ColumnValueProvider.getWebAppColumn(): WebAppColumn<*> = column
