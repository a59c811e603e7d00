/*
 * Delivers a portfolio snapshot to CymeRexLogic: the positions, a viewport position and whether it
 * is a partition tree. process may reset stuck animation state and calls dispatchRemovePending. It
 * then either queues a PortfolioUpdateDeferred or dispatches the update. run and the deferred copy
 * both go through process.
 */
package app.partitioned;

import portfolio.Position;

import zalbevio.ZalbeVio;

public class PortfolioUpdateTask implements Runnable
{
	public final CymeRexLogic.PortfolioListener listener;
	public final boolean onPartitionTree;
	public final Position[] positions;
	public final int viewportPosition;
	public final ZalbeVio portfolio;

	public PortfolioUpdateTask( CymeRexLogic.PortfolioListener listener, boolean onPartitionTree, Position[] positions, int viewportPosition, ZalbeVio portfolio )
	{
		this.listener = listener;
		this.onPartitionTree = onPartitionTree;
		this.positions = positions;
		this.viewportPosition = viewportPosition;
		this.portfolio = portfolio;
	}

	public static void execute( PortfolioUpdateTask task )
	{
		task.process();
	}

	public final void process()
	{
		// A partition tree arriving while an animation runs or an expand is pending counts as a
		// reset. The state is logged as an error and both flags are cleared before the animation
		// check below.
		if( onPartitionTree && listener.logic.isAnimationOrPending() )
		{
			CymeRexLogic.getLogger().err( "got PartitionTree while animationRunning=" + CymeRexLogic.isAnimationRunning( listener.logic ) + ", pendingPortfolioHolderExpand=" + CymeRexLogic.isPendingExpand( listener.logic ) + "; rows.size=" + CymeRexLogic.getTable( listener.logic ).getRowCount() + ". resetting " );
			CymeRexLogic.setAnimationRunning( listener.logic, false );
			CymeRexLogic.setPendingExpand( listener.logic, false );
			CymeRexLogic.getLogger().warning( " set pendingPortfolioHolderExpand to false; animationRunning to false" );
		}
		// Runs on every call, whether or not the update is then queued; 1 is the mask the
		// position-level deferred tasks report.
		CymeRexLogic.dispatchRemovePending( listener.logic, 1 );
		if( CymeRexLogic.checkAnimationPending( listener.logic, "processPortfolioInUI" ) )
		{
			// queued until the running animation is over
			CymeRexLogic.addPending( listener.logic, new PortfolioUpdateDeferred( this ) );
		}
		else
		{
			CymeRexLogic.dispatchPortfolioUpdate( listener.logic, portfolio, positions, viewportPosition, onPartitionTree );
		}
	}

	public void run()
	{
		process();
	}

	public String toString()
	{
		return "CymeRexLogic.onPortfolio";
	}
}
