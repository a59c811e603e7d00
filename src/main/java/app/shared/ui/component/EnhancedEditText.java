/*
 * EditText that runs an optional callback when the back key reaches it before the input method
 * handles the key. The callback is set through onBackPressedCallback and can be cleared by passing
 * null.
 */
package app.shared.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

public class EnhancedEditText extends AppCompatEditText {

    private Runnable m_onBackPressedCallback;

    public EnhancedEditText(Context context) {
        super(context);
    }

    public EnhancedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EnhancedEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void onBackPressedCallback(Runnable runnable){
        m_onBackPressedCallback = runnable;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // This runs for every back-key event, both the down and the up action, so one press can
        // trigger the callback twice. The event is still passed to super, so default handling
        // continues afterward.
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && m_onBackPressedCallback != null) {
            m_onBackPressedCallback.run();
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
