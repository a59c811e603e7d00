package AlvoVik;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A deposited cheque: the deposit transaction with the cheque's routing, account and check
 * numbers.
 */
public class CheckTransaction extends TransactionData {
    public final String routingNumber;
    public final String accountNumber;
    public final String checkNumber;

    public CheckTransaction(long transactionNumber, TransactionState state, float amount, String currency, long timestamp,
                            String routingNumber, String accountNumber, String checkNumber) {
        super(transactionNumber, state, amount, currency, timestamp);
        this.routingNumber = routingNumber;
        this.accountNumber = accountNumber;
        this.checkNumber = checkNumber;
    }

    /**
     * Reads the server's JSON: id, state (+ state_message), amount, currency, timestamp (ms),
     * routing_number, account_number, check_number.
     */
    public static CheckTransaction fromJson(JSONObject json)
            throws JSONException, TransactionState.TransactionStateType.UnknownTransactionStateTypeException {
        String stateText = json.optString("state", null);
        TransactionState state = stateText != null
                ? new TransactionState(TransactionState.TransactionStateType.fromString(stateText),
                json.optString("state_message", null))
                : null;
        return new CheckTransaction(json.getLong("id"), state, (float) json.optDouble("amount", 0d),
                json.optString("currency", null), json.optLong("timestamp", -1L),
                json.optString("routing_number", null), json.optString("account_number", null),
                json.optString("check_number", null));
    }
}
