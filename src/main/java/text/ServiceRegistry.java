/*
 * Static access point that forwards each call to the host installed with setHost; any call before
 * then throws NullPointerException.
 */
package text;

public abstract class ServiceRegistry {
    public static ServiceHost host;

    public static boolean isEnabled() {
        return host.isEnabled();
    }

    public static void post(Runnable task) {
        host.post(task);
    }

    public static TokenProvider getTokenService() {
        return host.getTokenService();
    }

    public static void setHost(ServiceHost serviceHost) {
        host = serviceHost;
    }
}
