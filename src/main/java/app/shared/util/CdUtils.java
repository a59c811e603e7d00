package app.shared.util;

import android.widget.TextView;

import app.contract.state.ContractSelectedParcelable;
import app.contract2.SecType;

import control.Control;
import control.Record;

/**
 * Contract details (ContractDetailsActivity2) helpers: the futures / options chain buttons from the
 * record's derivative info (a combined security type code text, as ContractUiUtils reads raw codes),
 * the calendar section, the contract list of the next/previous arrows and the forecast disclosure.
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

    /** The contract list stored for the intent counter (the quotes list's rows), or null. */
    public static ContractSelectedParcelable[] contractsFor(int counter) {
        return ContractUiUtils.getStoredContracts(counter);
    }

    /** Stores the contract list under a new intent counter for the next contract details screen. */
    public static void storeContracts(int counter, ContractSelectedParcelable[] contracts) {
        ContractUiUtils.setMarginState(counter, contracts);
    }

    public static void setupDisclosure(TextView disclosure) {
        ContractUiUtils.setupHelpLink(disclosure);
    }
}
