/*
 * Queued form of a whole-portfolio update. When run, it logs the batch size during a global pause
 * and then calls the task's process again, which may queue it once more.
 */
package app.partitioned;

import control.Control;

public class PortfolioUpdateDeferred extends CymeRexLogic.PendingRunnable
{
	public final PortfolioUpdateTask task;

	public PortfolioUpdateDeferred( PortfolioUpdateTask task )
	{
		this.task = task;
	}

	@Override
	public void run()
	{
		if( Control.isGlobalPaused() )
		{
			CymeRexLogic.getLogger().warning( "IntZalbeVioListener.onPortfolio().delayed positions.len=" + task.positions.length + "; viewportPosition=" + task.viewportPosition + "; onPartitionTree=" + task.onPartitionTree );
		}
		PortfolioUpdateTask.execute( task );
	}

	@Override
	public String toString()
	{
		return "CymeRexLogic.onPortfolio pending";
	}
}
