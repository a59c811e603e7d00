/*
 * Builds the request flags and row ids for the option exercise portfolio query. appendFlags writes
 * the Z flag, then a record separator if anything was written, then one OE value. Internal builds
 * always ask for ALL, and other builds map the saved filter id to a mode. getRows returns the
 * pinned ids of the option expiration layout, and getDefaultFlag returns null.
 */
package app.activity.exercise;

import com.connection.fix.FixUtils;

import control.AllowedFeatures;

import java.util.Collection;

import app.shared.persistent.PersistentSettingsApi;
import app.shared.persistent.UserPersistentStorage;
import app.shared.ui.table.BaseLayoutManager;

import app.portfolio.ZalbeVioLogic;
import zalbevio.ZalbeVioType;
import zalbevio.PortfolioSortOption;

import utils.MessageUtils;

public class OptionExerciseQuery extends ZalbeVioLogic
{
	public OptionExerciseQuery(OptionExerciseListTableModel model, ZalbeVioType viewType,
							   PortfolioSortOption sort, boolean asc, int min, int max,
							   Integer visibleItems, Integer itemsToFocus)
	{
		super(model, viewType, sort, asc, false, min, max, visibleItems, itemsToFocus);
	}

	@Override
	public void appendFlags(StringBuilder buffer)
	{
		ZalbeVioLogic.appendZFlag(buffer);

		// The separator is added only after existing text, so the buffer never starts with one.
		if (buffer.length() > 0)
		{
			buffer.append(FixUtils.recordSeparator);
		}
		if (AllowedFeatures.isInternalBuild())
		{
			buffer.append("OE=ALL");
		}
		else
		{
			final PersistentSettingsApi settingsApi = UserPersistentStorage.getInstance();
			if (settingsApi != null)
			{
				String value;
				switch (OptionFilter.Companion.fromId(settingsApi.getOptionExerciseSelectedFilterId()))
				{
					case STRATEGY:
					{
						value = "OE=GROUP_BY_STRAT";
						break;
					}
					case LONG_AND_SHORT:
					{
						value = "OE=ALL";
						break;
					}
					case UPCOMING_EXP_AND_DIV:
					{
						value = "OE=EX_DIV";
						break;
					}
					case EXP_IN_DAYS:
					{
						// For example, 30 stored days gives OE=EXP_DAYS, a record separator, then
						// DAYS=30.
						value = "OE=EXP_DAYS" + FixUtils.recordSeparator + "DAYS=" + settingsApi.getOptionExerciseExpiringInDays();
						break;
					}
					// An unmatched filter falls back to grouping by strategy, the same as
					// STRATEGY.
					default:
					{
						value = "OE=GROUP_BY_STRAT";
						break;
					}
				}
				buffer.append(value);
			}
			else
			{
				// Without user storage, no OE value is appended and the error is logged.
				MessageUtils.logError(PersistentSettingsApi.class.getName() + " was null inside " + OptionExerciseQuery.class.getName());
			}
		}
	}

	@Override
	public Collection getRows()
	{
		return BaseLayoutManager.getOptionExpirationLayout().getPinnedIds();
	}

	@Override
	public Boolean getDefaultFlag()
	{
		return null;
	}
}
