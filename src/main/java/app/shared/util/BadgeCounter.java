package app.shared.util;

/**
 * The app's unread (FYI) badge count as the last push reported it; FyiNotificationLogic sets it from
 * each push's "badge" field, and the notifications it posts carry the same number.
 */
public final class BadgeCounter {

    private static volatile int s_count;

    private BadgeCounter() {
    }

    public static void setCount(int count) {
        s_count = count;
    }

    public static int getCount() {
        return s_count;
    }
}
