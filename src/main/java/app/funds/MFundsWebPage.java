/*
 * Subscribes the fund contract-details section to a bundled web page. It loads mfunds.html from
 * the app assets, marks its commands as MFUNDS and sends a FundsWebCommand as the handshake
 * payload.
 */
package app.funds;

import app.shared.persistent.CdSectionWrapperId;

import webapp.section.CdSectionSubscription;

import webdriver.HandshakePayload;
import webdriver.WebDrivenCommand;

public class MFundsWebPage extends CdSectionSubscription {

    public MFundsWebPage() {
        super(CdSectionWrapperId.FUND.getSectionId());
    }

    public String htmlFileName() {
        return "mfunds.html";
    }

    /** The page is the app's bundled asset. */
    @Override
    public String getWebAppUrl() {
        return "file:///android_asset/" + htmlFileName();
    }

    @Override
    public WebDrivenCommand.Type getCommandType() {
        return WebDrivenCommand.Type.MFUNDS;
    }

    @Override
    public HandshakePayload getWebDrivenHandler() {
        // The section title is passed where FundsWebCommand takes a conidex.
        return new FundsWebCommand(getSectionTitle());
    }

}
