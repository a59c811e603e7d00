package com.raltara.service;

import text.CoreUtils;

/**
 * Registration ids of the app's own push channel: an id of that channel is written as a push URI
 * ("push://" + id), a Google messaging token as it is.
 */
public final class PushService2 {
    public static final String PUSH_SCHEME = "push://";

    private PushService2() {
    }

    public static boolean isPushUrl(String id) {
        return id != null && id.startsWith(PUSH_SCHEME);
    }

    public static String buildPushUri(String id) {
        return PUSH_SCHEME + id;
    }

    /** The id under which this device is registered: a push URI as it is, a messaging token as a push URI. */
    public static String constructRegistrationId(String gcmId) {
        if (CoreUtils.isEmpty(gcmId) || isPushUrl(gcmId)) {
            return gcmId;
        }
        return buildPushUri(gcmId);
    }
}
