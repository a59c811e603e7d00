/*
 * A Material text field that, unless the cache manager's setting allows Unicode input, installs a
 * filter at construction that removes every character outside 0x20 to 0x7F from inserted text.
 * Callers can register a listener that is told of each rejected character. The filter object
 * always exists, so registering works even when the filter was not installed, though the listener
 * is then never called.
 */
package sab.gt.ui;

import android.content.Context;
import android.text.InputFilter;
import android.text.LoginFilter;
import android.util.AttributeSet;

import com.google.android.material.textfield.TextInputEditText;

import control.Control;

/*
 * Модификация EditText, допускающая ввод только ascii
 */

public class AsciiEditText extends TextInputEditText {
	public AsciiEditText(Context context) {
		super(context);
		init();
	}

	public AsciiEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public AsciiEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);		
		init();
	}
	
	// -------------------------------------------------------------------------
	
	public static interface InvalidCharacterListener {
		void onInvalidCharacter(char ch);
	}
	
	// -------------------------------------------------------------------------
	
    public static class AsciiFilter extends LoginFilter.UsernameFilterGeneric {
    	@Override
		public boolean isAllowed(char c) {
    		// Accepts 0x20 through 0x7F inclusive; the filter calls onInvalidCharacter for any
    		// other char.
    		return c >= 0x20 && c <= 0x7F;
		}
    	
    	@Override
		public void onInvalidCharacter(char c) {
    		// The listener is optional; with none set, rejected characters are still dropped, just
    		// silently.
    		if (listener != null)
    			listener.onInvalidCharacter(c);    		
		}
    	
    	public void setListener(InvalidCharacterListener listener) {
			this.listener = listener;
		}
    	
    	public InvalidCharacterListener listener;
    }
    
	// -------------------------------------------------------------------------
    
    private void init() {
    	// The filter is created even when it is not installed, so setInvalidCharacterListener
    	// never finds it null. The setting is read once here, so changing it later does not affect
    	// views already built. setFilters replaces the whole filter array, leaving this filter as
    	// the only one.
    	m_asciiFilter = new AsciiFilter();
		
		// Фильтр не ставится, если настройками разрешён ввод не только ascii
		if (!Control.getInstance().getCacheManager().isUnicodeInputAllowed())
			setFilters(new InputFilter[]{m_asciiFilter});
    }
    
    public void setInvalidCharacterListener(InvalidCharacterListener listener){
    	m_asciiFilter.setListener(listener);
    }
    
    // -------------------------------------------------------------------------
    
	private AsciiFilter m_asciiFilter;    
}
