package control;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import api.LinkType;

/**
 * The kind of app this build is. This tree builds the mobile trading app (ATWS) only.
 */
public enum AppType {
    ATWS;

    public static AppType currentApp() {
        return ATWS;
    }

    /** The application id the app reports to outside services (telemetry, A/B features). */
    public String nameForExternalService(AppServiceType serviceType) {
        return name().toLowerCase();
    }

    /**
     * The portfolio totals rows the app keeps requested for itself (PortfolioTotalsManager): the
     * account drawer's totals of the nav menu.
     */
    public java.util.List<String> portfolioTotalsFlags() {
        return portfolio.PartitionAllocationDataAdapter.ATWS_PORTFOLIO_TOTALS_NAVMENU_FLAGS;
    }

    public boolean bulletinsAllowed() {
        return this == ATWS;
    }

    /**
     * The links requested right after logon: the SSO and REST links for a logged-in (cl) or
     * applicant (other) session, none otherwise.
     */
    public Set linksToRequestOnLogin(boolean cl, boolean other) {
        if (!cl && !other) {
            return Collections.emptySet();
        }
        Set links = new LinkedHashSet();
        links.add(LinkType.sso);
        links.add(LinkType.restApi);
        links.add(LinkType.restIframes);
        links.add(LinkType.restTelemetry);
        links.add(LinkType.authRedirect);
        return links;
    }
}
