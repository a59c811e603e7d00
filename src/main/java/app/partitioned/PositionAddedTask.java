/*
 * Carries one inserted position and its index to CymeRexLogic. process is shared by run and the
 * deferred copy. It queues a PositionAddedDeferred while checkAnimationPending reports an
 * animation, and otherwise calls dispatchPositionAdd with the position and index.
 */
package app.partitioned;

import portfolio.Position;

import zalbevio.ZalbeVio;

public class PositionAddedTask implements Runnable
{
	public final CymeRexLogic.PortfolioListener listener;
	public final int index;
	public final ZalbeVio portfolio;
	public final Position position;

	public PositionAddedTask( CymeRexLogic.PortfolioListener listener, int index, ZalbeVio portfolio, Position position )
	{
		this.listener = listener;
		this.index = index;
		this.portfolio = portfolio;
		this.position = position;
	}

	public static void execute( PositionAddedTask task )
	{
		task.process();
	}

	public final void process()
	{
		if( CymeRexLogic.checkAnimationPending( listener.logic, "processPositionAddInUI" ) )
		{
			CymeRexLogic.addPending( listener.logic, new PositionAddedDeferred( this ) );
		}
		else
		{
			CymeRexLogic.dispatchPositionAdd( listener.logic, portfolio, position, index );
		}
	}

	public void run()
	{
		process();
	}

	public String toString()
	{
		return "CymeRexLogic.onPositionAdded index" + index;
	}
}
