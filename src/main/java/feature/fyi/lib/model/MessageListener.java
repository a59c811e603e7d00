/*
 * A callback that receives a decoded disclaimer message.
 */
package feature.fyi.lib.model;

import events.Listener;

public interface MessageListener extends Listener {

    public void onMessage(DisclaimerMessage message);
}
