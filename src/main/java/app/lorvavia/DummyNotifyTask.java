/*
 * Gives ReportToServerAction a notifier whose run is empty, so posting it on completion has no
 * effect.
 */
package app.lorvavia;

import tasks.Notification2;

/** Notifier of {@link ReportToServerAction} that does nothing. */
public class DummyNotifyTask extends Notification2 {

    public final ReportToServerAction action;

    public DummyNotifyTask(ReportToServerAction owner, String name) {
        super( name);
        this.action = owner;
    }

    @Override public void run() {
    }
}
