/*
 * Sets XmlListing's listener to a Listener that overrides nothing.
 */
package app.listeners;

import app.xml.XmlListing;

public abstract class ListenerBridge extends XmlListing {
    public static void registerDefaultListener() {
        XmlListing.setListener(new XmlListing.Listener() {});
    }
}
