/*
 * Callback that receives a parsed ActionSet.
 */
package app.notify2;

public interface ActionSetListener {
    void onActionSet(ActionSet actionSet);
}
