package app.clicks;

import java.util.Date;

import chain.ContractData;

/**
 * View type 2 in the portfolio list. The dates are epoch milliseconds.
 */
public class ContractItem extends ValueBox {
	public Date endDate;
	public boolean selected;
	public ContractData contract;
	public Date startDate;

	public ContractItem(ContractData contract, long startDate, long endDate) {
		super(2);
		this.contract = contract;
		this.startDate = new Date(startDate);
		this.endDate = new Date(endDate);
		this.selected = false;
	}

	public Date getEndDate() {
		return endDate;
	}

	public String getName() {
		return contract.getName();
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isSelected() {
		return selected;
	}

	public String getCode() {
		return contract.getConid();
	}

	public String getDescription() {
		return contract.getLongName();
	}

	public String getCategory() {
		return contract.getStrategy();
	}
}
