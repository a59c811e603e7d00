/*
 * Loads the pending-accounts disclaimers once and shares them with every caller. The first request
 * moves the state from 0 to 10 and sends one data request for PENDING_DISCLAIMERS. Callers
 * arriving while that request is in flight are queued, and callers arriving after loading get the
 * cached map at once. The response handler parses each entry's value into the static map, sets the
 * state to 20, then notifies the queued callbacks and clears the queue.
 */
package app.disclaimer;

import control.Control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicInteger;

import text.CoreUtils;
import utils.MessageUtils;

public class PendingAccountsDisclaimers {

    /**
     * Guards the state check together with the callbacks list, so each caller is either queued or
     * answered directly.
     */
    public final Object lock = new Object();

    // 0 - not requested yet, 10 - request in progress, 20 - loaded
    public final AtomicInteger state = new AtomicInteger(0);

    /**
     * Callbacks waiting for the first response; the list is emptied after they are notified.
     */
    public final List callbacks = new ArrayList();

    /**
     * Maps each upper-cased disclaimer key to its text. The map is static, so every instance
     * shares it.
     */
    public static final Map disclaimers = new HashMap();

    /**
     * Separator between KEY=VALUE pairs inside one response value.
     */
    public static final String SEPARATOR = Character.toString((char) 30);

    public void request(final DisclaimersCallback callback) {
        boolean run = false;
        boolean call = false;
        synchronized (lock) {
            if (state.get() == 0) {
                callbacks.add(callback);
                state.set(10);
                run = true;
            } else if (state.get() == 10) {
                callbacks.add(callback);
            } else {
                call = true;
            }
        }
        
        // The request is sent after the lock is released, so the lock is not held during the send.
        if(run){
            Control.getInstance().sendDataRequest(KeyValue.PENDING_DISCLAIMERS, new PendingResponseHandler() {
                @Override
                public void onResponse(List r) {
                    Iterator it = r.listIterator();
                    while (it.hasNext()) {
                        KeyValue value = (KeyValue) it.next();
                        StringTokenizer disclaimersTokenizer = null;
                        if (CoreUtils.isNotEmpty(value.getValue())) {
                            disclaimersTokenizer = new StringTokenizer(value.getValue(), SEPARATOR);
                        }
                        // Example: "a=x" SEPARATOR "b=y" stores A->x and B->y. Only the first two
                        // "="-delimited tokens are read. A pair lacking a key or a value is logged
                        // with the whole response value. Entries with an empty value, such as
                        // error entries, add nothing.
                        while (disclaimersTokenizer != null && disclaimersTokenizer.hasMoreTokens()) {
                            StringTokenizer tokenizer = new StringTokenizer(disclaimersTokenizer.nextToken(), "=");
                            String key = null;
                            if (tokenizer.hasMoreTokens()) {
                                key = tokenizer.nextToken();
                            }
                            String val = null;
                            if (tokenizer.hasMoreTokens()) {
                                val = tokenizer.nextToken();
                            }
                            if (CoreUtils.isNotEmpty(key) && CoreUtils.isNotEmpty(val)) {
                                disclaimers.put(key.toUpperCase(), val);
                            } else {
                                final String msg = String.format("PendingAccountsDisclaimersHolder: wrong format in response'%s'", value.getValue());
                                MessageUtils.logError(msg);
                            }
                        }
                    }

                    // The state becomes 20 before the queued callbacks run, so any request from
                    // now on is answered directly instead of being queued.
                    synchronized (lock) {
                        state.set(20);
                    }

                    for (Iterator iterator = callbacks.iterator(); iterator.hasNext();) {
                        DisclaimersCallback callback = (DisclaimersCallback) iterator.next();
                        callback.onLoaded(disclaimers);
                    }
                    callbacks.clear();
                }
            });

        }else if(call){
            // Already loaded: the callback runs on the caller's thread with the cached map.
            callback.onLoaded(disclaimers);
        }
    }
}
