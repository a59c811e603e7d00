package app.net;

import java.util.ArrayList;

import app.notify2.ActionSet;

/**
 * A CQE message for the portal, shown as a bottom sheet: its type ("pending_portal_tasks" for the
 * open account tasks), the page it links to (rule text), the message and the button caption.
 */
public class CqePortalMessage extends ActionSet {
    private final String m_type;
    private final String m_buttonText;

    public CqePortalMessage(String type, String message, String url, String buttonText) {
        super(message, buttonText, null, new ArrayList(), url, null);
        m_type = type;
        m_buttonText = buttonText;
    }

    public String getType() {
        return m_type;
    }

    public String getButtonText() {
        return m_buttonText;
    }

    /** A message to show (not the empty one that stands for "nothing pending"). */
    public boolean isEnabled() {
        return m_type != null && !m_type.isEmpty();
    }
}
