/*
 * Runs each task synchronously on the calling thread, so futures from submit or invokeAll in
 * AbstractExecutorService are already complete when those calls return. Shutdown is a single flag
 * reported by both isShutdown and isTerminated; nothing is ever queued.
 */
package feature.fyi.lib.model;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class DirectExecutorService extends AbstractExecutorService {

    /**
     * The flag only changes what isShutdown and isTerminated report; execute does not read it.
     */
    public final AtomicBoolean terminated = new AtomicBoolean();

    public DirectExecutorService() {
    }

    @Override
    public void execute(Runnable runnable) {
        // An exception from the task reaches the caller of execute directly, while tasks wrapped
        // by submit record it in their future instead.
        runnable.run();
    }

    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit) {
        return true;
    }

    @Override
    public boolean isShutdown() {
        return terminated.get();
    }

    @Override
    public boolean isTerminated() {
        return terminated.get();
    }

    @Override
    public void shutdown() {
        terminated.set(true);
    }

    @Override
    public List shutdownNow() {
        shutdown();
        // Tasks run inline, so nothing is pending and the list is empty.
        return Collections.emptyList();
    }
}
