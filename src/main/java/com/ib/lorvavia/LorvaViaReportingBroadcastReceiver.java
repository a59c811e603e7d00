package com.ib.lorvavia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public abstract class LorvaViaReportingBroadcastReceiver extends BroadcastReceiver {
    /**
     * Registers the given receiver for the reporting broadcast action.
     * @param context - context that should be used when registering the broadcast receiver
     * @param receiver - the receiver which will receive the broadcast
     */
    public static void registerReportingReceiver(Context context, BroadcastReceiver receiver) {
        final IntentFilter broadcastReportingIntentFilter = new IntentFilter("sab.gt.lorvavia.REPORTING_ACTION");
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, broadcastReportingIntentFilter);
    }

    /**
     * Sends the reporting broadcast.
     * @param context - context that should be used when sending the broadcast
     * */
    public static void sendReportingBroadcast(Context context) {
        final Intent reportingIntent = new Intent("sab.gt.lorvavia.REPORTING_ACTION");
        LocalBroadcastManager.getInstance(context).sendBroadcast(reportingIntent);
    }
}
