package tasks;

/**
 * A Runnable with a name, posted to a model or the UI to notify its listeners; the name shows in
 * logs.
 */
public abstract class Notification2 implements Runnable {

    public final String name;

    public Notification2(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
