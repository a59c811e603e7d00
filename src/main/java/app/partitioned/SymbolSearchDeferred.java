/*
 * Queued form of a symbol search; it calls the listener's symbolSearch again with the saved
 * portfolio and index.
 */
package app.partitioned;

public class SymbolSearchDeferred extends CymeRexLogic.PendingRunnable
{
	public final SymbolSearchTask task;

	public SymbolSearchDeferred( SymbolSearchTask task )
	{
		this.task = task;
	}

	@Override
	public void run()
	{
		task.listener.symbolSearch( task.portfolio, task.symbolIndex );
	}

	@Override
	public String toString()
	{
		return "CymeRexLogic.symbolSearch symbolIndex:" + task.symbolIndex;
	}
}
