package sab.gt.shared.activity.quotes;

import text.CoreUtils;

/**
 * Defines the available quotes pages
 */
public enum QuotePageType
{
	WATCHLIST("watchlist"),

	SCANNER("scanner");

	/**
	 * Returns null for a null or empty code and for any code that matches no page type; the match
	 * uses CoreUtils.stringsEqual, not a prefix or case-folded compare.
	 */
	public static QuotePageType findByCode(String code)
	{
		if (CoreUtils.isEmpty(code))
			return null;

		for (QuotePageType pageType : values())
		{
			if (CoreUtils.stringsEqual(pageType.m_pageTypeCode, code))
				return pageType;
		}

		return null;
	}

	/**
	 * Returns the code of this page type.
	 */
	public String toStream()
	{
		return m_pageTypeCode;
	}

	/*
	 * Construct a new QuotePageType.
	 *
	 * @param pageType code of the quote page type.
	 */
	private QuotePageType(String pageType)
	{
		this.m_pageTypeCode = pageType;
	}

	@Override
	public String toString() { return toStream(); }

	private final String m_pageTypeCode;
}
