package control;

import app.shared.persistent.AppConfig;

/**
 * The user's interface choices of the session that the session stats report: the ATWS legacy
 * navigation menu (stored as SHOW_LEGACY_MENU, which the nav menu reads; UiHelper.setLegacyMenuEnabled).
 * A change is reported as the legacy navigation revert event, the one sent with each login.
 */
public final class SessionSettings {

    private final Control m_control;
    private volatile Boolean m_reportedLegacyMenu;

    SessionSettings(Control control) {
        m_control = control;
    }

    public boolean isLegacyMenu() {
        return AppConfig.instance.shouldShowLegacyMenu();
    }

    /** The legacy menu was turned on or off: reported once per change. */
    public void setLegacyMenu(boolean enabled) {
        if (m_reportedLegacyMenu != null && m_reportedLegacyMenu.booleanValue() == enabled) {
            return;
        }
        m_reportedLegacyMenu = Boolean.valueOf(enabled);
        m_control.ensureSessionStats().sendLegacyNavRevert(enabled);
    }
}
