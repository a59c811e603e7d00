/*
 * Binds push message rows to a table whose rows expand in place. TableAdapter renders each row
 * through PushRowViewFactory, getView wires the details view's click to toggleExpand, and
 * toggleExpand hands the active rows to the RowExpander built by allocateExpandLogic.
 * PushRowBinder creates PushRowHolder cells and, when an expansion fails, resets the expansion
 * state of the list. PushSubscriptionSettings supplies subscription callbacks whose object-typed
 * arguments are cast to String before reaching its own methods.
 */
package app.push2;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import app.shared.activity.base.SubscriptionCallbacks;
import app.shared.ui.table.ColumnBase;
import app.shared.ui.table.RecordTableModel;
import app.shared.ui.table.RowExpander;
import app.shared.ui.table.TableAdapter;

import app.tablemodel.ListItem;

import java.util.List;

import res.LayoutIds;
import res.ViewIds;

public class PushMessageAdapter extends TableAdapter {

	public PushMessageAdapter(Activity activity, RecordTableModel model) {
		super(activity, model, LayoutIds.pushMessageRow,
				new PushRowViewFactory());
	}

	public static class PushSubscriptionSettings implements SubscriptionCallbacks {

		@Override public String currentKey() {
			return "Push Subscription Key";
		}

		@Override public String createSubscriber(ListItem item) {
			return null;
		}

		@Override public String resolveKey(String key) {
			return null;
		}

		@Override public void unsubscribeWithFlag(Object key, boolean state) {
			// The key must be a String; any other type throws ClassCastException here, as it also
			// does in subscribeWith and onUnsubscribed.
			applyToggle((String) key, state);
		}

		public void applyToggle(String key, boolean isSubscribed) {
		}

		@Override public void subscribeWith(Object key, Object value) {
			applyPair((String) key, (String) value);
		}

		public void applyPair(String key, String value) {
		}

		@Override public void onUnsubscribed(Object key) {
			setKey((String) key);
		}

		public void setKey(String key) {
		}
	}

	/**
	 * Toggles the row when its details view is clicked.
	 *
	 * @param position
	 *            to render
	 *
	 * @param convertView
	 *            recycled view
	 *
	 * @param parent
	 *            view group we are attaching to
	 *
	 * @return the view representing the item
	 */
	@Override public View getView(final int position,
								  View convertView,
								  ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		// The listener is set on every render, so a recycled view gets a click handler for its new
		// position instead of keeping the one for its old position.
		view.findViewById(ViewIds.pushDetails)
				.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						toggleExpand(position);
					}
				});
		return view;
	}

	/** Expands the row at position, or collapses it when it is the expanded one. */
	public void toggleExpand(int position) {
		List rows = getActiveRows();
		// This is an identity comparison: clicking the row that is already expanded collapses
		// every row, and clicking any other row expands that one.
		if (getExpandedRow() == rows.get(position)) {
			getExpandLogic().collapseAll(rows);
		} else {
			getExpandLogic().expandAt(position, rows);
		}
	}

	@Override public RowExpander allocateExpandLogic() {
		return new PushRowBinder();
	}

	public class PushRowBinder extends RowExpander {

		public ColumnBase createRowHolder(View view,
										  final PushMessageRow item) {
			return new PushRowViewFactory.PushRowHolder(view);
		}

		@Override public ColumnBase
		createHolder(View itemView, int viewType) {
			return new PushRowViewFactory.PushRowHolder(itemView);
		}

		@Override public ColumnBase
		createExpanderHolder(View view, ListItem item) {
			return createRowHolder(view, (PushMessageRow) item);
		}

		@Override public boolean expandAt(int index, List itemList) {
			final boolean result = super.expandAt(index, itemList);
			// When the base class reports failure, resetExpansion is applied to the same list
			// before the false result is returned.
			if (!result) {
				resetExpansion(itemList);
			}
			return result;
		}

		@Override public SubscriptionCallbacks getSubscription() {
			return new PushSubscriptionSettings();
		}
		@Override public void refresh() {
			notifyChange();
		}
	}
}
