package AlvoVik;

import java.util.List;

/**
 * A direct debit request: the bank it comes from, the deadline for answering it, what the user
 * may do with it, and the requests grouped under it (aggregates).
 */
public class DirectDebitRequest extends TransactionData {
    public final String fromBank;
    public final long updateDeadline;
    public final Boolean updateAllowed;
    public final Boolean updateRequired;
    public final Boolean allowAuthAction;
    public final Boolean allowDenyAction;
    public final List aggregates;

    public DirectDebitRequest(long requestId, TransactionState state, Float amount, String currency, String fromBank,
                              long requestDate, long updateDeadline, Boolean updateAllowed, Boolean updateRequired,
                              Boolean allowAuthAction, Boolean allowDenyAction, List aggregates) {
        super(requestId, state, amount, currency, requestDate);
        this.fromBank = fromBank;
        this.updateDeadline = updateDeadline;
        this.updateAllowed = updateAllowed;
        this.updateRequired = updateRequired;
        this.allowAuthAction = allowAuthAction;
        this.allowDenyAction = allowDenyAction;
        this.aggregates = aggregates;
    }
}
