/*
 * Base for table cells whose text and background colours follow the row's value type. updateCell
 * reads the value type, and bind styles the cell through applyValueStyle. When the visible text is
 * the same before and after binding, updateCell also hands the item to the superclass updateValue.
 * Subclasses change behaviour by overriding the boolean hooks and colour getters, but
 * hasClickAction is read only once, in the constructor.
 */
package app.shared.ui.table;

import android.view.View;

import app.shared.ui.component.MeasureInvalidatable;
import app.shared.util.BaseUIUtil;

import app.tablemodel.ListItem;

public abstract class ColorizedColumn extends FixedColumnCell {
	public static PrecisionProvider asGroupColumn(ListItem item) {
		return item instanceof PrecisionProvider ? (PrecisionProvider)item : null;
	}

	public int currentColor;
	public final CellBackgroundDrawable background;

	public Runnable getClickAction() {
		return null;
	}

	public boolean isHighlighted() {
		return false;
	}

	public ColorizedColumn(View view, int width, int align) {
		super(view, width, align);

		// The listener is installed only if hasClickAction is true while the constructor runs. It
		// calls getClickAction at tap time, so the returned action can change later.
		final View v = getTextView();
		if (hasClickAction() && v != null) {
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Runnable action = getClickAction();
					if (action != null) {
						action.run();
					}
				}
			});
		}

        if (v instanceof FixedColumnTextView && view instanceof ColumnWidthProvider) {
            ((FixedColumnTextView) v).mesurableParent((ColumnWidthProvider) view);
		}

		// Text views that can measure text get a CellBackgroundDrawable, whose colour
		// applyBackgroundColor changes. Other views get their background colour set directly.
		if (v instanceof CellBackgroundDrawable.TextMeasure) {
			background = new CellBackgroundDrawable((CellBackgroundDrawable.TextMeasure)v);
			v.setBackgroundDrawable(background);
		} else {
			background = null;
		}

	}

	public void applyBackgroundColor(int backgroundColor) {
		if (background == null) {
			getTextView().setBackgroundColor(backgroundColor);
		} else {
			background.setColor(backgroundColor);
		}
		// The measure cache is cleared only when the colour actually changes. currentColor starts
		// at 0, so the first non-zero colour clears it.
		if (currentColor != backgroundColor && getTextView() instanceof MeasureInvalidatable) {
			((MeasureInvalidatable) getTextView()).invalidateMeasureCache();
		}
		currentColor = backgroundColor;
	}

	public int getAdjustedColor(ListItem item, int valueType) {
		return BaseUIUtil.getSideColor(valueType, getDefaultColor(item), isHighlighted(), getTextView().getContext());
	}


	/** Styles the cell for the row's value type; cells override this or applyValueStyle. */
	public void bind(ListItem item, int valueType) {
		applyValueStyle(item, valueType);
	}

	public void applyValueStyle(ListItem item, int valueType) {
		int backgroundColor;
		int textColor;
		if (isColorAdjustable()) {
			backgroundColor = BaseUIUtil.getOrderBackgroundColor(valueType, getDefaultBackgroundColor(),
					isHighlighted(), getTextView().getContext());
		} else {
			backgroundColor = getDefaultBackgroundColor();
		}
		textColor=isColorBySign()?getAdjustedColor(item, valueType):getDefaultColor(item);
		// isValueKnown returns false unless overridden, so by default every type-2 row shows
		// "???".
		if (valueType == 2 && !isValueKnown()) {
			getTextView().setText("???");
		}
		getTextView().setTextColor(textColor);
		applyBackgroundColor(backgroundColor);
	}

	@Override
	public void updateCell(int field, ListItem item) {
		// Bidi marks are stripped, so text that differs only in direction marks counts as
		// unchanged.
		String oldValue=BaseUIUtil.stripBidiChars(getTextView().getText().toString());
		final int valueType = getValueType(item);
		bind(item, valueType);
		String curValue=BaseUIUtil.stripBidiChars(getTextView().getText().toString());
		if (oldValue.equals(curValue)) super.updateValue(item);
	}




	public boolean isColorBySign() {
		return true;
	}

	public boolean hasClickAction() {
		return false;
	}

    public boolean isColorAdjustable() {
        return true;
    }

    public abstract int getValueType(ListItem item);
	public int getDefaultColor(ListItem item) {
		return getValueColor(item);
	}

	public int getValueColor(ListItem item) {
		// Returns the field set in ColumnBase, which holds the theme text color.
		return getDefaultColor();
	}
    public boolean isValueKnown() {
        return false;
    }

}
