/*
 * Keeps the views of the row that shows or hides a month's extra contract rows: a label, a chevron
 * and a clickable strip. Only the strip, not the whole item view, takes taps. A tap reports the
 * row's position and the expanded flag to the listener, which inserts or removes the rows.
 */
package app.clicks;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.shared.ui.component.ChevronView;

import res.ViewIds;

import utils.MessageUtils;

public class ExpanderHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
	public LinearLayout expanderRow;
	public TextView expanderLabel;
	public ChevronView chevron;
	public ExpanderListener listener;
	/**
	 * Starts true, and PortfolioAdapter resets it when binding collapsed and expanded rows. It
	 * holds what the next tap asks for, not what is shown, so a collapsed row carries true.
	 */
	public boolean expanded;

	public ExpanderHolder(RelativeLayout view, ExpanderListener listener) {
		super(view);
		expanderRow = view.findViewById(ViewIds.EXPANDER_ROW);
		expanderLabel = view.findViewById(ViewIds.EXPANDER_LABEL);
		expanded = true;
		chevron = view.findViewById(ViewIds.EXPANDER_CHEVRON);
		this.listener = listener;
		expanderRow.setOnClickListener(this);
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	public ChevronView getChevron() {
		return chevron;
	}

	public LinearLayout getExpanderRow() {
		return expanderRow;
	}

	public TextView getExpanderLabel() {
		return expanderLabel;
	}

	@Override
	public void onClick(View v) {
		int index = getAdapterPosition();
		if (index != RecyclerView.NO_POSITION) {
			listener.onExpanderToggled(index, expanded);
		} else {
			MessageUtils.logWarning("ContractExpander was clicked, however it hasn't got posotion yet. Click while UI is in state could cause this.");
		}
	}

	public interface ExpanderListener {

		void onExpanderToggled(int position, boolean expanded);
	}
}
