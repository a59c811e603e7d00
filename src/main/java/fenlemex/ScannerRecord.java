package fenlemex;

import java.util.List;

import sab.gt.shared.activity.quotes.QuotePageType;

import text.CoreUtils;

public interface ScannerRecord
{
	String getId();
	void setTitle(String title);
	QuotePageType getPageType();
	List getItems();
	String getLabel();

	String getName();

	String getCode();
	void setSymbol(String code);
	boolean isValid();

	List getFilters();

	/**
	 * Id and label of the stored (cloud) entry; a record not tied to a stored entry keeps neither.
	 */
	default void setId(String id)
	{
	}

	default void setLabel(String label)
	{
	}

	/** Whether this is a watchlist page with nothing in it (the check isValid makes). */
	default boolean isEmptyWatchlist()
	{
		return isValid();
	}

	/**
	 * Starts from the id and may replace it with getName(), depending on the blank check.
	 */
	default String resolveName()
	{
		String _id = getId();
		String _name = _id;

		if (!CoreUtils.isNotBlank(_name))
			_name = getName();

		return _name;
	}
}
