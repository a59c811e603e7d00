package app.performance;

import control.AllowedFeatures;
import control.Control;
import control.ContractKey;

import sab.gt.activity.melneno.restapiwebapp.RestWebAppLoader;
import sab.gt.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import app.shared.persistent.CdSectionWrapperId;

import webapp.section.CdSectionSubscription;

import webdriver.HandshakePayload;
import webdriver.RestWebAppType;
import webdriver.WebAppDescriptorsDownloadRequest;
import webdriver.WebDrivenCommand;

/**
 * Subscription for the performance details section, which sends the quantity to the web app.
 */
public class PerformanceDetailsFragment extends CdSectionSubscription {

    public int quantity = 1;

    public RestWebAppUrlLogic urlLogic;
    public WebDrivenCommand command;

    /**
     * Needs the feature switch on and a contract id that ContractKey treats as a display contract.
     */
    public static boolean isAvailableFor(String contractId) {
        return AllowedFeatures.isPerformanceDetailsEnabled()
                && ContractKey.isDisplay(contractId);
    }

    /**
     * The web app hears of a quantity change only when it is ready; otherwise the new value goes
     * out in the next handshake.
     */
    public void setQuantity(int q) {
        if (q != quantity) {
            quantity = q;
            if (isReady()) {
                sendMessage(QuantityChangeMessage.buildMessage(q));
            }
        }
    }

    public PerformanceDetailsFragment() {
        super(CdSectionWrapperId.PERFORMANCE_DETAILS.getSectionId());
    }

    @Override
    public String predefinedUrl() {
        return null;
    }

    @Override
    public HandshakePayload handshakePayload() {
        return new QuantityPayload(getSectionTitle(), quantity);
    }

    @Override
    public WebDrivenCommand.Type commandType() {
        return WebDrivenCommand.Type.PERF;
    }

    @Override
    public void startWebApp() {
        // Marks the app as not ready before the reload so quantity changes are not sent while it
        // loads.
        readyFlag.set(false);
        // Cancels the earlier loader so two loads cannot race.
        if (urlLogic != null) {
            urlLogic.cancel();
        }
        urlLogic = new RestWebAppLoader(this, RestWebAppType.PERFORMANCE_DETAILS);
        urlLogic.loadUrl();
        prepareWebView();
        // The command is registered here and removed in cleanup.
        command = new WebDrivenCommand(commandKey(), commandParams(), commandType().type());
        Control.getInstance().setCommand(command);
    }

    @Override
    public WebAppDescriptorsDownloadRequest descriptorsDownloadRequest() {
        return null;
    }

    @Override
    public void cleanup() {
        // Unsets the command before the parent cleanup.
        Control.getInstance().unsetCommand(command);
        super.cleanup();
    }
}
