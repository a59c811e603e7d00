/*
 * Carries one partition change from the listener to CymeRexLogic. When run, it asks
 * checkAnimationPending about the logic's state. If an animation is pending, it queues a
 * PartitionChangedDeferred wrapping itself; otherwise it dispatches the update at once.
 */
package app.partitioned;

import portfolio.Partition;

import zalbevio.ZalbeVio;

public class PartitionChangedTask implements Runnable
{
	public final CymeRexLogic.PortfolioListener listener;
	public final ZalbeVio portfolio;
	public final Partition partition;

	public PartitionChangedTask( CymeRexLogic.PortfolioListener listener, ZalbeVio portfolio, Partition partition )
	{
		this.listener = listener;
		this.portfolio = portfolio;
		this.partition = partition;
	}

	public void run()
	{
		if( CymeRexLogic.checkAnimationPending( listener.logic, "processPartitionUpdateInUI" ) )
		{
			CymeRexLogic.addPending( listener.logic, new PartitionChangedDeferred( this ) );
		}
		else
		{
			CymeRexLogic.dispatchPartitionUpdate( listener.logic, portfolio, partition );
		}
	}

	public String toString()
	{
		return "CymeRexLogic.onPartitionChanged" + " partition:" + partition;
	}
}
