package tasks;

/**
 * A named notification task (see Notification2).
 */
public abstract class Notification extends Notification2 {

    public Notification(String name) {
        super(name);
    }
}
