/*
 * Removes the last character of the given text; empty text stays empty.
 */
package sab.gt.shared.activity.orders.orderentry

class BackspaceAction : Oe2KeyboardView.TextEdit {
	
	override fun transform(currentText: String): String {
		return if (currentText.isEmpty()) {
			""
		} else {
			currentText.substring(0, currentText.lastIndex)
		}
	}
}
