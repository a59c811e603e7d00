package app.config;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;

import com.raltara.service.PushCallback;
import com.raltara.service.PushService;

import shared.app.BaseTwsPlatform;

/** Accessor for the platform and its application */
public interface PlatformHost {

    /** Get the platform instance */
    BaseTwsPlatform getPlatform();

    /** Check if the platform is ready */
    boolean isReady();

    /** Get the application instance */
    Application getApplication();

    /** Get the push notification service */
    PushService pushService();

    /** Set the push notification service */
    void setPushService(PushCallback pushCallback);

    /** Register a broadcast receiver */
    void registerReceiver(BroadcastReceiver receiver, IntentFilter filter, boolean enabled);
}
