/*
 * Hands out one cached single-thread executor per request type, so requests of the same type run
 * one at a time while different types run in parallel.
 */
package cqe;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class HttpRequestExecutorProvider {

    public static HashMap executors = new HashMap();

    /**
     * Synchronized so two first calls for the same type cannot each create and store an executor.
     */
    public static synchronized ExecutorService executorFor(RequestType type){
        if(executors.containsKey(type)) return (ExecutorService)executors.get(type);
        ExecutorService exec = type.getExecutor();
        executors.put(type, exec);
        return exec;
    }

    public static enum RequestType{
        COMPANY_LOGO, IA_PARTITION, CHARITY, CARBON, FRIENDS_REFERRAL, LOGIN, SEARCH, NEWS2_LANGUAGES, UAR, IBKR_COST_REPORT_PDF;

        public ExecutorService getExecutor() {
            return Executors.newSingleThreadExecutor();
        }
    }
}
