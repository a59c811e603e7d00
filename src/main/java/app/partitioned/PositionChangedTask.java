/*
 * Carries one changed position and its index to CymeRexLogic. It queues a PositionChangedDeferred
 * while an animation is pending, and otherwise calls dispatchPositionUpdate.
 */
package app.partitioned;

import portfolio.Position;

import zalbevio.ZalbeVio;

public class PositionChangedTask implements Runnable
{
	public final CymeRexLogic.PortfolioListener listener;
	public final ZalbeVio portfolio;
	public final Position position;
	public final int index;

	public PositionChangedTask( CymeRexLogic.PortfolioListener listener, ZalbeVio portfolio, Position position, int index )
	{
		this.listener = listener;
		this.portfolio = portfolio;
		this.position = position;
		this.index = index;
	}

	public static void execute( PositionChangedTask task, ZalbeVio portfolio, Position position, int index )
	{
		task.process( portfolio, position, index );
	}

	/**
	 * Takes the values as arguments so a deferred replay can supply the ones it saved; run passes
	 * this task's own fields.
	 */
	public final void process( ZalbeVio portfolio, Position position, int index )
	{
		if( CymeRexLogic.checkAnimationPending( listener.logic, "processPositionUpdateInUI" ) )
		{
			CymeRexLogic.addPending( listener.logic, new PositionChangedDeferred( this, portfolio, position, index ) );
		}
		else
		{
			CymeRexLogic.dispatchPositionUpdate( listener.logic, portfolio, position, index );
		}
	}

	@Override
	public void run()
	{
		process( portfolio, position, index );
	}

	public String toString()
	{
		return "CymeRexLogic.onPositionChanged index" + index;
	}
}
