/*
 * Runs a registration report to the server on its own thread for an ExecuteRunnable, taking the
 * model id, logger and forced flag from it when the action runs. Its notifier does nothing, so
 * completion has no visible effect.
 */
package app.lorvavia;

import AlvoVik.IPlatformAccessor;
import AlvoVik.LorvaViaClient;

import tasks.Notification2;

/** Action that reports the registration to the server on its own thread. */
public class ReportToServerAction extends LorvaViaModel.AsyncAction {
    public final ExecuteRunnable owner;
    public final IPlatformAccessor accessor;
    public final LorvaViaClient reportClient;

    public ReportToServerAction(ExecuteRunnable owner, String name, LorvaViaClient keyClient, IPlatformAccessor accessor, LorvaViaClient reportClient) {
        super(name, keyClient);
        this.owner = owner;
        this.accessor = accessor;
        this.reportClient = reportClient;
    }

    @Override public Notification2 createNotifier() {
        return new DummyNotifyTask(this, "IB Key dummy notify");
    }

    @Override public void performAction(LorvaViaClient api) {
        // The api argument is not used here; the report goes through reportClient.
        LorvaViaModel.reportToServer(owner.modelId, owner.logger, accessor, reportClient, owner.forced);
    }

    @Override public void onCancel() {

    }
}
