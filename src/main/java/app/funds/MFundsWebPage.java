package app.funds;

import app.shared.persistent.CdSectionWrapperId;

import webapp.section.CdSectionSubscription;

import webdriver.HandshakePayload;
import webdriver.WebDrivenCommand;

/**
 * Fund web section subscription loading mfunds.html.
 */
public class MFundsWebPage extends CdSectionSubscription {

    public MFundsWebPage() {
        super(CdSectionWrapperId.FUND.getSectionId());
    }

    @Override
    public String htmlFileName() {
        return "mfunds.html";
    }

    @Override
    public WebDrivenCommand.Type commandType() {
        return WebDrivenCommand.Type.MFUNDS;
    }

    /**
     * The section title is passed as the payload's conidex argument.
     */
    @Override
    public HandshakePayload createHandshakePayload() {
        return new FundsWebCommand(getSectionTitle());
    }

}
