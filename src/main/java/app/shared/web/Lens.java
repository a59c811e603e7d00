package app.shared.web;

import app.compat.AndroidResources;
import sab.gt.app.R;
import webdriver.RestWebAppType;

/**
 * The lens web apps (financial and impact) and their settings pages.
 */
public enum Lens {
    FIN(RestWebAppType.FIN_LENS, R.string.FIN_LENS),
    IMPACT(RestWebAppType.IMPACT_LENS, R.string.IMPACT_LENS);

    private final RestWebAppType m_webAppType;
    private final int m_titleId;

    Lens(RestWebAppType webAppType, int titleId) {
        m_webAppType = webAppType;
        m_titleId = titleId;
    }

    public String codeName() {
        return m_webAppType.codeName();
    }

    /** Relative URL of the lens settings page, under the lens web app (as its other pages: "explore", "portfolio"). */
    public String settingsRelativeURL() {
        return "settings";
    }

    public String settingsTitle() {
        return AndroidResources.getString(m_titleId) + " " + AndroidResources.getString(R.string.SETTINGS);
    }

    /** The lens with the given code name, or null when none has it. */
    public static Lens byCodeName(String codeName) {
        for (Lens lens : values()) {
            if (lens.codeName().equals(codeName)) {
                return lens;
            }
        }
        return null;
    }
}
