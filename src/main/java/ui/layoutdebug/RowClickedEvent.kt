/*
 * An event holding one message string, which LayoutManagerDebugState can hold as its row click.
 */
package ui.layoutdebug

class RowClickedEvent(val msg: String)
