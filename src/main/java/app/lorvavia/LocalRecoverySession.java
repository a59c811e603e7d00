/*
 * Recovery session variant registered under its own model id whose start step sends the recovery
 * id and code through startRecovery2; the finish step and result delivery come from
 * RecoverySession, and createFinishAction is left to subclasses.
 */
package app.lorvavia;

import AlvoVik.LorvaViaClient;

import lorvavia.impl.ActionCallback;

public abstract class LocalRecoverySession extends RecoverySession {

    public static String tag = registerId("RC");

    public LocalRecoverySession(ModelRegistry context, String id) {
        super(context, id);
    }

    @Override
    public String getModelName() { return tag; }


    @Override
    public StartRecoveryAction createStartAction(String recoveryId, String recoveryCode) {
        // local - uses 'startRecovery2' method call
        final RecoveryCall callProxy = new RecoveryCall() {

            @Override
            public void invoke(LorvaViaClient api, String id, String code, ActionCallback actionCallback) {
                // The debug flag is read when the call is made, not when the action is built.
                api.startRecovery2(LorvaViaModel.isDebugMode(),  id, code, actionCallback);
            }
        };

        return new StartRecoveryAction(getKeyApi(), callProxy, recoveryId, recoveryCode);
    }

}
