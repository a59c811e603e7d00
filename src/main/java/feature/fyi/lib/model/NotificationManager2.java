/*
 * Keeps the registered notification listeners, a sorted map of received notifications by id and a
 * map of disclaimer items by id, and reports count, list and single-notification changes to the
 * listeners. Each report runs as one task through the owning engine's runOnExecutor, and each
 * listener call is wrapped so one that throws does not stop the rest. The engine's reply
 * dispatcher feeds it, while requestDisclaimer and updateSubscription read from it.
 */
package feature.fyi.lib.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import common.AppContext;

public class NotificationManager2 {
    /**
     * Copy-on-write, so tasks on the executor iterate a snapshot while addListener or clear change
     * the list.
     */
    private final List listeners = new CopyOnWriteArrayList();
    /**
     * Sorted by id, and getLastKey casts ids to String, so order is string order: ids 9 and 10
     * give 9 as the last key.
     */
    private final SortedMap notificationsById = Collections.synchronizedSortedMap(new TreeMap());
    /**
     * This map is synchronized, as it is read from the caller's thread and written from the
     * reply path.
     */
    private final Map notificationsByKey = Collections.synchronizedMap(new HashMap());
    private FYIEngine engine;
    private int lastCount = 0;

    public NotificationManager2(final FYIEngine engine) {
        this.engine = engine;
    }

    /**
     * Removing first keeps one entry per listener and moves a re-added one to the end of the call
     * order.
     */
    public void addListener(final IFYINotificationListener listener) {
        listeners.remove(listener);
        listeners.add(listener);
    }

    /**
     * Only listeners are removed; received notifications and cached disclaimers stay.
     */
    public void clear() {
        listeners.clear();
    }

    /**
     * Items come back in request order; ids not in the cache are skipped, so the response may hold
     * fewer items than requested.
     */
    public DisclaimerMessage buildResponse(final List acknowledged) {
        final DisclaimerMessage response = DisclaimerMessage.createResponse();

        for (final Object entry : acknowledged) {
            final InternedIdentifier key = (InternedIdentifier) entry;
            final DisclaimerItem details = (DisclaimerItem) notificationsByKey.get(key);

            if (details != null) {
                response.getItems().add(details);
            }
        }

        return response;
    }

    public boolean containsAllKeys(final List acknowledged) {
        // Starts false for an empty list, so an empty request is never treated as cached.
        boolean found = !acknowledged.isEmpty();

        for (final Object entry : acknowledged) {
            final InternedIdentifier key = (InternedIdentifier) entry;

            if (!notificationsByKey.containsKey(key)) {
                found = false;
                break;
            }
        }

        return found;
    }

    public boolean hasListeners() {
        return !listeners.isEmpty();
    }

    public String getLastKey() {
        return notificationsById.isEmpty() ? null : (String) notificationsById.lastKey();
    }

    /**
     * Update the listeners with a count of notifications. The update is skipped
     * when {@code count} is {@link Integer#MAX_VALUE}.
     *
     * @param type
     * @param update
     * @param message
     * @param count
     */
    /* package */void notifyCountUpdate(final IFYINotificationListener.CountUpdateType type,
        final IFYINotificationListener.NotficationTypeUpdate update, final int message, final int count) {
        boolean process = false;

        if (count != Integer.MAX_VALUE) {
            // determine if callback should be notified
            lastCount = count;
            process = true;
        }

        if (process) {
            engine.runOnExecutor(new Runnable() {
                @Override public void run() {
                    for (final Object listener : listeners) {
                        try {
                            final IFYINotificationListener notiListener = (IFYINotificationListener) listener;

                            notiListener.onCountUpdate(type, update, message, count);
                        } catch (final Exception e) {
                            AppContext.getInstance().getLogger().error(e);
                        }
                    }
                }
            });
        }
    }

    /**
     * Apply an update to an already received notification and notify the
     * listeners if it changed.
     *
     * @param which
     */
    /* package */void updateNotification(final FYINotification which) {
        // Only notifications already stored by notifyListUpdate can be updated, and listeners
        // receive the stored object after applyUpdate, not the update itself.
        final FYINotification existing = (FYINotification) notificationsById.get(which.getId());

        if (existing != null) {
            if (existing.applyUpdate(which)) {
                engine.runOnExecutor(new Runnable() {
                    @Override public void run() {
                        for (final Object listener : listeners) {
                            try {
                                ((IFYINotificationListener) listener).onNotification(
                                    IFYINotificationListener.NotficationTypeUpdate.SUBSCRIPTION, existing);
                            } catch (final Exception e) {
                                AppContext.getInstance().getLogger().error(e);
                            }
                        }
                    }
                });
            } else {
                AppContext.getInstance().getLogger().log(
                    "Update received but there are no changes, updated skipped: " + which.getKey());
            }
        } else {
            AppContext.getInstance().getLogger().log(
                "Update received for a notification which has not be processed yet: " + which.getKey());
        }
    }

    /**
     * Update the listener with a list of notifications using the new batch.
     * This updates the current notification map and broadcast the new list to
     * any registered listeners.
     *
     * @param notifications
     */
    public void notifyListUpdate(final IFYINotificationListener.NotficationTypeUpdate type, final List notifications) {
        for (final Object entry : notifications) {
            final FYINotification notification = (FYINotification) entry;

            // A repeated id replaces the earlier notification.
            notificationsById.put(notification.getId(), notification);
        }

        // snapshot copy passed to listeners, cleared once they have been notified
        final List copy = new ArrayList(notifications);

        engine.runOnExecutor(new Runnable() {
            @Override public void run() {
                // All listeners share this one copy, so a change made by one is seen by those
                // called after it.
                for (final Object listener : listeners) {
                    try {
                        ((IFYINotificationListener) listener).onNotificationList(type, copy);
                    } catch (final Exception e) {
                        AppContext.getInstance().getLogger().error(e);
                    }
                }

                // Listeners that keep a reference to this list see it empty once every listener
                // has been called.
                copy.clear();
            }
        });
    }

    public void cacheResponse(final DisclaimerMessage response) {
        for (final Object entry : response.getItems()) {
            final DisclaimerItem details = (DisclaimerItem) entry;

            // Stored by item id; a later item with the same id replaces the earlier one.
            notificationsByKey.put(details.getId(), details);
        }
    }
}
