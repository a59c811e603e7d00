package app.shared.util;

import app.contract2.SecType;

import control.Control;
import control.Record;

/**
 * Contract details (ContractDetailsActivity2) helpers: the futures / options chain buttons from the
 * record's derivative info (a combined security type code text, as ContractUiUtils reads raw codes)
 * and the calendar section.
 */
public final class CdUtils {

    private CdUtils() {
    }

    /** The futures button: the underlying has futures and the account may trade. */
    public static boolean futuresState(String futOptInfo) {
        return ContractUiUtils.containsFuturesCode(futOptInfo, Control.getInstance().getCacheManager().isTradingEnabled());
    }

    /** The options buttons: the underlying has options; a synthetic contract has no chain of its own. */
    public static boolean optionsState(String futOptInfo, boolean synthetic) {
        return !synthetic && ContractUiUtils.containsOptionsCode(futOptInfo);
    }

    /** The derivatives panel has something to offer for the record (a futures or an options chain). */
    public static boolean actionsAvailable(Record record) {
        String futOptInfo = record != null ? record.futOptInfo() : null;
        return futuresState(futOptInfo) || optionsState(futOptInfo, false);
    }

    /** The corporate events calendar section: stocks only. */
    public static boolean calendarAllowed(SecType secType) {
        return SecType.isStock(secType);
    }
}
