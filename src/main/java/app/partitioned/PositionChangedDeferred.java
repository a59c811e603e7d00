/*
 * Queued form of a single-position update, mask 1. It keeps its own portfolio, position and index
 * and passes them to the task's process, which uses those arguments rather than the task's fields.
 */
package app.partitioned;

import portfolio.Position;

import zalbevio.ZalbeVio;

public class PositionChangedDeferred extends CymeRexLogic.PendingRunnable
{
	public final PositionChangedTask task;
	public final ZalbeVio portfolio;
	public final Position position;
	public final int index;

	public PositionChangedDeferred( PositionChangedTask task, ZalbeVio portfolio, Position position, int index )
	{
		this.task = task;
		this.portfolio = portfolio;
		this.position = position;
		this.index = index;
	}

	@Override
	public int getMask()
	{
		return 1;
	}

	@Override
	public void run()
	{
		PositionChangedTask.execute( task, portfolio, position, index );
	}

	@Override
	public String toString()
	{
		return "CymeRexLogic.onPositionChanged pending" + " index=" + index + "; Position:" + position;
	}
}
