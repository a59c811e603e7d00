package app.command;

// Marker interface for commands; FlagCheck adds a boolean flag query.
public interface CommandFlags {
    /**
     * Adds a boolean query to the marker type; implementers decide what enabled means.
     */
    interface FlagCheck extends CommandFlags {
        boolean isEnabled();
    }
}
