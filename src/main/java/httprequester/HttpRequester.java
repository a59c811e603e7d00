/*
 * Runs HttpRequestTask instances on a shared pool of three low-priority worker threads and routes
 * each task's outcome to the callbacks registered under its key. submit() stores the callback,
 * then enqueue() marks the task active and hands it to the executor; the task later calls
 * notifySuccess or notifyError, which remove and invoke all callbacks for the key, and
 * onTaskFinished. Callback lists, attempt counts and the active set are concurrent collections
 * because tasks update them from worker threads.
 */
package httprequester;

import text.Logger;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import threads.BaseWorkerThread;

import utils.BaseLogger;
import utils.StringCallback;

/**
 * Класс для ограничения количества одновременных соединений в рамках приложения.
 * Количество одновременных соединений с хостами ограничено
 * 3мя конкурентными потоками.
 * Общий экземпляр доступен через getInstance()
 */
public class HttpRequester {

    public static final HttpRequester instance = new HttpRequester();
    /**
     * At most three tasks run at once; further tasks wait in the executor's queue.
     */
    public final ExecutorService executor = Executors.newFixedThreadPool(3, HttpRequester::newThread);

    /**
     * Maps a task key to its consecutive 401 count.
     */
    public final Map attemptCounts = new ConcurrentHashMap();
    /**
     * Maps a task key to the list of callbacks waiting for its outcome.
     */
    public final Map callbacks = new ConcurrentHashMap();
    public final Logger logger = new BaseLogger(getClass().getSimpleName());
    /**
     * Tasks between enqueue and the end of a run.
     */
    public final Set activeTasks = new CopyOnWriteArraySet();

    public static HttpRequester getInstance() {
        return instance;
    }

    public static Thread newThread(Runnable r) {
        Thread t = new BaseWorkerThread(r, "HTTP Requester");
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    }

    /**
     * Callbacks are left in place, so pending callers are still notified.
     */
    public void reset() {
        attemptCounts.clear();
        activeTasks.clear();
    }

    /**
     * Увеличивает количество попыток надлежащей авторизации
     *
     * @return количество попыток
     */
    public int incrementAttempts(HttpRequestTask task) {
        // A missing count is treated as 0, so the first call returns 1; merge counts atomically.
        return (Integer) attemptCounts.merge(task.getKey(), 1, (a, b) -> (Integer) a + (Integer) b);
    }

    public void notifyError(HttpRequestTask task, String error) {
        String key = task.getKey();
        // Any outcome resets the auth attempt count for the key to 0.
        attemptCounts.put(key, 0);
        // All callbacks of the key are taken at once, so later outcomes for the same key find none
        // and only log.
        List taskCallbacks = (List) callbacks.remove(key);
        if (null != taskCallbacks) {
            Iterator it = taskCallbacks.iterator();
            while (it.hasNext()) {
                StringCallback cb = (StringCallback) it.next();
                cb.onFailure(error);
            }
        } else {
            logger.err(".notifyError no callbacks for task with key = "+key);
        }
        // Callbacks are removed from the map before notification, so each submit gets at most one
        // outcome.
    }


    public void notifySuccess(HttpRequestTask task, byte[] content) {
        String key = task.getKey();
        attemptCounts.put(key, 0);
        List taskCallbacks = (List) callbacks.remove(key);
        if (null != taskCallbacks) {
            Iterator it = taskCallbacks.iterator();
            while (it.hasNext()) {
                StringCallback cb = (StringCallback) it.next();
                cb.onSuccess(content);
            }
        } else {
            logger.err(".notifySuccess no callbacks for task with key = "+key);
        }
    }

    public void onTaskFinished(HttpRequestTask task) {
        activeTasks.remove(task);
    }

    /**
     * Tasks re-enqueued by an SSO subclass come through here without a new callback.
     */
    public void enqueue(HttpRequestTask task) {
        activeTasks.add(task);
        executor.execute(task);
    }

    public void submit(HttpRequestTask task, StringCallback cb) {
        String key = task.getKey();
        callbacks.compute(key, (k, v) -> {
            List taskCallbacks = (null != v) ? (List) v : new CopyOnWriteArrayList();
            // The same callback registered twice for one key is stored once.
            if (!taskCallbacks.contains(cb)) {
                taskCallbacks.add(cb);
            }
            return taskCallbacks;
        });

        // Each submit enqueues a task even if one with the same key is pending; the first to
        // finish notifies every callback of the key.
        enqueue(task);
    }
}
