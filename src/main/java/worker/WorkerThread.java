package worker;

import threads.BaseWorkerThread;

/**
 * A named worker thread whose work is its runLoop() (see BaseWorkerThread).
 */
public class WorkerThread extends BaseWorkerThread {

    public WorkerThread(String name) {
        super(name);
    }
}
