package threads;

import com.connection.connect.MessageBuffer;

/**
 * The thread that dispatches what a connection receives: its work is runDispatchLoop(), which
 * takes the bytes that the stream reader appends to getBuffer(). Bytes can also be put in from
 * this side (writeBuffer), and the loop can be stopped (requestStop) or the connection dropped
 * (breakConnect).
 */
public abstract class BaseChannelThread extends BaseWorkerThread {

    public BaseChannelThread(String name) {
        super(name);
    }

    /** The buffer the stream reader fills and the dispatch loop drains. */
    public abstract MessageBuffer getBuffer();

    /** Reads and dispatches until stopped. */
    public abstract void runDispatchLoop();

    /** Ends the connection, for the given reason. */
    public abstract void onDisconnect(String reason);

    @Override
    public void doWork() {
        runDispatchLoop();
    }

    /**
     * Appends the bytes of the given buffer to the dispatch buffer and wakes the loop.
     */
    public boolean writeBuffer(MessageBuffer source) {
        MessageBuffer target = getBuffer();
        if (target == null || source == null || source.getLength() == 0) {
            return false;
        }
        target.append(source.getData(), source.getLength());
        return true;
    }

    /** Makes the loop end at its next check of isRunning(). */
    public void requestStop() {
        running = false;
    }

    /** Drops the connection this thread dispatches for. */
    public void breakConnect() {
        onDisconnect("connection broken by the client");
    }

    /** Data that came outside a message. */
    public abstract void onOutOfBandMessage(byte[] data, int offset, int length);
}
