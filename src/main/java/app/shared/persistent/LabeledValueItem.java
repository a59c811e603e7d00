/*
 * Holds one selectable entry made of a name, a label, a flag and a value. Unflagged items use
 * their name as their value. A flagged item starts with a null value until setValue fills it, and
 * getDisplayLabel adds that value to the label.
 */
package app.shared.persistent;

import text.CoreUtils;

public abstract class LabeledValueItem {
	public String name;
	public String label;
	public boolean flagged;
	public String value;
	
	public LabeledValueItem(String name, String label, boolean flagged) {
		this.name=name;
		this.label=label;
		this.flagged=flagged;
		// Flagged items start with a null value, so getDisplayLabel shows only the label until
		// setValue gives one.
		if (!flagged)
			value=name;
	}

	public String getName(){
		return name;
	}

	public boolean isFlagged(){
		return flagged;
	}

	// label alone, or "label: value" for a flagged item that has a value
	public String getDisplayLabel(){
		// For example, a flagged item with label "Size" and value "10" shows "Size: 10";
		// unflagged, it shows "Size".
		final String selectorPrefix=(flagged && CoreUtils.isNotEmpty(value)) ? label+": "+value : label;
		return selectorPrefix;
	}

	public String getValue(){
		return value;
	}

	public void setValue(String value){
		this.value = value;
	}
}
