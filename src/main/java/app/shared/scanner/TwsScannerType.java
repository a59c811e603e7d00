package app.shared.scanner;

import app.compat.AndroidResources;
import control.AllowedFeatures;
import control.Control;
import sab.gt.app.R;

/**
 * The scanner screen this build offers: the screener, the CCP (advanced) scanners web app, or the
 * plain scanner list. One is allowed at a time (allowedType); menus, toolbox and screens follow it.
 */
public enum TwsScannerType {
    SCANNER(R.string.SCANNERS),
    CCP_SCANNER(R.string.NEW_ADVANCED_SCANNER),
    SCREENER(R.string.ADVANCED_SCREENER);

    private final int m_titleRes;

    TwsScannerType(int titleRes) {
        m_titleRes = titleRes;
    }

    /** The screener when enabled, else the CCP scanners when the user has them, else the scanner list. */
    public static TwsScannerType allowedType() {
        if (AllowedFeatures.isSelvetroEnabled()) {
            return SCREENER;
        }
        return Control.getInstance().getCacheManager().isCcpScannersEnabled() ? CCP_SCANNER : SCANNER;
    }

    public int titleRes() {
        return m_titleRes;
    }

    /** Title of the entry that opens (or creates) a scanner of this type. */
    public String titleNew() {
        return AndroidResources.getString(m_titleRes);
    }

    /** Title of the same entry in the compact navigation menu (the strings have no short variant). */
    public String titleNewShort() {
        return titleNew();
    }

    /** The toolbox shows the advanced scanner / screener tool of the allowed type only. */
    public boolean showInToolbox() {
        return this != SCANNER && allowedType() == this;
    }
}
