package utils;

/**
 * A logger whose messages start with its name.
 */
public class NamedLogger extends BaseLogger {

    public NamedLogger(String name) {
        super(name);
    }
}
