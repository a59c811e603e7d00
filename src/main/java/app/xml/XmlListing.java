package app.xml;

/**
 * Base of the XML listings; holds the one listener that is told about them
 * (installed at start by ListenerBridge.registerDefaultListener).
 */
public abstract class XmlListing {

    /** Told about the listings; the platform's default listener adds nothing of its own. */
    public interface Listener {
    }

    private static volatile Listener listener;

    public static void setListener(Listener newListener) {
        listener = newListener;
    }

    public static Listener getListener() {
        return listener;
    }
}
