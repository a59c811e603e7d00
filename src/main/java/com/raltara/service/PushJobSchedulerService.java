package com.raltara.service;

import text.AppLog;

/**
 * The push service's log.
 */
public final class PushJobSchedulerService {
    private PushJobSchedulerService() {
    }

    public static void log(String message, String source) {
        AppLog.logWithFlag(source + " " + message, true);
    }
}
