/*
 * Feeds one section's list of MonthItem entries into its nested month cells and passes their taps
 * on. onCreateViewHolder makes the adapter itself each holder's listener, and onMonthClicked
 * relays the index within this month list to the listener given at construction. setItems swaps
 * the backing list when a recycled section view shows another section. It sends no change
 * notification; the section binder reattaches the adapter right after.
 */
package app.clicks;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import res.LayoutIds;

import java.util.List;

import app.shared.util.BaseUIUtil;

import utils.DateFormats;

public class MonthAdapter extends RecyclerView.Adapter implements MonthHolder.MonthClickListener {

	public final MonthHolder.MonthClickListener listener;
	public List items;

	public MonthAdapter(List items, MonthHolder.MonthClickListener listener) {
		this.items = items;
		this.listener = listener;
	}

	public void setItems(List items) {
		this.items = items;
	}

	public void bindMonth(MonthHolder holder, int position) {
		holder.getMonthTitle().setText(DateFormats.monthFormat.format(((MonthItem) items.get(position)).getMonthDate()).toUpperCase());
		holder.getDateText().setText(DateFormats.dayFormat.format(((MonthItem) items.get(position)).getMonthDate()));
		holder.getLabelText().setText(((MonthItem) items.get(position)).getLabel());
		// A month's divider is visible only while that month is expanded. The outer adapter
		// therefore refreshes every month adapter whenever expansion or selection changes.
		BaseUIUtil.setVisibleOrGone(holder.getDivider(), ((MonthItem) items.get(position)).isExpanded());
	}

	@Override
	public MonthHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		RelativeLayout view = (RelativeLayout) inflater.inflate(LayoutIds.MONTH_LAYOUT, parent, false);
		return new MonthHolder(view, this);
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindMonth((MonthHolder) holder, position);
	}

	@Override
	public void onMonthClicked(int index) {
		listener.onMonthClicked(index);
	}
}
