package com.raltara.service;

import android.content.Context;

import com.raltara.PushRegistration;

import app.push2.TwsPushMessageHandler;
import text.AppLog;

/**
 * The app's push channel while the user is logged in (TwsApp.startOrStopPushService): registers
 * the device with the push server on its own thread and passes the received messages to the
 * message list and to the callback.
 */
public class PushService {
    private final Context context;
    private final PushCallback callback;
    private volatile boolean running = true;
    private volatile PushRegistration.RegistrationResult registration;
    private final Thread thread;

    private PushService(Context context, PushCallback callback) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.callback = callback;
        this.thread = new Thread(this::register, "PushService");
        this.thread.setDaemon(true);
    }

    public static PushService start(Context context, PushCallback callback) {
        PushService service = new PushService(context, callback);
        service.thread.start();
        return service;
    }

    private void register() {
        PushRegistration.RegistrationResult result;
        try {
            result = PushRegistration.register(callback.getRegistrationHost(), callback.getDeviceUuid(),
                    callback.getAppName(), callback.getDeviceId());
        } catch (Exception e) {
            AppLog.error("PushService.register: " + e);
            result = new PushRegistration.RegistrationResult(String.valueOf(e.getMessage()));
        }
        if (running) {
            registration = result;
            callback.onRegistered(result);
        }
    }

    /** A message received on the push channel. */
    public void deliver(PushMessage message) {
        if (!running) {
            return;
        }
        TwsPushMessageHandler.getInstance().addMessage(message);
        callback.onMessage(message);
    }

    public PushRegistration.RegistrationResult getRegistration() {
        return registration;
    }

    public boolean isRunning() {
        return running;
    }

    public Context getContext() {
        return context;
    }

    public void stop() {
        running = false;
        thread.interrupt();
        PushJobSchedulerService.log("stopped", "PushService:");
    }
}
