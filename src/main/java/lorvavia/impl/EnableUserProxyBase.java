/*
 * Holds the EnableUserContext whose logger reports failures, and declares six workflow steps that
 * each take a callback. acceptSubject hands a non-null subject to the consumer. Otherwise it logs
 * the null subject and fails the callback with KeyCallbackError.ERROR.
 */
package lorvavia.impl;

import AlvoVik.EnableUserContext;
import AlvoVik.KeyCallbackError;
import AlvoVik.PhoneType;
import AlvoVik.SecondFactorType;

import java.util.function.Consumer;

public abstract class EnableUserProxyBase {
    public final EnableUserContext enableUser;

    public EnableUserProxyBase(EnableUserContext enableUser) {
        this.enableUser = enableUser;
    }

    @SuppressWarnings({"unchecked", "SameParameterValue"})
    public void acceptSubject(Object userEnableSubj, AllowedFeatures callback, Consumer consumer) {
        if (userEnableSubj != null) {
            consumer.accept(userEnableSubj);
        } else {
            enableUser.logger.logError(
                    "LorvaVia EnableUser",
                    "Subject of the proxy is null. It should not happen. Workflow is failed. ",
                    new NullPointerException());

            callback.onError(KeyCallbackError.ERROR);
        }
    }

    public abstract void finish(boolean useSendEndpoint, String code, String cellPhone, AddUserCallback callback);
    public abstract void finishWithSms(boolean useSendEndpoint, String code, String cellPhone, AddUserCallback callback);
    public abstract void secondFactorWithType(boolean useSend, String userId, SecondFactorType type, SecondFactorCallback callback);
    public abstract void secondFactor(boolean useSend, String userId, SecondFactorCallback callback);
    public abstract void secondFactorChosen(boolean useSend, SecondFactorType type, SecondFactorCallback2 callback);
    public abstract void sendCellPhoneData(boolean useSend, String userId, PhoneType type, String cellPhone, StatusCallback callback);
}
