/*
 * Portfolio subscription for the option exercise list. Its state handler is
 * OptionExerciseExpandedRow, so expanded rows request the option expiration columns. The model
 * argument may be null, as the list fragment passes it.
 */
package app.activity.exercise;

import app.shared.activity.base.ActivityStateHandler;
import app.shared.activity.base.BaseSubscription;

import app.activity.portfolio.BasePortfolioSubscription;

public class OptionExerciseListSubscription extends BasePortfolioSubscription
{
	public OptionExerciseListSubscription(OptionExerciseListTableModel model, BaseSubscription.SubscriptionKey activityId)
	{
		super(model, activityId);
	}

	@Override
	public ActivityStateHandler createStateHandler()
	{
		return new OptionExerciseExpandedRow(this);
	}

	@Override
	public String loggerName()
	{
		return "OptionExerciseListSubscription";
	}
}
