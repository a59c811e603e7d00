/*
 * Keeps an ordered list of notification bulletins, their read state and a "current" bulletin that
 * a listener or a popup dialog shows. Bulletins arrive through submitBulletin and are checked and
 * deduplicated in addBulletinInternal. Changes go out through notifyBulletinsChanged to an
 * activity that implements BulletinsUpdateListener. Changes to the list are posted to the main
 * thread with runOnMainThread, and a debounced handler task opens a popup dialog when no listener
 * is set. Read state is loaded from and saved to user persistent storage, and exchange resolution
 * bulletins are removed by delayed tasks.
 */
package sab.gt.shared.bulletin;

import app.config.AppServices;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import control.Control;

import app.bulletin.BulletinListener;
import app.bulletin.BulletinsUpdateListener;
import app.bulletin.LoginCallbacks;
import app.bulletin.ReadBulletinsData;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.shared.activity.login.LoginScreen;
import shared.app.BaseTwsPlatform;
import shared.app.HostCallbacks;
import shared.app.WorkerThreadManager;
import app.shared.persistent.PersistentSettingsApi;
import app.shared.persistent.UserPersistentStorage;

import utils.BulletinPredicate;
import utils.DelayedTask;
import utils.MessageUtils;
import utils.ObjectVector;

import text.CoreUtils;

import app.notify2.Bulletin;

public class BulletinsMessageHandler {
	/**
	 * Id of the current bulletin; Integer.MIN_VALUE means none, and resolveIndex then falls back
	 * to the first bulletin.
	 */
	private int currentId = Integer.MIN_VALUE;
	/**
	 * Lowest bulletin id seen since the last clear, with 0 meaning none yet; a lower incoming id
	 * wipes the list and the read state.
	 */
	private int minServerId;
	/**
	 * Set by each submitBulletin from that bulletin alone: true only for an unread popup. While it
	 * is false, scheduleRefresh posts nothing.
	 */
	private boolean refreshEnabled;

	private final HostCallbacks activityProvider;
	/**
	 * Debounced popup check run on the handler: it skips login activities and opens a dialog for
	 * the newest unread popup.
	 */
	private final Runnable popupRunnable = new Runnable() {
		@Override
		public void run() {
			final Activity activity = activityProvider.activity();
			// Login/landing screen should not display any pop-up at start of the application
			if (activity instanceof LoginCallbacks) {
				return;
			}
			final int topId = findTopPopupIdInternal();
			if (topId > -1) {
				showPopupInternal(activity, topId);
			}
		}
	};

	/**
	 * Bulletins in arrival order; new ones are appended, so higher indexes hold newer bulletins,
	 * and next/previous navigation follows that order.
	 */
	private final ObjectVector bulletins = new ObjectVector(); 

	/**
	 * Read/unread state per bulletin; replaced wholesale by loadPersistentInternal and reset
	 * whenever the list is cleared.
	 */
	private ReadBulletinsData selection = new ReadBulletinsData("");
	/**
	 * Maps each scheduled DelayedTask to its BulletinRemover so that cancelAllRemovers can cancel
	 * the timer and remove the bulletin in one pass.
	 */
	private final Map removers = new HashMap();
	/**
	 * While set, navigation goes through this listener and showPopupInternal opens no dialog.
	 */
	private BulletinListener listener;
	private Handler handler;

