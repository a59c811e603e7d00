package shared.app;

/**
 * Callback interface for strings.
 */
public interface StringCallback
{
    /**
     * Receives one string value.
     */
    void accept(String s);
}
