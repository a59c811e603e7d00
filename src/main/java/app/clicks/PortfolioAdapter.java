/*
 * Drives the main contract list, a flat list of ValueBox rows whose value is the view type. Each
 * section row holds a month list. Opening a month first strips every contract and expander row,
 * then inserts the month's upper rows and one expander row under its section, and the expander can
 * add the lower rows. The host's ClickState keeps the opened month as a (section row, month index)
 * point and counts the inserted rows. restoreSelection rebuilds those rows from that state at
 * construction.
 */
package app.clicks;

import android.graphics.Point;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import res.LayoutIds;
import res.StringIds;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.shared.ui.component.Chevron;

import utils.DateFormats;

// View types: 0 section, 1 month, 2 contract, 3 collapsed expander, 4 expanded expander, 5 hidden expander
public class PortfolioAdapter extends RecyclerView.Adapter implements SortHeaderHolder.ScrollCallback, ExpanderHolder.ExpanderListener, ContractHolder.ContractClickListener {

	/**
	 * A copy of the constructor's list, so row inserts and removals leave the caller's list
	 * unchanged. It must hold only SectionItem rows at that point, because restoreSelection casts
	 * every entry to SectionItem.
	 */
	public final List items;
	/**
	 * Every MonthAdapter created while binding section rows. They are kept so each selection
	 * change can call notifyDataSetChanged on all of them.
	 */
	public final ArrayList adapters;
	public final PortfolioAdapter.PortfolioHost host;
	/**
	 * The chosen contract and the month holding it. resetSelection clears both.
	 */
	public ContractItem activeContract;
	public MonthItem activeMonth;
	/**
	 * The month whose rows are currently inserted. Contract and expander rows exist only after it
	 * is set, and onContractClicked relies on that.
	 */
	public MonthItem currentMonth;

	public PortfolioAdapter(List items, PortfolioAdapter.PortfolioHost host, ClickState state) {
		this.items = new ArrayList(items);
		this.host = host;
		this.adapters = new ArrayList();
		if (state != null) {
			restoreSelection(state);
		}
	}

	@Override
	public void saveState(int scrollPosition, Parcelable state) {
		SectionItem section = (SectionItem) items.get(scrollPosition);
		section.setSavedState(state);
	}

	@Override
	public void onExpanderToggled(int index, boolean expanded) {
		// expanded is the tapped holder's flag: true on a collapsed expander (3) and false on an
		// expanded one (4). Nothing happens when no month is open or it has no lower list.
		if (currentMonth != null) {
			ArrayList lower = currentMonth.getLowerRows();
			if (lower != null) {
				if (expanded) {
					((ValueBox) items.get(index)).setValue(4);
					notifyItemChanged(index);
					// Inserting each lower row at index + i pushes the expander down. With the
					// expander at 10 and 3 lower rows, the rows land at 10, 11 and 12, the
					// expander moves to 13, and 13 is scrolled to.
					for (int i = 0; i < lower.size(); i++) {
						items.add(index + i, (ValueBox) lower.get(i));
						notifyItemInserted(index + i);
						host.getUIState().incrementCount();
					}
					host.scrollTo(index + lower.size());
				} else {
					((ValueBox) items.get(index)).setValue(3);
					notifyItemChanged(index);
					// the lower rows sit directly above the expander row
					for (int i = 0; i < lower.size(); i++) {
						// This walks upward from the row just above the expander. In the same
						// example, a tap on 13 removes 12, 11 and 10, leaving the expander at 10,
						// and the click count drops by one per row.
						items.remove(index - 1 - i);
						notifyItemRemoved(index - 1 - i);
						host.getUIState().decrementCount();
					}
				}
			}
		}
	}

	/**
	 * Undoes the current choice in order. Transient rows go before clearCurrentSelection, because
	 * the stored point's x indexes the list without them.
	 */
	public void resetSelection() {
		if (activeMonth != null) {
			activeMonth.setSelected(false);
		}
		for (MonthAdapter adapter : (ArrayList<MonthAdapter>) adapters) {
			adapter.notifyDataSetChanged();
		}
		// indexOf gives -1 when no contract is active. removeTransientRows never lowers a -1
		// start, since no index is below it.
		int selectedRow = items.indexOf(activeContract);
		removeTransientRows(selectedRow);
		clearCurrentSelection();
		if (activeContract != null) {
			activeContract.setSelected(false);
			int selectedItem = items.indexOf(activeContract);
			if (selectedItem > -1) {
				notifyItemChanged(selectedItem);
			}
		}
		activeMonth = null;
		activeContract = null;
	}

