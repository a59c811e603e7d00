/*
 * Holds the sorted list of PushMessageRow items shown by PushMessageAdapter and keeps it in step
 * with the TwsPushMessageHandler singleton. New messages arrive through listener7 and are inserted
 * and re-sorted newest first on the UI thread. reloadMessages rebuilds the whole list from the
 * handler's copy and then re-selects a row. selectPendingMessage drives the adapter's RowExpander,
 * so it only acts once the adapter is set as this model's listener.
 */
package app.push2;

import amc.table.ListState;

import app.compat.AndroidResources;

import app.shared.ui.table.ItemFilter;
import app.shared.ui.table.RecordTableModel;

import com.raltara.service.PushMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import res.StringIds2;

public class PushTableModel extends RecordTableModel {

	public boolean autoSelectPending;

	public static final String title = AndroidResources
	.getStringWithArgs(StringIds2.pushEmptyText, "${companyName}");

	public final TwsPushMessageHandler.Listener listener7 = new TwsPushMessageHandler.Listener() {

		@Override public void onMessageAdded(final PushMessage message) {
			runOnUi(new Runnable() {

				@Override public void run() {
					final PushMessageRow item = new PushMessageRow(message);
					getItems().add(item);
					Collections.sort(getItems(), getComparator());
					refreshAll();
				}
			});
		}

		// Rebuilds from the handler, which is empty after clearOnUiThread.
		@Override public void onCleared() {
			reloadMessages();
		}
	};

	@Override public String getModelName() {
		return "TwsPushTableModel";
	}

	@Override public void onClose() {
		super.onClose();
		TwsPushMessageHandler.getInstance().addListener(listener7);
		reloadMessages();
	}

	@Override public void onRefresh() {
		super.onRefresh();
		TwsPushMessageHandler.getInstance().removeListener(listener7);
	}

	public PushTableModel() {
		super(null);
		setState(ListState.EMPTY, title);
	}

	public static final Comparator RECENT_FIRST = new Comparator<PushMessageRow>() {

		@Override public int compare(PushMessageRow lhs, PushMessageRow rhs) {
			if (lhs == rhs) {
				return 0;
			}
			// The arguments are reversed so later dates sort first: if lhs is newer,
			// rhs.getDate().compareTo(lhs.getDate()) is negative and lhs comes before rhs.
			return rhs.getMessage().getDate().
					compareTo(lhs.getMessage().getDate());
		}
	};

	public static Comparator getComparator() {
		return RECENT_FIRST;
	}

	/**
	 * When set, the next selection pass selects the latest unread message
	 * if no message is selected.
	 */
	public void setAutoSelect(boolean b) {
		autoSelectPending = b;
	}

	/**
	 * Re-selects the selected message, or the latest unread one when an auto selection is pending.
	 */
	public void selectPendingMessage() {
		PushMessage message = null;
		final PushMessageAdapter adapter = (PushMessageAdapter) getListener();
		PushMessageRow selection = null;
		if (adapter != null) {
			selection = (PushMessageRow) adapter.getExpandedRow();
		}
		if (selection != null) {
			message = selection.getMessage();
		} else if (autoSelectPending) {
			message = TwsPushMessageHandler.getInstance().getLatest();
			autoSelectPending = false;
		}
		if (message != null && adapter != null) {
			final PushMessage target = message;
			int index = adapter.indexOfRow(new ItemFilter<PushMessageRow>() {
				@Override public boolean accept(PushMessageRow element) {
					// Matching by message equality finds the row even after reloadMessages has
					// replaced every row object.
					return element.getMessage().equals(target);
				}
			});
			if (index >= 0) {
				// Collapsing first leaves the target as the only expanded row.
				adapter.getExpandLogic().collapseAll(adapter.getActiveRows());
				adapter.getExpandLogic().expandAt(index, adapter.getActiveRows());
			}
		}
	}

	@SuppressWarnings ("unchecked")
	public final void reloadMessages() {
		runOnUi(new Runnable() {

			@Override public void run() {
				// Rows are built from the handler's copy before clearItems, so the model is
				// emptied and refilled within one UI-thread run.
				final List items = new ArrayList();
				TwsPushMessageHandler instance = TwsPushMessageHandler.getInstance();
				for (Iterator iterator = instance.getMessageList().iterator();
					 iterator.hasNext(); ) {
					PushMessage message = (PushMessage) iterator.next();
					items.add(new PushMessageRow(message));
				}
				clearItems();
				getItems().addAll(items);
				Collections.sort(getItems(), getComparator());
				refreshAll();
				selectPendingMessage();
			}
		});
	}
}
