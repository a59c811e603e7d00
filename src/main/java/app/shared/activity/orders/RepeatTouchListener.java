/*
 * Turns press-and-hold on a step button into repeated RepeatListener.setEditMode calls carrying
 * the button's direction. A press starts a timer. Releasing before it fires gives a single step,
 * while holding starts a chain of steps that speeds up. All timer work is guarded by a shared
 * lock, and each step is posted to the Handler's thread.
 */
package app.shared.activity.orders;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public class RepeatTouchListener implements View.OnTouchListener {

    public interface RepeatListener {
		void setEditMode(boolean value);
    }

    public final AtomicInteger pressCount = new AtomicInteger();
    /**
     * The Handler is created with no looper argument, so steps run on the looper of the thread
     * that constructs this listener.
     */
    public final Handler handler = new Handler();
    public final RepeatListener listener;
    public final boolean up;
    public final Object lock = new Object();
    public Timer timer;

    public RepeatTouchListener(boolean up, RepeatListener listener) {
        this.up = up;
        this.listener = listener;
    }

	public void stop() {
		synchronized (lock) {
			cancelTimer();
		}
	}
	
	public final void cancelTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
			pressCount.set(0);
		}
	}

	@Override public boolean onTouch(View view, MotionEvent event) {
		if (view.getVisibility() != View.VISIBLE)
			return false;
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			synchronized (lock) {
				cancelTimer();
				// The timer must be re-created because it is single-run only
				timer = new Timer("Long Press-" + (up ? "UP" : "DOWN") + "-Spinner");
				// After 300 ms of holding, the first repeat fires with no further delay.
				timer.schedule(new TimerTask() { @Override public void run() {
					RepeatTouchListener.this.scheduleRepeat(false);
				}}, 300);
			}
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			synchronized (lock) {
				// A timer that is still present means this press has not been cancelled; a release
				// then gives one more step, while a cancel gives none.
				if (timer != null) {
					cancelTimer();
					if (action == MotionEvent.ACTION_UP) {
						postFire();
					}
				}
			}
		}
		return false;
	}

	public final void scheduleRepeat(boolean repeated) {
		synchronized (lock) {
			if (timer != null) {
				int delay = 0;
				if (repeated) {
					int presses = pressCount.incrementAndGet();
					// The delay shrinks by 50 ms per repeat: 450 ms after the first repeat, 400 ms
					// after the second, and from the ninth onward it stays at 50 ms.
					delay = 500 - presses * 50;
					if (delay <= 0) // move min cycle to 50 ms
						delay = 50;
				}
				timer.schedule(new TimerTask() { @Override public void run() {
					postFire();
					scheduleRepeat(true);
				}}, delay);
			}
		}
	}

    public void postFire() {
        handler.post(() -> fireListener());
    }

    public final void fireListener() {
        listener.setEditMode(up);
    }
}
