/*
 * Creates and fills the cell for a push message row. createCell builds a PushRowHolder, which
 * looks up the title, body, details, chevron and expanded-area views once. updateValue then binds
 * a PushMessageRow's text, followed by its expanded and read state.
 */
package app.push2;

import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import com.raltara.service.PushMessage;

import app.shared.ui.component.Chevron;
import app.shared.ui.component.ChevronView;
import app.shared.ui.table.Column;
import app.shared.ui.table.ColumnBase;
import app.shared.util.BaseUIUtil;

import app.tablemodel.ListItem;

import res.ViewIds;

public class PushRowViewFactory extends Column {

	public static class PushRowHolder extends ColumnBase {

		public final TextView bodyView;
		public final ChevronView chevronView;
		public final View expandedContainer;
		public final TextView detailsView;
		public final TextView subtitleView;
		public final TextView titleView;
		public final TextView footerView;

		public PushRowHolder(View itemView) {
			super(itemView);
			titleView = (TextView) itemView.findViewById(ViewIds.pushTitle);
			subtitleView = (TextView) itemView.findViewById(ViewIds.pushSubtitle);
			bodyView = (TextView) itemView.findViewById(ViewIds.pushText);
			detailsView = (TextView) itemView.findViewById(ViewIds.pushDetails);
			chevronView = (ChevronView) itemView.findViewById(ViewIds.pushChevron);
			footerView = (TextView) itemView.findViewById(ViewIds.pushFooter);
			expandedContainer = itemView.findViewById(ViewIds.pushExpandedArea);

			// Hide any fields we are not using
			subtitleView.setVisibility(View.GONE);
			footerView.setVisibility(View.GONE);

			// The holder starts in the collapsed, bold state that a null item yields, before any
			// message is bound.
			updateExpanded(null);
		}

		public final void updateExpanded(PushMessageRow item) {
			// A row counts as expanded only when it is highlighted. An expanded row turns the
			// chevron up, shows the details and passes true for the expanded area.
			final boolean expand = item != null && item.isHighlighted();
			chevronView.setDirection(
					expand ? Chevron.Direction.UP
							   : Chevron.Direction.DOWN);
			detailsView.setVisibility(expand ? View.VISIBLE
													 : View.GONE);
			BaseUIUtil.setInvisibleOrVisible(expandedContainer, expand);

			// Bold marks unread messages; a null item is also bold, so a fresh holder looks unread
			// until a message is bound.
			int style = item == null || item.getMessage().isUnread()
						? Typeface.BOLD
						: Typeface.NORMAL;

			bodyView.setTypeface(Typeface.SERIF, style);
		}

		public void bindMessage(PushMessageRow item) {
			final PushMessage message = item.getMessage();

			titleView.setText(message.getTitle());
			bodyView.setText(message.getText());
			detailsView.setText(message.getDetails());
			updateExpanded(item);
		}

		@Override public void updateValue(ListItem item) {
			// Callers must pass a PushMessageRow; any other ListItem type throws
			// ClassCastException.
			final PushMessageRow row = (PushMessageRow) item;
			bindMessage(row);
		}
	}

	@Override public ColumnBase createCell(View container) {
		return new PushRowHolder(container);
	}
}
