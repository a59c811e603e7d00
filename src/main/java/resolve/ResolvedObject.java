package resolve;

/**
 * What the host app resolves an object of the shared code to (CookieHost.resolveObject).
 */
public interface ResolvedObject {

    /** The object the host resolved to. */
    Object getResolved();
}
