/*
 * Callback that receives a property update as a SprdIdsEntry.
 */
package app.notify2;

public interface UpdateListener {
    void onUpdate(SprdIdsEntry sprdIdsEntry);
}
