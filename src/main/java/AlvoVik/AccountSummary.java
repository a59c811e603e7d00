package AlvoVik;

/**
 * One of the user's accounts as the authenticator server lists it for money movement: its ids,
 * whether it is enrolled for direct debit and cheque deposit, and its pending requests and
 * deposited cheques.
 */
public class AccountSummary {
    public final String accountId;
    public final String ibAccountId;
    public final String routingNumber;
    public final boolean ddEnrolled;
    public final boolean csEnrolled;
    public final boolean pendingFlag;
    /** The account key. */
    public final String note;
    /** Days / transaction limit of the account. */
    public final int days;
    public final DirectDebitRequest[] ddList;
    public final CheckTransaction[] csList;

    public AccountSummary(String accountId, String ibAccountId, String routingNumber, boolean ddEnrolled,
                          boolean csEnrolled, boolean pendingFlag, String note, int days,
                          DirectDebitRequest[] ddList, CheckTransaction[] csList) {
        this.accountId = accountId;
        this.ibAccountId = ibAccountId;
        this.routingNumber = routingNumber;
        this.ddEnrolled = ddEnrolled;
        this.csEnrolled = csEnrolled;
        this.pendingFlag = pendingFlag;
        this.note = note;
        this.days = days;
        this.ddList = ddList;
        this.csList = csList;
    }

    /**
     * A cheque-deposit account (lorvavia.check.LorvaViaCheckModel): enrolled for deposit when
     * enabled, with the days funds are held and the transaction limit (the days are kept).
     */
    public AccountSummary(String accountId, String ibAccountId, String routingNumber, boolean ddEnrolled,
                          boolean pendingFlag, boolean csEnrolled, int days, int transactionLimit,
                          DirectDebitRequest[] ddList, CheckTransaction[] csList) {
        this(accountId, ibAccountId, routingNumber, ddEnrolled, csEnrolled, pendingFlag, null, days, ddList, csList);
    }
}
