/*
 * Holds one shared FIFO queue of PromptRequest items, created lazily on the first getInstance
 * call. Callers enqueue at the tail, read the head with peek, and drop the head with dequeue,
 * whose result tells whether another item is waiting.
 */
package app.flags;

import java.util.Vector;

import app.contract2.PromptRequest;

//------------------------------------------------------------------------------
public class CommandQueue
{
    public static CommandQueue   instance;
    public Vector<PromptRequest> items = new Vector<>();

    // -----------------------------------------------------------------
    static public CommandQueue getInstance()
    {
        if( instance == null )
            instance = new CommandQueue();

        return( instance );
    }

    //-----------------------------------------------------------------
    public void enqueue(
        final PromptRequest request )
    {
        items.addElement( request );
    }

    //-----------------------------------------------------------------
    // returns null if queue empty
    public PromptRequest peek()
    {
        if( items.isEmpty() )
            return null;

        return( items.elementAt( 0 ) );
    }

    //-----------------------------------------------------------------
    // returns false if queue empty
    public boolean dequeue()
    {
        // The head is removed before the emptiness test, so the result is true only when an item
        // is still queued after the removal; a queue holding one item returns false.
        if( !items.isEmpty() )
            items.removeElementAt( 0 );

        return !items.isEmpty();
    }
}
