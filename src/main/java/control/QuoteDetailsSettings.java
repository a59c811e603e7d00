package control;

import app.shared.persistent.AppConfig;

/**
 * The user's choice between the classic quote details screen and the next generation one (contract
 * details 4). The choice is the stored SHOW_LEGACY_CONTRACT_DETAILS setting, which decides whether the
 * tabs screen opens (AllowedFeatures.isContractTabsAllowed); each switch is reported in the session
 * stats, as ContractDetails4Actions does for the switch back to the classic screen.
 */
public final class QuoteDetailsSettings {

    private final Control m_control;

    QuoteDetailsSettings(Control control) {
        m_control = control;
    }

    /** The classic screen is preferred. */
    public boolean isClassic() {
        return AppConfig.instance.getShowLegacyContractDetails();
    }

    /** Stores the choice; a change is reported as a contract details switch. */
    public void setClassic(boolean classic) {
        if (classic == isClassic()) {
            return;
        }
        AppConfig.instance.setShowLegacyContractDetails(classic);
        m_control.ensureSessionStats().sendContractDetailsSwitch(classic);
    }
}
