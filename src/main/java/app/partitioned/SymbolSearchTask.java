/*
 * Carries a symbol search request to CymeRexLogic. It queues a SymbolSearchDeferred while an
 * animation is pending, and otherwise calls dispatchSymbolSearch. The boxed index is passed
 * through unchanged, so a null stays null.
 */
package app.partitioned;

import zalbevio.ZalbeVio;

public class SymbolSearchTask implements Runnable
{
	public final CymeRexLogic.PortfolioListener listener;
	public final ZalbeVio portfolio;
	public final Integer symbolIndex;

	public SymbolSearchTask( CymeRexLogic.PortfolioListener listener, ZalbeVio portfolio, Integer symbolIndex )
	{
		this.listener = listener;
		this.portfolio = portfolio;
		this.symbolIndex = symbolIndex;
	}

	public void run()
	{
		if( CymeRexLogic.checkAnimationPending( listener.logic, "processSymbolSearchInUI" ) )
		{
			CymeRexLogic.addPending( listener.logic, new SymbolSearchDeferred( this ) );
		}
		else
		{
			CymeRexLogic.dispatchSymbolSearch( listener.logic, portfolio, symbolIndex );
		}
	}

	public String toString()
	{
		return "CymeRexLogic.symbolSearch";
	}
}