	// Removes contract and expander rows and returns the start position shifted by the rows removed before it
	public final int removeTransientRows(int startPosition) {
		int currentPosition = startPosition;
		// Walking from the end keeps the indexes still to be visited valid after each removal.
		// Only removals below the start position shift it: start 7 with rows removed at 9, 4 and 3
		// returns 5.
		for (int i = items.size() - 1; i > -1; i--) {
			if ((((ValueBox) items.get(i)).getValue() == 2) || (((ValueBox) items.get(i)).getValue() == 3) || (((ValueBox) items.get(i)).getValue() == 4) || (((ValueBox) items.get(i)).getValue() == 5)) {
				items.remove(i);
				notifyItemRemoved(i);
				host.getUIState().decrementCount();
				if (i < currentPosition) {
					currentPosition--;
				}
			}
		}
		return currentPosition;
	}

	public void clearCurrentSelection() {
		// A -1 in either coordinate means no month is open. Otherwise x is a section row and y a
		// month index within it, valid in the list without transient rows, which is why both
		// callers remove those rows first.
		Point clickPoint = host.getUIState().getLastClickedPoint();
		if (clickPoint.x > -1 && clickPoint.y > -1) {
			MonthItem clicked = (MonthItem) ((SectionItem) items.get(clickPoint.x)).getContracts().get(clickPoint.y);
			clicked.setExpanded(false);
		}
	}

