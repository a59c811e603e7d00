/*
 * Carries a PortfolioSlice of changed positions to CymeRexLogic. When run, it queues a
 * PositionsChangedDeferred if checkAnimationPending reports an animation. Otherwise it passes the
 * slice to dispatchMultiplePositions.
 */
package app.partitioned;

import zalbevio.PortfolioSlice;
import zalbevio.ZalbeVio;

public class PositionsChangedTask implements Runnable
{
	public final CymeRexLogic.PortfolioListener listener;
	public final ZalbeVio portfolio;
	public final PortfolioSlice update;

	public PositionsChangedTask( CymeRexLogic.PortfolioListener listener, ZalbeVio portfolio, PortfolioSlice update )
	{
		this.listener = listener;
		this.portfolio = portfolio;
		this.update = update;
	}

	public void run()
	{
		if( CymeRexLogic.checkAnimationPending( listener.logic, "processMultiplePositionsUpdateInUI" ) )
		{
			CymeRexLogic.addPending( listener.logic, new PositionsChangedDeferred( this ) );
		}
		else
		{
			CymeRexLogic.dispatchMultiplePositions( listener.logic, portfolio, update );
		}
	}

	public String toString()
	{
		return "CymeRexLogic.onPositionsChanged" + " update=" + update;
	}
}
