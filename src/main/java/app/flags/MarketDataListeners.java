/*
 * Keeps, for each market data field id, the set of listeners registered for it, plus a list of ids
 * that gained a first listener and a list of portfolio-source listeners. register adds a listener
 * under each id of its connection's values. notifyListeners then calls onRecordChange at most once
 * per listener for a record, and unregister drops the listener everywhere. The sets are
 * copy-on-write, so notification can iterate while other threads add or remove listeners; set
 * creation and whole-map scans run under the map's lock.
 */
package app.flags;

import control.Control;
import control.ControlProvider;
import control.MarketDataChanges;
import control.PortfolioSource;
import control.Record;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import portfolio.TagSet;

import text.Logger;
import utils.AsyncLogger;
import utils.BaseLogger;

public class MarketDataListeners {
    public final Logger log = new BaseLogger("MktDataListeners");
    public final Map listenersById = new HashMap();
    public final List partitionListeners = new CopyOnWriteArrayList();
    public final List subscribedIds = new CopyOnWriteArrayList();

    public static void addAllInto(Set dst, Set src) {
        dst.addAll(src);
    }

    /**
     * An id enters subscribedIds only when it has no listeners yet, checked before this listener
     * is added. After an unregister empties an id's set, the empty set stays in the map, so the
     * next register finds it empty and lists the id again.
     */
    public List register(ControlProvider listener) {
        Iterator iterator = listener.getConnection().getValues().iterator();
        while (iterator.hasNext()) {
            Integer fieldId = (Integer) iterator.next();
            MarketDataField field = MarketDataField.forId(fieldId);
            if (getListeners(field.getId()).isEmpty())
                if (!subscribedIds.contains(fieldId)) {
                    subscribedIds.add(fieldId);
                }
            addListener(fieldId, listener);
        }
        if ((listener instanceof PortfolioSource)) {
            PortfolioSource partitionListener = (PortfolioSource) listener;
            if (!partitionListeners.contains(partitionListener)) {
                partitionListeners.add(partitionListener);
            }
        }
        // This is the live shared list, which later register and unregister calls change.
        return subscribedIds;
    }

    /**
     * Creating a set is checked again under the map's lock, so two callers for the same id cannot
     * each install a set and lose a listener; a listener added twice is kept once.
     */
    public final void addListener(int fieldId, ControlProvider listener) {
        Set listenerSet = null;
        listenerSet = (Set) listenersById.get(Integer.valueOf(fieldId));
        if (listenerSet == null) {
            synchronized (listenersById) {
                listenerSet = (Set) listenersById.get(Integer.valueOf(fieldId));
                if (listenerSet == null) {
                    listenerSet = new CopyOnWriteArraySet();

                    listenersById.put(Integer.valueOf(fieldId), listenerSet);
                }
            }
        }
        listenerSet.add(listener);
    }

    public List getSubscribedIds() {
        return subscribedIds;
    }

    public final Set getListeners(int fieldId) {
        Set listeners = (Set) listenersById.get(Integer.valueOf(fieldId));
        if (listeners == null) {
            synchronized (listenersById) {
                listeners = (Set) listenersById.get(Integer.valueOf(fieldId));
            }
        }
        return listeners == null ? Collections.EMPTY_SET : listeners;
    }

    public final void logListener(ControlProvider provider) {
        log.debug("\tListener: " + provider);
    }

    /**
     * True only when this call removed the listener and left the set empty; the entry itself stays
     * in the map.
     */
    public static boolean removeListenerFromEntry(ControlProvider listener, Map.Entry listenersById) {
        Set listeners = (Set) listenersById.getValue();
        return (listeners.remove(listener)) && (listeners.isEmpty());
    }

    public final void removeEntryKey(Map.Entry listenersById) {
        subscribedIds.remove(listenersById.getKey());
    }

    public void notifyListeners(Record record, MarketDataChanges changes) {
        notifyListenersFor(subscribedIds, record, changes);
    }

    public void notifyListenersFor(Collection ids, Record record, MarketDataChanges changes) {
        Control.getInstance().checkState();
        // One set is shared across all ids, so a listener registered under several ids gets a
        // single onRecordChange per call; a throwing listener is logged and the loop goes on.
        Set duplicates = null;
        for (Integer fieldId : (Collection<Integer>) ids) {
            MarketDataField field = MarketDataField.forId(fieldId);
            Set listeners = getListeners(field.getId());
            if (!listeners.isEmpty()) {
                for (ControlProvider listener : (Set<ControlProvider>) listeners) {
                    if (duplicates == null) {
                        duplicates = new HashSet();
                    }
                    try {
                        if (duplicates.add(listener)) {
                            listener.onRecordChange(record, changes);
                        }
                    } catch (Exception e) {
                        log.err("notify error: " + AsyncLogger.describe(e) + ", listener: " + listener + ", record: " + record, e);
                    }
                }
            }
        }
    }

    public void notifyPartitionListeners(Record record) {
        if (partitionListeners.isEmpty()) {
            return;
        }
        for (PortfolioSource listener : (List<PortfolioSource>) partitionListeners) {
            try {
                listener.onRecord(record);
            } catch (Exception e) {
                log.err("notifyPartitionListener error: " + AsyncLogger.describe(e) + ", partitionListener: " + listener + ", record: " + record, e);
            }
        }
    }

    /**
     * Returns null, not an empty string, when no portfolio source is registered; otherwise each
     * source's portfolio is merged into one TagSet before joining.
     */
    public String getPartitionsString() {
        if (partitionListeners.isEmpty()) {
            return null;
        }
        TagSet ids = new TagSet();
        for (PortfolioSource partitionListener : (List<PortfolioSource>) partitionListeners) {
            ids.merge(partitionListener.getPortfolio());
        }
        return ids.join();
    }

    public void logListenersFor(Record record) {
        Set listeners = new HashSet();
        synchronized (listenersById) {
            listenersById.values().forEach(locals -> addAllInto(listeners, (Set) locals));
        }
        log.debug("Listeners for record: " + record + (listeners.isEmpty() ? " are absent" : " are present"));
        listeners.forEach(l -> logListener((ControlProvider) l));
    }

    public void unregister(ControlProvider listener) {
        synchronized (listenersById) {
            // Every entry's set loses the listener, but only ids whose set this removal emptied
            // leave subscribedIds, so ids other listeners still watch stay.
            listenersById.entrySet().stream().filter(locals -> removeListenerFromEntry(listener, (Map.Entry) locals)).forEach(locals -> removeEntryKey((Map.Entry) locals));
        }
        if ((listener instanceof PortfolioSource)) {
            partitionListeners.remove(listener);
        }
    }
}
