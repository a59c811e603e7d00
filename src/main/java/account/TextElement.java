package account;

import fix.message.ApiMessage;
import fix.tag.FieldTags;

/**
 * A text element message.
 */
public abstract class TextElement extends ApiMessage {
	public TextElement() {
		super("n");
	}

	/**
	 * Creates a line.
	 *
	 * @param label
	 *            the label
	 * @param value
	 *            the text of the line
	 * @return the line
	 */
	public static TextElement createLine(final String label, final String value) {
		// Writes the label, the value, then element type 1, in that order.
		final TextElement text = new TextElement() {
			@Override
			public void writeBody(StringBuffer buffer) {
				FieldTags.LABEL.write(buffer, label);
				FieldTags.VALUE.write(buffer, value);
				FieldTags.ELEMENT_TYPE.writeInt(buffer, 1);
			}
		};
		// Called once the anonymous subclass exists, before the element is returned.
		text.initialize();
		return text;
	}
}
