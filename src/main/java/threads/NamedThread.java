package threads;

/**
 * A named worker thread whose work is execute().
 */
public abstract class NamedThread extends BaseWorkerThread {

    public NamedThread(String name) {
        super(name);
    }

    public abstract void execute();

    @Override
    public void doWork() {
        execute();
    }
}
