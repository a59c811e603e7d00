package app.push2;

import android.app.Activity;

import app.bulletin.BulletinsUpdateListener;
import app.config.AppServices;

import com.raltara.service.PushJobSchedulerService;
import com.raltara.service.PushMessage;

import control.Control;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import shared.app.BaseTwsPlatform;
import app.shared.fyi.FyiDialogController;

import text.CoreUtils;

import utils.ListenerList;

/**
 * Keeps track of push messages.
 */
public class TwsPushMessageHandler {

	/**
	 * Lazily created by getInstance; the null check is not synchronized, so it assumes
	 * single-threaded first access.
	 */
	public static TwsPushMessageHandler instance;

	/**
	 * Mutated only inside Runnables posted through BaseTwsPlatform.runOnUiThread; a message
	 * already in the set is not added twice, but listeners are still told of it.
	 */
	public final Set messages = new HashSet(1);
	public final ListenerList listeners = new ListenerList();

	/**
	 * Runs on the UI thread; does nothing until AppServices is ready or when there is no FYI
	 * controller, otherwise hides the FYI dialog before telling a BulletinsUpdateListener
	 * activity.
	 */
	public static void notifyActivityUpdated() {
		BaseTwsPlatform.runOnUiThread(new Runnable() {

			@Override public void run() {
				if (AppServices.isReady()) {
					FyiDialogController dialog = AppServices.getFyiController();
					if (dialog != null) {
						Activity activity = AppServices.getCurrentActivity();
						dialog.hideDialog(activity);
						if (activity instanceof BulletinsUpdateListener) {
							((BulletinsUpdateListener) activity).onTwsPushUpdated();
						}
					}
				}
			}
		});

	}

	/**
	 * Adds a listener to table changes.
	 *
	 * @param listener
	 *            instance we wish to add
	 */
	public void addListener(final Listener listener) {
		// A listener is registered at most once; a repeat call only logs.
		if (listeners.contains(listener)) {
			PushJobSchedulerService.log("ignored duplicated subscription",
					"TwsPushMessageHandler:");
		} else {
			listeners.add(listener);
		}
	}

	/**
	 * True also when push is disabled, since countUnread then returns 0 whatever the set holds.
	 */
	public boolean isEmpty() {
		return countUnread() == 0;
	}

	/**
	 * Clearing and the listener callbacks are posted to the UI thread, while notifyActivityUpdated
	 * posts its own Runnable, so listeners may run before or after the activity refresh.
	 */
	public void clearOnUiThread() {
		BaseTwsPlatform.runOnUiThread(new Runnable() {

			@Override public void run() {
				messages.clear();
				listeners.forEachElement(new ListenerList.ElementAction() {

					@Override public void apply(Object listener) {
						((TwsPushMessageHandler.Listener) listener).onCleared();
					}
				});
			}
		});
		notifyActivityUpdated();
	}

	/**
	 * Loops through the messages and returns the most recent unread one.
	 *
	 * @return null if there is no unread message
	 */
	public PushMessage getLatest() {
		// Iterates a copy so the set may change while looping.
		final List messages = getMessageList();
		if (CoreUtils.isEmptyCollection(messages)) {
			return null;
		}
		PushMessage latest = null;
		for (final Iterator iterator = messages.iterator(); iterator.hasNext(); ) {
			final PushMessage next = (PushMessage) iterator.next();
			// Read messages are skipped; on equal dates the first one iterated wins, and set order
			// is unspecified.
			if (next.isUnread() && (latest == null || next.getDate().after(latest.getDate()))) {
				latest = next;
			}
		}
		return latest;
	}

	/**
	 * @return a copy of the current collection of messages
	 */
	public List getMessageList() {
		return new ArrayList(messages);
	}

	/**
	 * Flags the message seen, no longer new.
	 *
	 * @param message
	 *            we wish to flag
	 */
	public void markRead(final PushMessage message) {
		// Already-read messages return early, so no activity refresh is posted for them.
		if (!message.isUnread()) {
			return;
		}
		message.markSeen();
		notifyActivityUpdated();
	}

	public static void notifyChanged() {
		notifyActivityUpdated();
	}

	/**
	 * Adds a push message to the local messages, notifying all registered listeners.
	 *
	 * @param message
	 *            to add
	 */
	public void addMessage(final PushMessage message) {
		BaseTwsPlatform.runOnUiThread(new Runnable() {

			@Override public void run() {
				// Listeners and the activity are notified after the set is updated, all in the
				// same UI-thread Runnable.
				messages.add(message);
				listeners.forEachElement(new ListenerList.ElementAction() {

					@Override public void apply(Object listener) {
						((Listener) listener).onMessageAdded(message);
					}
				});
				notifyChanged();
			}
		});
	}

	public boolean removeListener(Listener listener) {
		return listeners.remove(listener);
	}

	/**
	 * Counts the unread push messages.
	 *
	 * @return the current number of unread messages, 0 when push messages are not enabled
	 */
	public int countUnread() {
		int count = 0;
		// Push disabled gives 0 even with unread messages held.
		if (!Control.getInstance().getCacheManager().isPushEnabled()) {
			return 0;
		}
		for (Iterator iterator = messages.iterator(); iterator.hasNext(); ) {
			PushMessage next = (PushMessage) iterator.next();
			if (next.isUnread()) {
				count++;
			}
		}
		return count;
	}

	public static TwsPushMessageHandler getInstance() {
		if (instance == null) {
			instance = new TwsPushMessageHandler();
		}
		return instance;
	}

	/**
	 * Interested in changes to the message table? Add a listener.
	 */
	public interface Listener {

		/**
		 * All messages in the collection have been removed.
		 */
		void onCleared();

		/**
		 * A message has been added to the collection of push messages.
		 *
		 * @param message
		 *            the added message
		 */
		void onMessageAdded(PushMessage message);
	}
}
