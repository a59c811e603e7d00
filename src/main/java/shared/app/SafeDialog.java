/*
 * Dialog base that does nothing on show or dismiss once its owning activity reports it is
 * finished, and adjusts edit-text cursor and focus around those calls.
 */
package shared.app;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import java.util.Arrays;

import app.shared.activity.base.ActivityStateHolder;
import app.shared.util.BaseUIUtil;
import utils.MessageUtils;

public abstract class SafeDialog extends Dialog {
	
	/**
	 * True only for an ActivityStateHolder context whose state is finished, and the current stack
	 * is logged to trace the caller. Any other context never skips.
	 */
	public static boolean shouldSkipDismiss(Context context) {
		if (context instanceof ActivityStateHolder) {
			ActivityStateHolder holder = (ActivityStateHolder)context;
			if (holder.states().isFinished()) {
				MessageUtils.logError("Attempt to dismiss dialog with already finished activity, stack trace:" + Arrays.asList(Thread.currentThread().getStackTrace()));
				return true;
			}
		}
		return false;
	}

	public SafeDialog(Context context) {
		super(context);
	}
	
	public boolean isActivityFinished() {
		Context context = getContext();
		return shouldSkipDismiss(context);
	}
	
	@Override
	public void dismiss() {
		if (isActivityFinished())
			return;
		
		// The cursor is disabled before the window goes away, while show restores focus only after
		// super.show.
		Window window = getWindow();
		if (window != null) {
			BaseUIUtil.disableEditTextCursor(window.getDecorView());
		}
		super.dismiss();
	}
	
	@Override
	public void show() {
		if (isActivityFinished())
			return;
		
		super.show();
		
		Window window = getWindow();
		if (window != null) {
			BaseUIUtil.restoreEditableFocus(window.getDecorView());
		}
	}
}
