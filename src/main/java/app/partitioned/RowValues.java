/*
 * Holds one row's display values (text, color, symbol, name, weight and font size) as plain
 * mutable fields with a getter and setter each, with no checks and only Java's zero and null
 * defaults.
 */
package app.partitioned;

public class RowValues {
	public int color;
	public float weight;
	public String symbol;
	public String name;
	public float fontSize;
	public String text;

	public String getText() {
		return this.text;
	}

	public void setText(String t) {
		this.text = t;
	}

	public int getColor() {
		return this.color;
	}

	public void setColor(int c) {
		this.color = c;
	}

	public String getSymbol() {
		return this.symbol;
	}

	public void setSymbol(String s) {
		this.symbol = s;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String n) {
		this.name = n;
	}

	public float getWeight() {
		return this.weight;
	}

	public void setWeight(float w) {
		this.weight = w;
	}

	public float getFontSize() {
		return this.fontSize;
	}

	public void setFontSize(float s) {
		this.fontSize = s;
	}
}
