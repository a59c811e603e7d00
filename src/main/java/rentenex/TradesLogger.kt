package rentenex

import control.Control
import org.json.JSONObject
import trades.SortingField

/* These functions are responsible for logging to SessionStats events from Trades view */
fun logCancelledByUser(dateRange: Int, singleAccount: Boolean, cancelShown: Boolean, requestCancelTime: Long) {
    val json = JSONObject()
    // A cancelled request counts as unsuccessful, with a fixed message telling it from a code
    // cancel.
    json.put("success", false);
    json.put("errorMessage", "Get trades request is cancelled by user.");
    json.put("dateRange", dateRange);
    json.put("singleAccount", singleAccount);
    json.put("cancelShown", cancelShown);
    json.put("requestCancelTime", requestCancelTime);
    Control.instance().sessionStats().logTradesEvent(json);
}

fun logRequestFailed(errorMessage: String, singleAccount: Boolean, requestResponseTime: Long) {
    val json = JSONObject()
    json.put("success", false);
    json.put("errorMessage", errorMessage);
    json.put("singleAccount", singleAccount);
    json.put("requestResponseTime", requestResponseTime);
    Control.instance().sessionStats().logTradesEvent(json);
}

fun logCancelledByCode(dateRange: Int, singleAccount: Boolean, requestLeaveTime: Long) {
    val json = JSONObject()
    json.put("success", false);
    // Records when the screen was left, not a response time, since no response arrived.
    json.put("errorMessage", "Get trades request is cancelled by code.");
    json.put("dateRange", dateRange);
    json.put("singleAccount", singleAccount);
    json.put("requestLeaveTime", requestLeaveTime);
    Control.instance().sessionStats().logTradesEvent(json);
}

fun logSorting(dateRange: Int, sortingField: SortingField) {
    val json = JSONObject()
    json.put("success", true);
    json.put("dateRange", dateRange);
    // The sort field is logged by its code, not its name.
    json.put("sortingField", sortingField.code);
    Control.instance().sessionStats().logTradesEvent(json);
}

fun logRequestSucceeded(dateRange: Int, singleAccount: Boolean, requestResponseTime: Long,
                        tradesCount: Int, contentLength: String?, hasMore: Boolean) {
    val json = JSONObject()
    json.put("success", true);
    json.put("dateRange", dateRange);
    json.put("singleAccount", singleAccount);
    json.put("requestResponseTime", requestResponseTime);
    json.put("tradesCount", tradesCount);
    // Content length is only logged when it parses as an integer; a missing or bad value is left
    // out without failing the event.
    if (contentLength != null) {
        try {
            json.put("contentLength", Integer.parseInt(contentLength));
        } catch(e: NumberFormatException) {
            // do nothing
        }
    }
    json.put("hasMore", hasMore);
    Control.instance().sessionStats().logTradesEvent(json);
}

/** The Trades v2 screen's names for the loggers above. */
object TradesLogger {
    @JvmStatic
    fun logSorting(dateRange: Int, sortingField: SortingField) = rentenex.logSorting(dateRange, sortingField)

    /**
     * A request dropped after the backend failed (UnlimitedTradesSubscription's cancel(failed = true)): logged as unsuccessful
     * with the date range, whether the failure was shown, and the time until it failed.
     */
    @JvmStatic
    fun logRequestFailure(dateRange: Int, singleAccount: Boolean, failureShown: Boolean, requestResponseTime: Long) {
        val json = JSONObject()
        json.put("success", false)
        json.put("errorMessage", "Get trades request failed.")
        json.put("dateRange", dateRange)
        json.put("singleAccount", singleAccount)
        json.put("failureShown", failureShown)
        json.put("requestResponseTime", requestResponseTime)
        Control.instance().sessionStats().logTradesEvent(json)
    }

    /** A request dropped by the app (screen left, midnight, new range): logged as cancelled by code. */
    @JvmStatic
    fun logRequestCancel(dateRange: Int, singleAccount: Boolean, requestLeaveTime: Long) =
        logCancelledByCode(dateRange, singleAccount, requestLeaveTime)
}
