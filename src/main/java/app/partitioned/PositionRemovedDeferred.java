/*
 * Queued form of a position removal, mask 1; running it re-enters the task's process with the
 * saved index and portfolio.
 */
package app.partitioned;

public class PositionRemovedDeferred extends CymeRexLogic.PendingRunnable
{
	public final PositionRemovedTask task;

	public PositionRemovedDeferred( PositionRemovedTask task )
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
		PositionRemovedTask.execute( task );
	}

	@Override
	public String toString()
	{
		return "CymeRexLogic.onPositionRemoved pending index=" + task.index;
	}
}
