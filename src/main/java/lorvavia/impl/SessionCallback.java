/*
 * Callback interface that receives character data tagged with a node name.
 */
package lorvavia.impl;

public interface SessionCallback extends ConditionHost {

    void onData(String nodeName, String cdata);
    
}
