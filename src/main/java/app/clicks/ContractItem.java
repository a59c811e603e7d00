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

	/** The near (left) leg's description: the spread name's part before its "-" (the whole name without one). */
	public String lDesc() {
		return legOf(0);
	}

	/** The far (right) leg's description: the spread name's part after its "-" (the whole name without one). */
	public String rDesc() {
		return legOf(1);
	}

	private String legOf(int leg) {
		String name = contract.getName();
		if (name == null) {
			return null;
		}
		String[] parts = name.split("-", 2);
		return parts.length == 2 ? parts[leg].trim() : name;
	}
}
