package app.shared.activity.base;

import app.requests.RequestCallback;
import app.shared.ui.table.ImageItem;
import app.shared.ui.table.TableCell;

/**
 * Receives the result of a request for an expanded row's data: a table cell (from
 * ExpandedRowSubscription) or an image row (from PdfExpandedRowSubscription). Implementations
 * override the overload for the data they are given.
 */
public interface ExpandedRowDataListener {
 
	public default void onExpandedRowDataUpdate(RequestCallback requestCall) {
		if (requestCall instanceof TableCell) {
			onExpandedRowDataUpdate((TableCell) requestCall);
		} else if (requestCall instanceof ImageItem) {
			onExpandedRowDataUpdate((ImageItem) requestCall);
		}
	}

	public default void onExpandedRowDataUpdate(TableCell cell) {
	}

	public default void onExpandedRowDataUpdate(ImageItem item) {
	}
}
