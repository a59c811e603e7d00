/*
 * Replays a partition change that was held back during an animation. It passes the saved portfolio
 * and partition to the listener's onPartitionChanged instead of dispatching them.
 */
package app.partitioned;

public class PartitionChangedDeferred extends CymeRexLogic.PendingRunnable
{
	public final PartitionChangedTask task;

	public PartitionChangedDeferred( PartitionChangedTask task )
	{
		this.task = task;
	}

	@Override
	public void run()
	{
		task.listener.onPartitionChanged( task.portfolio, task.partition );
	}

	@Override
	public String toString()
	{
		return "CymeRexLogic.onPartitionChanged pending partition:" + task.partition;
	}
}
