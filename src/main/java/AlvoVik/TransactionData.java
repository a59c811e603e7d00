package AlvoVik;

/**
 * A money-movement transaction as the authenticator server reports it: its id, state, amount,
 * currency and request time (ms; negative when unknown).
 */
public class TransactionData {
    public final long requestId;
    public final TransactionState state;
    public final Float amount;
    public final String currency;
    public final long requestDate;

    public TransactionData(long requestId, TransactionState state, Float amount, String currency, long requestDate) {
        this.requestId = requestId;
        this.state = state;
        this.amount = amount;
        this.currency = currency;
        this.requestDate = requestDate;
    }

    /** The state of a transaction with the server's message about it. */
    public static class TransactionState {
        public enum TransactionStateType {
            PENDING,
            PROCESSED,
            CANCELED,
            REJECTED,
            // The states a request passes through on the server (BaseTransaction's status texts); appended, so
            // the parcelled ordinals of the four above keep their values.
            AFFIRMED,
            CONFIRMED,
            PROCESSING;

            /** The type named by the text (case ignored). */
            public static TransactionStateType fromString(String text) throws UnknownTransactionStateTypeException {
                if (text != null) {
                    for (TransactionStateType type : values()) {
                        if (type.name().equalsIgnoreCase(text)) {
                            return type;
                        }
                    }
                }
                throw new UnknownTransactionStateTypeException(text);
            }

            /** A state text the client does not know. */
            public static class UnknownTransactionStateTypeException extends Exception {
                public UnknownTransactionStateTypeException(String text) {
                    super("unknown transaction state: " + text);
                }
            }
        }

        private final TransactionStateType stateType;
        private final String message;

        public TransactionState(TransactionStateType stateType, String message) {
            this.stateType = stateType;
            this.message = message;
        }

        public TransactionStateType getStateType() {
            return stateType;
        }

        public String getMessage() {
            return message;
        }
    }
}
