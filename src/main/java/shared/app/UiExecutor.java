package shared.app;

import java.util.concurrent.Executor;

/**
 * Runs tasks on the UI thread (at once when called from it).
 */
public final class UiExecutor implements Executor {

    private static final UiExecutor INSTANCE = new UiExecutor();

    private UiExecutor() {
    }

    public static UiExecutor getInstance() {
        return INSTANCE;
    }

    @Override
    public void execute(Runnable task) {
        BaseTwsPlatform.runOnUiThread(task);
    }
}
