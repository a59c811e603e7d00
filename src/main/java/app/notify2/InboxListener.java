/*
 * Callback that receives each InboxMessage delivered to it.
 */
package app.notify2;

public interface InboxListener {
    void onMessage(InboxMessage message);
}
