package com.raltara.service;

import com.raltara.PushRegistration;
import com.raltara.PushRegistrationHost;

/**
 * What the push service needs from the app: where and as whom to register, and where the
 * registration result and the received messages go.
 */
public interface PushCallback {
    PushRegistrationHost getRegistrationHost();

    /** The unique id of this installation (sent hashed). */
    String getDeviceUuid();

    /** The app name the push server knows. */
    String getAppName();

    String getDeviceId();

    void onRegistered(PushRegistration.RegistrationResult result);

    void onMessage(PushMessage message);
}
