/*
 * Collects option chain timing by measuring the time elapsed since startNanos and appending
 * summaries from the adapter profiler and from the row view holder's construct and bind timers.
 * resetTiming() restarts the three timers and then startNanos.
 */
package app.optionchain;

import utils.MessageUtils;

public abstract class OptionChainDebugLog {

    public static long startNanos = System.nanoTime();
    public static boolean debugEnabled;
    /**
     * Elapsed time is (now − startNanos) / 1,000,000 as a float, so 2,500,000 ns gives 2.5 ms. The
     * text is logged as an error on every call, whatever the value of debugEnabled.
     */
    public static String formatTiming(String msg) {

        String optionChainLegCreationStats = msg + ": (" + (System.nanoTime() - startNanos) / 1000000f + " ms) \n OptionChainTableAdapter.getView"
                + OptionChainTableAdapter.PROFILER.summary()
                + "\n OptionChainViewHolder.create" + OptionChainRowViewHolder.constructTimer.summary()
                + "\n OptionChainViewHolder.update" + OptionChainRowViewHolder.bindTimer.summary() + "\n";
        MessageUtils.logError(optionChainLegCreationStats);
        return optionChainLegCreationStats;
    }

    public static void logTiming(String msg) {
        // Only this entry point checks the flag, which stays false until it is set.
        if (!debugEnabled) {
            return;
        }
        formatTiming(msg);
    }

    public static void resetTiming() {

        OptionChainTableAdapter.PROFILER.reset();
        OptionChainRowViewHolder.constructTimer.reset();
        OptionChainRowViewHolder.bindTimer.reset();
        startNanos = System.nanoTime();
    }

}