	/**
	 * Runs from the constructor before the list is attached, so no notify calls are made. The
	 * saved count is read, then zeroed, because every row inserted here is counted again.
	 */
	public final void restoreSelection(ClickState state) {
		Point active = state.getLastClickedPoint();
		int savedClickCount = state.getClickCount();
		state.setClickCount(0);
		// The point is used only when it falls inside items and inside that section's month list.
		// Otherwise nothing is inserted and the count stays 0.
		if (active.x > -1 && active.y > -1 && items.size() > active.x && ((SectionItem) items.get(active.x)).getContracts().size() > active.y) {
			currentMonth = (MonthItem) ((SectionItem) items.get(active.x)).getContracts().get(active.y);
			currentMonth.setExpanded(true);
			// This search runs before any row is inserted, since it casts each entry of items to
			// SectionItem. The active contract is looked for in the upper rows first and in the
			// lower rows only if none there is selected.
			Iterator sectionIterator = items.iterator();

			while (sectionIterator.hasNext()) {
				Object item = sectionIterator.next();
				Iterator monthIterator = ((SectionItem) item).getContracts().iterator();

				while (monthIterator.hasNext()) {
					Object contract = monthIterator.next();
					if (((MonthItem) contract).isSelected()) {
						activeMonth = (MonthItem) contract;
						Iterator contractIterator = ((MonthItem) contract).getUpperRows().iterator();

						while (contractIterator.hasNext()) {
							ContractItem contractItem = (ContractItem) contractIterator.next();
							if (contractItem.isSelected()) {
								activeContract = contractItem;
								break;
							}
						}
						if (activeContract == null) {
							contractIterator = ((MonthItem) contract).getLowerRows().iterator();

							while (contractIterator.hasNext()) {
								ContractItem contractItem = (ContractItem) contractIterator.next();
								if (contractItem.isSelected()) {
									activeContract = contractItem;
									break;
								}
							}
						}
					}
				}
			}

			ArrayList upper = currentMonth.getUpperRows();
			for (int i = 0; i < upper.size(); i++) {
				items.add(active.x + 1 + i, (ValueBox) upper.get(i));
				state.incrementCount();
			}

			ArrayList lower = currentMonth.getLowerRows();
			if ((lower != null) && (!lower.isEmpty())) {
				// The saved count shows whether the lower rows were open. With 2 upper and 3 lower
				// rows, a collapsed month counts 3 (upper rows plus the expander) and an open one
				// 6. Only a count above 3 reinserts the lower rows with an expanded expander (4).
				if (savedClickCount > upper.size() + 1) {
					for (int i = 0; i < lower.size(); i++) {
						items.add(active.x + upper.size() + 1 + i, (ValueBox) lower.get(i));
						state.incrementCount();
					}
					items.add((active.x + upper.size() + lower.size()) + 1, new ValueBox(4));
					state.incrementCount();
				} else {
					items.add(active.x + upper.size() + 1, new ValueBox(3));
					state.incrementCount();
				}
			} else {
				// A month without lower rows still gets an expander row, value 5, which binding
				// hides.
				items.add(active.x + upper.size() + 1, new ValueBox(5));
				state.incrementCount();
			}
		}
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public int getItemViewType(int position) {
		// SectionItem gives 0, MonthItem 1 and ContractItem 2. Expander rows are plain ValueBox
		// entries holding 3, 4 or 5.
		return ((ValueBox) items.get(position)).getValue();
	}

	@Override
	public void onPositionScrolled(int itemPosition, int clickPosition) {
		// itemPosition is a section row and clickPosition a month index within it. Removing the
		// old rows can move the section up, so the returned position is used from here on.
		itemPosition = removeTransientRows(itemPosition);

		clearCurrentSelection();
		currentMonth = (MonthItem) ((SectionItem) items.get(itemPosition)).getContracts().get(clickPosition);
		currentMonth.setExpanded(true);
		for (MonthAdapter adapter : (ArrayList<MonthAdapter>) adapters) {
			adapter.notifyDataSetChanged();
		}
		// Stored with the adjusted position, which is the list without transient rows that
		// clearCurrentSelection expects.
		host.getUIState().setLastClickedPoint(new Point(itemPosition, clickPosition));
		ArrayList upper = currentMonth.getUpperRows();
		for (int i = 0; i < upper.size(); i++) {
			items.add(itemPosition + 1 + i, (ValueBox) upper.get(i));
			notifyItemInserted(itemPosition + 1 + i);
			host.getUIState().incrementCount();
		}

		ArrayList lower = currentMonth.getLowerRows();
		// For a section at 4 with 2 upper rows, those rows go to 5 and 6 and the expander to 7,
		// which is then scrolled to. The expander is 5 when there are no lower rows and collapsed
		// (3) otherwise.
		items.add(itemPosition + upper.size() + 1, new ValueBox((lower == null || lower.isEmpty()) ? 5 : 3));
		notifyItemInserted(itemPosition + upper.size() + 1);
		host.getUIState().incrementCount();

		host.scrollTo(itemPosition + upper.size() + 1);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		switch (((ValueBox) items.get(position)).getValue()) {
			case 0:
				SectionItem sectionBox = (SectionItem) items.get(position);
				SortHeaderHolder section = (SortHeaderHolder) holder;

				section.getLabelView().setText(DateFormats.monthFormat.format(sectionBox.getDate()).toUpperCase());
				section.getValueView().setText(DateFormats.dayFormat.format(sectionBox.getDate()));
				section.getNoteView().setText(DateFormats.yearFormat.format(sectionBox.getDate()));

				// Rows after the last clicked section have the click count added before the parity
				// test. With x at 2 and 3 counted rows, a section at 6 is tested as 9 and marked
				// selected.
				int targetPosition = host.getUIState().getLastClickedPoint().x;
				if (position > targetPosition) {
					position = position + host.getUIState().getClickCount();
				}
				section.setSelected(position % 2 != 0);

				// A recycled holder keeps its MonthAdapter, which is pointed at this section's
				// months. A new adapter takes the section holder as listener and is recorded in
				// adapters so later refreshes reach it.
				MonthAdapter adapter = (MonthAdapter) section.getRecycler().getAdapter();
				List contracts = sectionBox.getContracts();
				if (adapter != null) {
					adapter.setItems(contracts);
				} else {
					adapter = new MonthAdapter(contracts, section);
					adapters.add(adapter);
				}
				section.getRecycler().setAdapter(adapter);
				section.getLayoutManager().onRestoreInstanceState(sectionBox.getSavedState());
				break;
			case 2:
				DateFormat formatter = DateFormats.getLocalizedDateFormat();
				ContractItem contractItem = (ContractItem) items.get(position);
				ContractHolder contractHolder = (ContractHolder) holder;
				contractHolder.getStartDateText().setText(formatter.format(contractItem.getStartDate()));
				contractHolder.getEndDateText().setText(formatter.format(contractItem.getEndDate()));
				TextView code = contractHolder.getCodeText();
				TextView description = contractHolder.getDescriptionText();
				// Clearing the text and hiding the view keeps a recycled row from showing another
				// contract's code or description.
				if (contractItem.getCode() != null) {
					code.setText(contractItem.getCode());
					code.setVisibility(View.VISIBLE);
				} else {
					code.setText("");
					code.setVisibility(View.GONE);
				}
				if (contractItem.getDescription() != null) {
					description.setText(contractItem.getDescription());
					description.setVisibility(View.VISIBLE);
				} else {
					description.setText("");
					description.setVisibility(View.GONE);
				}
				break;
			case 3:
				ExpanderHolder expanderCollapsedHolder = (ExpanderHolder) holder;
				// The holder's flag is set opposite to what is shown. A tap on a collapsed row
				// then asks to expand, and a tap on an expanded row asks to collapse.
				expanderCollapsedHolder.setExpanded(true);
				expanderCollapsedHolder.getChevron().setDirection(Chevron.Direction.DOWN);
				expanderCollapsedHolder.getExpanderLabel().setText(StringIds.EXPAND_LABEL);
				expanderCollapsedHolder.getExpanderRow().setVisibility(View.VISIBLE);
				break;
			case 4:
				ExpanderHolder expanderExpandedHolder = (ExpanderHolder) holder;
				expanderExpandedHolder.setExpanded(false);
				expanderExpandedHolder.getChevron().setDirection(Chevron.Direction.UP);
				expanderExpandedHolder.getExpanderLabel().setText(StringIds.COLLAPSE_LABEL);
				expanderExpandedHolder.getExpanderRow().setVisibility(View.VISIBLE);
				break;
			case 5:
				((ExpanderHolder) holder).getExpanderRow().setVisibility(View.GONE);
				break;
			default:
				break;
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater inflater;
		RelativeLayout view;
		// Types 3, 4 and 5 share one expander layout and differ only in binding. Any other type
		// outside 0 and 2, including 1, throws.
		switch (viewType) {
			case 0:
				inflater = LayoutInflater.from(parent.getContext());
				view = (RelativeLayout) inflater.inflate(LayoutIds.SECTION_LAYOUT, parent, false);
				return new SortHeaderHolder(view, parent.getContext(), this);
			case 2:
				inflater = LayoutInflater.from(parent.getContext());
				view = (RelativeLayout) inflater.inflate(LayoutIds.CONTRACT_LAYOUT, parent, false);
				return new ContractHolder(view, this);
			case 3:
			case 5:
			case 4:
				inflater = LayoutInflater.from(parent.getContext());
				view = (RelativeLayout) inflater.inflate(LayoutIds.EXPANDER_LAYOUT, parent, false);
				return new ExpanderHolder(view, this);
			default:
				throw new IllegalArgumentException("Unknown view type: " + viewType);
		}
	}

	@Override
	public void onContractClicked(final int index) {
		// Contract rows exist only alongside currentMonth, so it is set here. The month at the
		// last clicked point becomes activeMonth. The previous contract row is deselected and
		// redrawn, and the tapped one is selected, redrawn and handed to the host.
		if (activeMonth != null) {
			activeMonth.setSelected(false);
		}
		currentMonth.setSelected(true);
		Point clicked = host.getUIState().getLastClickedPoint();
		activeMonth = (MonthItem) ((SectionItem) items.get(clicked.x)).getContracts().get(clicked.y);
		for (MonthAdapter adapter : (ArrayList<MonthAdapter>) adapters) {
			adapter.notifyDataSetChanged();
		}
		if (activeContract != null) {
			activeContract.setSelected(false);
			int selectedIndex = items.indexOf(activeContract);
			if (selectedIndex > -1) {
				notifyItemChanged(selectedIndex);
			}
		}
		ContractItem newActiveContract = (ContractItem) items.get(index);
		newActiveContract.setSelected(true);
		notifyItemChanged(index);
		activeContract = newActiveContract;
		host.onContractChosen((ContractItem) items.get(index));
	}

	public interface PortfolioHost {

		void onContractChosen(ContractItem contract);

		ClickState getUIState();

		void scrollTo(int index);
	}
}
