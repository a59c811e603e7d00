/*
 * Adds soft keyboard callbacks to the hint-scaling edit text. When no hardware keyboard is
 * present, releasing a touch reports onTouchUp. Losing focus, or releasing the back key before the
 * input method sees it, reports onHide. Every constructor runs init to attach the touch and focus
 * listeners. The single listener lives in one field, which softmenuListener replaces and
 * getSoftmenuListener reads.
 */
package app.shared.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import app.shared.util.BaseUIUtil;

public class SoftmenuAwareEditText extends ScaledWatermarkEditText{

	public SoftmenuAwareEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SoftmenuAwareEditText(Context context) {
		super(context);
		init();
	}

	public SoftmenuAwareEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public static interface SoftmenuListener {

		void onTouchUp();

		void onHide();

	}

	/**
	 * Gives onHide an empty body, so subclasses only have to implement onTouchUp.
	 */
	public static abstract class SoftmenuListenerAdapter implements SoftmenuListener {

		@Override
		public void onHide() {}

	}

	private void init() {

		setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Softmenu / Keyboard show
				if (!BaseUIUtil.hasKeyboard(getContext()) && m_softmenuListener != null
						&& event.getAction() == MotionEvent.ACTION_UP){
					m_softmenuListener.onTouchUp();
				}
				// Returning false leaves the touch unconsumed, so the view's own touch handling
				// still runs.
				return false;
			}

		});

		setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Softmenu / Keyboard hide
				if (!hasFocus && m_softmenuListener != null){
					m_softmenuListener.onHide();
				}
			}

		});
	}

	/** deal with softmenu */
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Only the release of the back key notifies the listener, so onHide fires once per
		// dismissal.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			if (m_softmenuListener != null){
				m_softmenuListener.onHide();
			}
		}

		return super.onKeyPreIme(keyCode, event);
	}

	private SoftmenuListener m_softmenuListener;

	public void softmenuListener(SoftmenuListener listener) {
		m_softmenuListener = listener;
	}

	public static SoftmenuListener getSoftmenuListener(SoftmenuAwareEditText editText){
		return editText.m_softmenuListener;
	}

}
