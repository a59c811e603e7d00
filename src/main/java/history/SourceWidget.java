/*
 * Lists the widgets a request can come from, each pairing a request id with the display label that
 * toString returns; NONE uses -1 and an empty label.
 */
package history;

public enum SourceWidget {

    NONE(-1, ""),
    EXPANDED_ROW(0, "Expanded Row"),
    QUOTE_DETAILS(1, "Quote Details");

    private final int m_reqId;
    private final String m_text;

    SourceWidget( int reqId, String name) {
        m_reqId = reqId;
        m_text = name;
    }

    public int reqId() {
        return m_reqId;
    }

    @Override
    public String toString() {
        return m_text;
    }
}
