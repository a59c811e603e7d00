package tasks;

/**
 * A named notification task (see Notification2).
 */
public abstract class NamedRunnable extends Notification2 {

    public NamedRunnable(String name) {
        super(name);
    }
}
