package control;

/**
 * Reads the market data state of a record's request (a ContractKey).
 */
public final class RequestStates {

    private RequestStates() {
    }

    /** Only a snapshot was sent (no streaming). */
    public static boolean isSnapshotOnly(ContractKey requestState) {
        return ContractKey.SNAPSHOT.equals(requestState);
    }

    public static boolean isProfessional(ContractKey requestState) {
        return ContractKey.PROFESSIONAL.equals(requestState);
    }
}
