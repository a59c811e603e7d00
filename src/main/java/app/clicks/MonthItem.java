/*
 * Model for one month entry, with view value 1, holding its date, its label source and two lists
 * of contract rows. PortfolioAdapter inserts upperRows as soon as the month is opened and
 * lowerRows only through the expander row. expanded marks the opened month; selected marks the
 * month that owns the chosen contract.
 */
package app.clicks;

import java.util.ArrayList;
import java.util.Date;

import chain.MonthData;

public class MonthItem extends ValueBox {
	public ArrayList lowerRows;
	public boolean selected;
	public ArrayList upperRows;
	public MonthData monthData;
	public Date monthDate;
	public boolean expanded;

	public MonthItem(MonthData monthData, ArrayList upperRows, ArrayList lowerRows) {
		super(1);
		this.monthData = monthData;
		this.monthDate = new Date(monthData.getTimestamp().longValue());
		this.upperRows = upperRows;
		this.lowerRows = lowerRows;
		this.expanded = false;
		this.selected = false;
	}

	public String getLabel() {
		return monthData.getLabel();
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isSelected() {
		return selected;
	}

	public Date getMonthDate() {
		return monthDate;
	}

	public ArrayList getLowerRows() {
		return lowerRows;
	}

	public ArrayList getUpperRows() {
		return upperRows;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	public boolean isExpanded() {
		return expanded;
	}
}
