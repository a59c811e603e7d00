package app.activity.base;

import java.util.ArrayList;
import java.util.List;

import sab.gt.app.TwsApp;

/**
 * Tasks of an activity that need the platform: run at once when it is ready, otherwise kept until
 * {@link #runPending()} is called with the platform ready (on resume).
 */
public class PlatformReadyTaskQueue {

    private final List<Runnable> m_tasks = new ArrayList<>();

    public void post(Runnable task) {
        if (TwsApp.isReady()) {
            task.run();
        } else {
            synchronized (m_tasks) {
                m_tasks.add(task);
            }
        }
    }

    public void runPending() {
        if (!TwsApp.isReady()) {
            return;
        }
        List<Runnable> tasks;
        synchronized (m_tasks) {
            tasks = new ArrayList<>(m_tasks);
            m_tasks.clear();
        }
        for (Runnable task : tasks) {
            task.run();
        }
    }

    public void clear() {
        synchronized (m_tasks) {
            m_tasks.clear();
        }
    }
}
