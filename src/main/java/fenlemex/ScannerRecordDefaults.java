/*
 * Gives ScannerRecord implementations no-op setters, null getters and false validity, leaving only
 * getId and getLabel abstract.
 */
package fenlemex;

import java.util.List;

import sab.gt.shared.activity.quotes.QuotePageType;

public abstract class ScannerRecordDefaults implements ScannerRecord
{
	@Override
	public void setSymbol(String code)
	{

	}

	@Override
	public QuotePageType getPageType()
	{
		return null;
	}

	@Override
	public List getItems()
	{
		return null;
	}

	@Override
	public void setTitle(String title)
	{

	}

	@Override
	public String getCode()
	{
		return null;
	}

	@Override
	public boolean isValid()
	{
		// Returning false also makes the interface's default isEmptyWatchlist return false.
		return false;
	}

	@Override
	public List getFilters()
	{
		return null;
	}

	@Override
	public String getName()
	{
		// With a null name, resolveName returns null whenever the id is blank.
		return null;
	}

}
