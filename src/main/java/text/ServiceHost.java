package text;

/**
 * Supplies the enabled flag, the token provider and task posting.
 */
public interface ServiceHost {
    boolean isEnabled();
    TokenProvider getTokenService();
    void post(Runnable task);
}
