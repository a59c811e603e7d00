/*
 * Maps a contract id to a long-positions or short-positions section marker. get returns the
 * constant whose conid matches, and null for a null descriptor or any other id. Both constants
 * share type 1.
 */
package app.activity.exercise;

import app.contract2.ContractDescriptor;

enum OptionExerciseListSectionRowType
{
	LONG_POSITIONS_SECTION(1, -123),
	SHORT_POSITIONS_SECTION(1, -234);

	private final int m_type;
	private final int m_conid;

	OptionExerciseListSectionRowType(int type, int conid)
	{
		m_type = type;
		m_conid = conid;
	}

	public static OptionExerciseListSectionRowType get(ContractDescriptor descriptor)
	{
		if (descriptor == null)
		{
			return null;
		}
		final int conid = descriptor.getConId();
		for (OptionExerciseListSectionRowType row : values())
		{
			if (row.conid() == conid)
			{
				return row;
			}
		}
		return null;
	}

	public int conid()
	{
		return m_conid;
	}

	public int type()
	{
		return m_type;
	}
}
