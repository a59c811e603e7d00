package sab.gt.shared.activity.orders.orderentry

class TextAppender(private val text: String) : Oe2KeyboardView.TextEdit {
	
	// A second decimal point is ignored
	override fun transform(currentText: String): String {
		// Only the dot is filtered; a minus or digit is always appended, even after an existing
		// minus.
		return if (currentText.contains(".") && text == ".") {
			currentText
		} else {
			currentText + text
		}
	}
}
