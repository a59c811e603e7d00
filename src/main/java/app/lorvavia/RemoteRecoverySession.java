/*
 * Recovery session variant registered under its own model id whose start step calls
 * startUuidRecovery with the recovery id and code; finishing and result delivery come from
 * RecoverySession, and createFinishAction is left to subclasses.
 */
package app.lorvavia;

import AlvoVik.LorvaViaClient;

import lorvavia.impl.ActionCallback;

public abstract class RemoteRecoverySession extends RecoverySession {

    public static String tag = registerId("URC");

    public RemoteRecoverySession(ModelRegistry context, String id) {
        super(context, id);
    }

    @Override
    public String getModelName() { return tag; }


    @Override
    public StartRecoveryAction createStartAction(String recoveryId, String recoveryCode) {
        // remote - uses 'startUuidRecovery' method call
        final RecoveryCall callProxy = new RecoveryCall() {

            @Override
            public void invoke(LorvaViaClient api, String id, String code, ActionCallback actionCallback) {
                // The debug flag is read when the call is made, not when the action is built.
                api.startUuidRecovery(LorvaViaModel.isDebugMode(), id, code, actionCallback);
            }
        };

        return new StartRecoveryAction(getKeyApi(), callProxy, recoveryId, recoveryCode);
    }

}
