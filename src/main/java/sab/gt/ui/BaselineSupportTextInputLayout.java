package sab.gt.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.material.textfield.TextInputLayout;

/**
 * Модификация TextInputLayout с правильным наследованием выравнивания базовой линии в родительской разметке.
 * Базовая линия берётся из вложенного EditText.
 */
public class BaselineSupportTextInputLayout extends TextInputLayout {
	public BaselineSupportTextInputLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	// -------------------------------------------------------------------------
	
	@Override
    public int getBaseline() {
        final View editText = getEditText();

        // The baseline is the EditText's baseline shifted by its top inside this layout, so it
        // lines up with siblings despite the hint label above.
        if (editText != null)
            return editText.getTop() + editText.getBaseline();
        else
            return super.getBaseline();
    }
}
