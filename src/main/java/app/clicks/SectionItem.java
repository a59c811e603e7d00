/*
 * Model for one section row, view value 0: its date, its list of MonthItem entries, and the saved
 * scroll state of its nested month list, which PortfolioAdapter writes via saveState and reapplies
 * on bind. resetState drops that state and collapses every month. Collapsing clears the selected
 * flag of the month and of each contract in its upper and lower lists.
 */
package app.clicks;

import android.os.Parcelable;

import java.util.Date;
import java.util.List;

import chain.SectionData;

public class SectionItem extends ValueBox {
	public final Date date;
	public final List contracts;
	public Parcelable savedState;

	public SectionItem(SectionData sectionData, List contracts) {
		super(0);
		this.date = new Date(sectionData.getTimestamp());
		this.contracts = contracts;
	}

	public List getContracts() {
		return contracts;
	}

	public Parcelable getSavedState() {
		return savedState;
	}

	public void setSavedState(Parcelable savedState) {
		this.savedState = savedState;
	}

	public void resetState() {
		savedState = null;
		contracts.forEach(month -> {
			collapseMonth((MonthItem) month);
		});
	}

	public Date getDate() {
		return date;
	}

	public static void collapseMonth(MonthItem month) {
		month.setExpanded(false);
		month.setSelected(false);
		month.getUpperRows().forEach(contractItem -> {
			clearContractSelection((ContractItem) contractItem);
		});
		month.getLowerRows().forEach(contractItem -> {
			unselectContract((ContractItem) contractItem);
		});
	}

	public static void clearContractSelection(ContractItem contractItem) {
		contractItem.setSelected(false);
	}

	public static void unselectContract(ContractItem contractItem) {
		contractItem.setSelected(false);
	}
}
