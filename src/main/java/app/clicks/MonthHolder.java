/*
 * Keeps the title, day, label and divider views of one month cell and reports a tap on the cell as
 * its adapter position. MonthAdapter fills the views and creates each holder with itself as the
 * listener.
 */
package app.clicks;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import res.ViewIds;

import utils.MessageUtils;

public class MonthHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
	public MonthClickListener listener;
	public TextView monthTitle;
	public View divider;
	public TextView dateText;
	public TextView labelText;

	public MonthHolder(RelativeLayout view, MonthClickListener listener) {
		super(view);
		monthTitle = view.findViewById(ViewIds.MONTH_TITLE);
		dateText = view.findViewById(ViewIds.MONTH_DATE);
		labelText = view.findViewById(ViewIds.MONTH_LABEL);
		divider = view.findViewById(ViewIds.MONTH_DIVIDER);
		view.setOnClickListener(this);
		this.listener = listener;
	}

	public TextView getDateText() {
		return dateText;
	}

	public TextView getLabelText() {
		return labelText;
	}

	public View getDivider() {
		return divider;
	}

	public TextView getMonthTitle() {
		return monthTitle;
	}

	@Override
	public void onClick(View v) {
		// A tap during a data change yields NO_POSITION. It is logged rather than passed on, so
		// the month listener never sees -1.
		int index = getAdapterPosition();
		if (index != RecyclerView.NO_POSITION) {
			listener.onMonthClicked(index);
		} else {
			MessageUtils.logWarning("BackMonth was clicked, however it hasn't got posotion yet. Click while UI is in state could cause this.");
		}
	}

	public interface MonthClickListener {

		void onMonthClicked(int position);
	}
}
