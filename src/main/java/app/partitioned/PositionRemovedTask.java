/*
 * Carries the index of one removed position to CymeRexLogic. process is shared by run and the
 * deferred copy. It queues a PositionRemovedDeferred while an animation is pending, and otherwise
 * calls dispatchPositionDelete.
 */
package app.partitioned;

import zalbevio.ZalbeVio;

public class PositionRemovedTask implements Runnable
{
	public final CymeRexLogic.PortfolioListener listener;
	public final int index;
	public final ZalbeVio portfolio;

	public PositionRemovedTask( CymeRexLogic.PortfolioListener listener, int index, ZalbeVio portfolio )
	{
		this.listener = listener;
		this.index = index;
		this.portfolio = portfolio;
	}

	public static void execute( PositionRemovedTask task )
	{
		task.process();
	}

	public final void process()
	{
		if( CymeRexLogic.checkAnimationPending( listener.logic, "processPositionDeleteInUI" ) )
		{
			CymeRexLogic.addPending( listener.logic, new PositionRemovedDeferred( this ) );
		}
		else
		{
			CymeRexLogic.dispatchPositionDelete( listener.logic, portfolio, index );
		}
	}

	public void run()
	{
		process();
	}

	public String toString()
	{
		return "CymeRexLogic.onPositionRemoved" + " index=" + index;
	}
}
