/*
 * Queued form of a position insert. Its mask of 1 is the value a portfolio update passes to
 * dispatchRemovePending, and running it re-enters the task's process.
 */
package app.partitioned;

public class PositionAddedDeferred extends CymeRexLogic.PendingRunnable
{
	public final PositionAddedTask task;

	public PositionAddedDeferred( PositionAddedTask task )
	{
		this.task = task;
	}

	@Override
	public int getMask()
	{
		return 1;
	}

	@Override
	public void run()
	{
		PositionAddedTask.execute( task );
	}

	@Override
	public String toString()
	{
		return "CymeRexLogic.onPositionAdded pending index" + task.index;
	}
}
