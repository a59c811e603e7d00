/*
 * Queued form of a batch position update, mask 1. Unlike most deferred tasks, it hands the
 * portfolio and slice back to the listener's onPositionsChanged instead of running the task.
 */
package app.partitioned;

public class PositionsChangedDeferred extends CymeRexLogic.PendingRunnable
{
	public final PositionsChangedTask task;

	public PositionsChangedDeferred( PositionsChangedTask task )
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
		task.listener.onPositionsChanged( task.portfolio, task.update );
	}

	@Override
	public String toString()
	{
		return "CymeRexLogic.onPositionsChanged pending update=" + task.update;
	}
}
