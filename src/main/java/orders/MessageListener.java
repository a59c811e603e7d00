package orders;

/**
 * Callback for text notices and for records made of a link, a detail and a reason.
 */
public interface MessageListener {
    void onNotice(String message);
    void onRecord(String link, String detail, String reason);
}
