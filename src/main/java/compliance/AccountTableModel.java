/*
 * Header column of the account table that holds upper-cased account names for its selector and
 * builds cell holders that draw account lines. AccountTable feeds it names through setAccounts and
 * moves its selection with restoreIndex. Its header id changes once more than one name is held.
 */
package compliance;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import account.AccountAnnotateData;

import accountview.AccountLine;

import app.compat.AndroidResources;

import app.shared.ui.AnnotationButtonBinder;
import app.shared.ui.table.CellHolder;
import app.shared.ui.table.Column;
import app.shared.util.BaseUIUtil;

import app.tablemodel.ListItem;

import res.ColorIds;
import res.StringIds2;
import res.ViewIds;

import text.CoreUtils;

/**
 * Header column of the account table.
 */
public class AccountTableModel extends Column
{
	public AccountTableModel()
	{
		super(50, 5, ViewIds.Z6, new String[]{AndroidResources.getString(StringIds2.mq)});
	}

	@Override
	public int getHeaderId()
	{
		// With more than one account name, the header takes the id that AccountTable gives its
		// secondary view in assignViewIds. A single name or none keeps the column's own id.
		return hasMultipleValues() ? ViewIds.ll : super.getHeaderId();
	}

	@Override
	public boolean isMinWidthEnforced()
	{
		return false;
	}

	/** Puts the selection back to a kept index (not saved as a user choice); an index past the accounts is ignored. */
	public void restoreIndex(int index)
	{
		// Only the upper bound is checked: with three accounts, index 2 is taken and index 3
		// leaves the selection as it was.
		if( index < getValues().size())
			selectedIndex = index;
	}

	public void setAccounts(String... accounts)
	{
		// The selection index is not touched here. AccountTable.refreshSelection moves it back to
		// 0 when the new list is shorter than the selection.
		getValues().clear();

		for( String account : accounts)
			getValues().add(account.toUpperCase());
	}

	@Override
	public CellHolder createCell(View cellView)
	{
		return new AccountHeaderHolder(cellView);
	}

/**
 * Cell holder for an account row.
 */
public static class AccountHeaderHolder extends CellHolder
{
	public TextView  nameView;
	public TextView  valueView;
	public ImageView iconView;
	public View      rowView;

	public AccountHeaderHolder(View cellView)
	{
		super(cellView);
		nameView = (TextView) cellView.findViewById(ViewIds.A1);
		valueView = (TextView) cellView.findViewById(ViewIds.r2);
		iconView = (ImageView) cellView.findViewById(ViewIds.s2);
		rowView = cellView;
	}

	@Override
	public void updateValue(ListItem item)
	{
		// Only AccountLine items are drawn. Any other item leaves the cell unchanged.
		if( !(item instanceof AccountLine))
			return;

		AccountLine data = (AccountLine) item;

		nameView.setText(data.getName());

		String value = data.getValue();

		valueView.setText(value);
		// An empty value hides the value view instead of showing a blank field.
		valueView.setVisibility(CoreUtils.isNotEmpty(value) ? View.VISIBLE : View.GONE);

		AccountAnnotateData annotation = data.getAccount();

		// Rows whose annotation has this type get the theme color. Every other row, including one
		// with no annotation, is set back to transparent, so no earlier tint stays on the view.
		if( annotation != null && "af.foh".equals(annotation.getType()))
			rowView.setBackgroundColor(BaseUIUtil.getViewThemeColor(rowView, ColorIds.m0));
		else
			rowView.setBackgroundColor(Color.TRANSPARENT);

		// The binder is called even when the annotation is null, and gets the page name and the
		// line's name with it.
		AnnotationButtonBinder.bind(annotation, rowView, iconView, "AccountPage", data.getName());
	}
}
}