	/**
	 * The Handler is assigned inside a main-thread runnable because a no-argument Handler binds to
	 * the looper of the thread that creates it, so popupRunnable runs on the main thread.
	 */
	public BulletinsMessageHandler(final HostCallbacks activityProvider) {
		this.activityProvider = activityProvider;
		// The handler is created on the platform's main thread
		BaseTwsPlatform.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				handler = new Handler();
			}
		});
	}

	private void cancelAllRemovers() {
		// Cancels each pending timer and removes its bulletin at once instead of after the delay,
		// then empties the map.
		for( Iterator allEntries = removers.keySet().iterator(); allEntries.hasNext(); ) {
			DelayedTask eachDelayedTask = (DelayedTask) allEntries.next();
			eachDelayedTask.cancel();
			BulletinRemover eachBulletinRemover = (BulletinRemover) removers.get( eachDelayedTask);
			if( eachBulletinRemover != null) {
				eachBulletinRemover.removeBulletin();
			}
		}
		removers.clear();
	}

	private final class BulletinRemover implements Runnable {
		private final Bulletin bulletin;
		private BulletinRemover(Bulletin bulletin) {
			this.bulletin = bulletin;
		}

		private void removeBulletin() {
			removeBulletinInternal( bulletin);
		}

		@Override
		public void run() {
			// DelayedTask fires this off the main thread, so the removal and the listener update
			// are posted to the main thread, where the list is otherwise changed.
			BaseTwsPlatform.runOnMainThread(new Runnable() {

				@Override
				public void run() {
					removeBulletin();
					pushCurrentToListener();
				}

			});
		}
	};

	public Bulletin getBulletinById(final int bid) {
		// Negative or unknown ids give null. A hit also makes that bulletin current, which changes
		// what hasNext, hasPrevious and showAdjacent see.
		if( bid < 0) {
			return null;
		}
		final int result = bulletins.findIndex(new BulletinPredicate() {
			@Override
			public boolean accept(final Object item) {
				final Bulletin b = (Bulletin) item;
				return (b.getId().intValue() == bid);
			}

		});
		if (result > -1) {
			currentId = bid;
			return (Bulletin) bulletins.get(result);
		}
		return null;
	}

	public boolean hasBulletins() {
		return bulletins.size() > 0;
	}

	public boolean hasNext() {
		return getAdjacentBulletin(Action.NEXT) != null;
	}

	public boolean hasPrevious() {
		return getAdjacentBulletin(Action.PREVIOUS) != null;
	}

	private int findTopPopupIdInternal() {
		// Scans from the newest end, so the most recently added unread popup wins; -1 means there
		// is none.
		for( int i = bulletins.size() - 1; i > -1; i--) {
			final Bulletin b = (Bulletin)bulletins.get(i);
			if( selection.isUnread(b) && b.isPopup()) {
				return b.getId();
			}
		}
		return -1;
	}

	public void dismissBulletin(final Bulletin b) {
		// Acts only when markAsRead reports a change, so a second dismiss neither saves nor sends
		// again. Bulletin.send runs on the worker thread and is skipped when no worker exists.
		if( selection.markAsRead(b)) {
			notifyBulletinsChanged();
			savePersistentInternal();
			final WorkerThreadManager.Worker wtm = WorkerThreadManager.getWorker();
			if( wtm != null) {
				wtm.post( new Runnable() {
					@Override
					public void run() {
						Bulletin.send( b);
					}
				});
			}
		}
	}

	private Bulletin getAdjacentBulletin(final Action action) {
		// currentIndex is -1 only for an empty list. Any action other than NEXT steps back; for
		// example, with three bulletins and the current one at index 2, NEXT gives null and
		// PREVIOUS gives index 1.
		final int index = currentIndex();
		if (index < 0) {
			return null;
		}
		final int lookIndex = (action == Action.NEXT) ? index + 1 : index - 1;
		if( lookIndex >= 0 && lookIndex < bulletins.size()) {
			return (Bulletin) bulletins.get(lookIndex);
		}
		return null;
	}

    /**
     * Cancels all pending bulletin removers (removing their bulletins), saves the read state
     * to persistent storage and then clears all bulletins.
     */
    public void refreshAsync() {
        BaseTwsPlatform.runOnMainThread( new Runnable() {
            @Override
            public void run() {
                cancelAllRemovers();
                savePersistentInternal();
                clearOnMainThread();
            }
        });
    }


	/**
	 * Adds the bulletin to the Bulletins Handler.
	 *   
	 * @param b is added bulletin.
	 */
	private void addBulletinInternal(final Bulletin b) {
		final Integer bid = b.getId();
		// Invalid ids are logged and dropped, and a duplicate id is ignored before any state
		// changes.
		if( b.hasValidId()) {
			
			if( isRegistered(bid)) {
				MessageUtils.logInfo("Bulletins Handler: " + b + " igored since already registered in system.");
				return;
			}
			else {
				// The first accepted id sets the baseline, and a lower id clears all bulletins and
				// read state and becomes the new baseline. Example: after ids 50 and 51, id 3
				// empties the list and sets minServerId to 3.
				if( minServerId == 0) {
					minServerId = bid.intValue();
				} else {
					if( minServerId > bid.intValue()) {
						bulletins.clear();
						selection.reset();
						minServerId = bid.intValue();
					}
				}
			}

			if( b.hasSpecificExchanges()) {
				if( MessageUtils.isExtLogEnabled()) {
					MessageUtils.logInfo("Bulletins Handler: is received exch. specific " + b);
				}
				// Only one bulletin per exchanges string is kept: the first listed bulletin with
				// an equal string is removed (marked read, current moved) before b is appended.
				final String exch = b.getExchanges();
				Bulletin bulletinWithSameExchange = null;
				for( int i = 0; i < bulletins.size(); i++) {
					final Bulletin each = (Bulletin)bulletins.get(i);
					if( CoreUtils.stringsEqual( each.getExchanges(), exch)) {
						bulletinWithSameExchange = each;						
						break;
					}
				}
				if( bulletinWithSameExchange != null) {
					if( MessageUtils.isExtLogEnabled()) {
						MessageUtils.logInfo("Bulletins Handler: exch. specific " + b +
							" replaced " + bulletinWithSameExchange);
					}
					removeBulletinInternal(bulletinWithSameExchange);
				}
				// A resolution bulletin is removed 600000 ms (ten minutes) later; its task is kept
				// in removers so that refreshAsync can end it early.
				if (b.isResolution()) {
					if (MessageUtils.isExtLogEnabled()) {
						MessageUtils.logInfo("Bulletins Handler: FINAL exch. specific " + b + " will be removed in 10 minutes.");
					}
					final BulletinRemover remover = new BulletinRemover(b);
					final DelayedTask task = DelayedTask.schedule("Exch_Resolution_Bulletin_Remover", 600000, remover);
					removers.put(task, remover);
				}
			}

			if (b.isPopup()) {
				if(MessageUtils.isExtLogEnabled()) {
					MessageUtils.logDebug("Bulletins Handler:  added to top 'popup' " + b);
				}
				bulletins.add(b);
				/* Overtake b as current item in case of no listener provides any handle to
				 * get access to it */
				if (listener == null) {
					setCurrentIdInternal(bid.intValue());
				}
			}
			else {
				bulletins.add(b);
			}
			// Uses the refreshEnabled of the previous submit; submitBulletin updates the flag
			// afterwards and reschedules through notifyBulletinsChanged.
			scheduleRefresh();
		}
		else {
			MessageUtils.logInfo("Bulletins Handler: " + b + " igored since wrong msg server ID=" + bid);
		}
	}

	public void loadPersistentAsync() {
		BaseTwsPlatform.runOnMainThread( new Runnable() {
			@Override
			public void run() {
				loadPersistentInternal();
			}
		});
	}

	private void loadPersistentInternal() {
		final PersistentSettingsApi ps = UserPersistentStorage.getInstance();
		if( ps != null) {
			// Replaces the in-memory read state entirely; without storage the existing state is
			// kept.
			selection = ps.getBulletin();
			MessageUtils.logWithFlag( "Bulletins read data from persistent:" + selection, true);
		}
		else {
			MessageUtils.logWithFlag( "Bulletins read data omitted from persistent!", true);
		}
	}

	private void removeBulletinInternal(Bulletin b) {
		// Dismissing first marks b read, saves and notifies while b is still in the list.
		dismissBulletin(b);

		if(Control.isGlobalPaused()) {
			MessageUtils.logInfo("Bulletins Handler:  remove bulletin ID=" + b.getId() +
				"/ current ID=" + currentId);
		}
		// The new current bulletin is picked while b is still listed, so its neighbours are found
		// by b's index: next first, then previous, otherwise none. showAdjacent moves the current
		// id only when a listener is set.
		if( currentId == b.getId().intValue()) {
			final int before = this.currentId;
			boolean goToNext = hasNext();
			if(goToNext) {
				showAdjacent( BulletinsMessageHandler.Action.NEXT);
				Bulletin current = getCurrent();
				if(MessageUtils.isExtLogEnabled()) {
					MessageUtils.logDebug("Current with ID='" + before + "' has been removed and" +
						" replaced by next with id=" +
						(current != null? current.getId() : "none"));
				}
			} else {
				boolean goToPrevious = hasPrevious();
				if (goToPrevious) {
					showAdjacent( BulletinsMessageHandler.Action.PREVIOUS);
					Bulletin current = getCurrent();
					if(MessageUtils.isExtLogEnabled()) {
						MessageUtils.logDebug("Current with ID='" + before +
							"' has been removed and replaced by previous with id=" +
							(current != null? current.getId() : "none"));
					}
				}
				else {
					this.currentId = Integer.MIN_VALUE;
				}
			}
		}
		bulletins.remove(b);
		if(Control.isGlobalPaused()) {
			MessageUtils.logInfo("Bulletins Handler: " + b + " has been removed.");
		}
	}

	private void savePersistentInternal() {
		final PersistentSettingsApi ps = UserPersistentStorage.getInstance();
		// Does nothing when no persistent storage is available.
		if( ps != null) {
			ps.setLastBulletin(selection);
		}
	}

	private void showPopupInternal(final Activity activity, final int id) {
		MessageUtils.logInfo("Show bulletin dialog. Activity:" + activity + " " + (listener == null));
		// A dialog opens only with no listener and an AppCompatActivity, and the bulletin id
		// reaches the dialog in the argument bundle. The notification afterwards reposts
		// popupRunnable while refreshEnabled holds.
		if (activity != null &&
				listener == null) {
			if (id > -1) {
				if( activity instanceof AppCompatActivity) {
					final Bundle b = new Bundle();
					b.putInt( "sab.gt.act.order.orderId", id);
					final DialogFragment orderEntry = AppServices.instance().createBulletinDialog();
					orderEntry.setArguments(b);
					orderEntry.show(((AppCompatActivity)activity).getSupportFragmentManager(), "PopupBulletin");
				}
			}
			notifyBulletinsChanged();
		}
	}

	public void showAdjacent(final Action action) {
		// Without a listener nothing moves and nothing is notified.
		if (listener != null) {
			final Bulletin bulletin = getAdjacentBulletin(action);
			if (bulletin != null) {
				setCurrentIdInternal(bulletin.getId().intValue());
				listener.updateFromBulletinHandler(bulletin);
			} else {
				MessageUtils.logError("Bulletins Handler: 'Show next/prev' failed since bulletin is null.");
			}
			notifyBulletinsChanged();
		}
	}

	private void scheduleRefresh() {
		if (refreshEnabled) {
			// Removing pending callbacks first debounces bursts, so several submits within 500 ms
			// lead to a single popup check.
			handler.removeCallbacks(popupRunnable);
			handler.postDelayed(popupRunnable, 500);
		}
	}

	public void notifyBulletinsChanged() {
		final Activity activity = this.activityProvider.activity();
		// Returns early for a missing activity or the login screen, so in those cases no refresh
		// is scheduled either.
		if (activity == null) {
			return;
		}
		if (activity instanceof LoginScreen) {
			return;
		}

		if (activity instanceof BulletinsUpdateListener) {
			((BulletinsUpdateListener) activity).onBulletinsUpdated(this);
		}
		scheduleRefresh();
	}

	public int countPopupBulletins() {
		int count = 0;
		for (int i = bulletins.size() - 1; i > -1; i--) {
			final Bulletin b = (Bulletin)bulletins.get(i);
			// Counts every unread bulletin, popup or not.
			if (selection.isUnread(b)) {
				count++;
			}
		}
		return count;
	}

	public int indexOfTopPopup() {
		// Returns the first unread popup from the oldest end, else the first unread non-popup,
		// else -1. Example: [read A, unread non-popup B, unread popup C] gives 2; with C read it
		// gives 1.
		int alternative = -1;
		int i = 0;
		for (; i < bulletins.size(); i++) {
			final Bulletin bulletin = (Bulletin)bulletins.get(i);
			if (selection.isUnread(bulletin)) {
				if (bulletin.isPopup()) {
					break;
				}
				if (alternative == -1) {
					// we may find non-popup bulletins
					alternative = i;
				}
			}
		}
		if (i < bulletins.size()) {
			return i;
		}
		return alternative;
	}

	private void pushCurrentToListener() {
		if(listener == null) {
			return;
		}
		// getCurrent may fall back to the first bulletin and change currentId; with an empty list
		// the listener receives null.
		final Bulletin currBoos = this.getCurrent();
		listener.updateFromBulletinHandler( currBoos);
	}

	public void setListener(final BulletinListener listener) {
		this.listener = listener;
	}

	public boolean hasNoPopups() {
		if( bulletins.size() == 0) {
			return true;
		}
		// True only when nothing is unread, because indexOfTopPopup also returns unread
		// non-popups.
		return indexOfTopPopup() < 0;
	}

	/**
	 * Adds the received bulletin to bulletins list.
	 * @param bulletin is not null bulletin.
	 */
	public void submitBulletin(final Bulletin bulletin) {
		BaseTwsPlatform.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				addBulletinInternal(bulletin);
				pushCurrentToListener();
				// Worked out after adding and from this bulletin alone, so a read or non-popup
				// submit stops popup checks until an unread popup arrives.
				refreshEnabled = bulletin.isPopup() && BulletinsMessageHandler.this.selection.isUnread(bulletin);
				notifyBulletinsChanged();
			}
		});
	}

	public int size() {
		return bulletins.size();
	}

	public void clearOnMainThread() {
		BaseTwsPlatform.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				// Resetting minServerId to 0 lets the next bulletin set a fresh baseline.
				bulletins.clear();
				currentId = Integer.MIN_VALUE;
				minServerId = 0;
				selection.reset();
				notifyBulletinsChanged();
			}
		});
	}

	private boolean isRegistered(final Integer bid) {
		final int result = bulletins.findIndex(new BulletinPredicate() {
			@Override
			public boolean accept(Object item) {
				final Bulletin b = (Bulletin) item;
				// Boxed ids are compared with objectsEqual rather than by reference.
				return CoreUtils.objectsEqual(b.getId(), bid);
			}

		});
		return result >= 0;
	}

	private void setCurrentIdInternal(final int id) {
		currentId = id;
	}

	public Bulletin getCurrent() {
		return getCurrentOrFirst(false);
	}

	public Bulletin getCurrentOrFirst(boolean checkForHighestPriority) {
		// With checkForHighestPriority, resolveIndex also makes the top unread bulletin current.
		final int index = resolveIndex(checkForHighestPriority);
		Bulletin current;
		if (index >= 0 && index < bulletins.size()) {
			current = (Bulletin) bulletins.get(index);
		} else {
			current = null;
		}
		// An unresolved index makes the first bulletin current; an empty list yields null and an
		// error log.
		if (current == null) {
			if (bulletins.size() > 0) {
				current = (Bulletin) bulletins.get(0);
				setCurrentIdInternal(current.getId().intValue());
			} else {
				MessageUtils.logError("Bulletins Handler: Dialog has been opened without any Bulletin");
			}
		}
		return current;
	}

	public int currentIndex() {
		return resolveIndex(false);
	}

	public int resolveIndex(boolean checkForHighestPriority) {
		int idx = -1;

		// Option to search for popup or for bulletin with currently registered ID
		if (!(checkForHighestPriority || (currentId >= 0 && bulletins.size() != 0))) {
			// Return 1st element of bulletins
			idx = (bulletins.size() > 0) ? 0 : idx;
			return idx;
		}

		// Search for popup
		if (checkForHighestPriority && !hasNoPopups()) {
			idx = indexOfTopPopup();
			// Overtake ID of popup bulletin
			if (idx >= 0) {
				this.currentId = ((Bulletin)bulletins.get(idx)).getId().intValue();
			}
		}
		// Return index of bulletin with registered ID
		if (idx < 0 && currentId > 0) {
			idx = bulletins.findIndex(new BulletinPredicate() {
				@Override
				public boolean accept(Object item) {
					final Bulletin b = (Bulletin) item;
					return CoreUtils.objectsEqual(b.getId(), currentId);
				}

			});
		}
		return idx >= 0 ? idx : 0;
	}

	public enum Action {
		PREVIOUS, NEXT, START, STOP
	}
}
