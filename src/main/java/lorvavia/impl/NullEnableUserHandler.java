/*
 * Implements every workflow step for the case where the EnableUser object is null. Each of the six
 * methods passes reportError a message naming the call that arrived. reportError then logs that
 * message through the context's logger and fails the given callback with KeyCallbackError.ERROR,
 * ignoring the other arguments.
 */
package lorvavia.impl;

import AlvoVik.EnableUserContext;
import AlvoVik.KeyCallbackError;
import AlvoVik.PhoneType;
import AlvoVik.SecondFactorType;

public class NullEnableUserHandler extends EnableUserProxyBase {
    /**
     * The context must still be non-null, because reportError reads its logger.
     */
    public NullEnableUserHandler(EnableUserContext enableUser) {
        super(enableUser);
    }

    @Override
    public void finish(boolean useSendEndpoint, String code, String cellPhone, AddUserCallback callback) {
        reportError("finish(...) is called, but EnableUser object is null.", callback);
    }

    @Override
    public void finishWithSms(boolean useSendEndpoint, String code, String cellPhone, AddUserCallback callback) {
        reportError("finishWithSMS(...) is called, but EnableUser object is null.", callback);
    }

    @Override
    public void secondFactorWithType(boolean useSend, String userId, SecondFactorType type, SecondFactorCallback callback) {
        reportError("secondFactor(..., type, ...) is called, but EnableUser object is null.", callback);
    }

    @Override
    public void secondFactor(boolean useSend, String userId, SecondFactorCallback callback) {
        reportError("secondFactor(...) is called, but EnableUser object is null.", callback);
    }

    @Override
    public void secondFactorChosen(boolean useSend, SecondFactorType type, SecondFactorCallback2 callback) {
        reportError("secondFactorChosen(...) is called, but EnableUser object is null.", callback);
    }

    @Override
    public void sendCellPhoneData(boolean useSend, String userId, PhoneType type, String cellPhone, StatusCallback callback) {
        reportError("sendCellPhoneData(...) is called, but EnableUser object is null.", callback);
    }

    /**
     * Takes AllowedFeatures, so every callback type passed above must extend it. The new
     * IllegalStateException only adds a stack trace to the log entry. The method is final, so a
     * subclass cannot skip the callback.
     */
    public final void reportError(String message, AllowedFeatures callback) {
        enableUser.logger.logError("LorvaVia EnableUser", message, new IllegalStateException());
        callback.onError(KeyCallbackError.ERROR);
    }
}
