package orders;

/**
 * Reply of the risk messages request of an order ticket (Control.sendOrderWithRequest): the
 * primary and secondary risk texts for an account (null code: any account), or a failure text.
 */
public interface MessageListener {
    void onFail(String message);
    void onMessages(String primary, String secondary, String accountCode);
}
