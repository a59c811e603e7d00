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
import webdriver.WebCommandHandler;

import fix.message.ActionContext;

import org.json.JSONObject;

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
            if (webAppReady.get()) {
                sendToWebApp(QuantityChangeMessage.buildMessage(q));
            }
        }
    }

    public PerformanceDetailsFragment() {
        super(CdSectionWrapperId.PERFORMANCE_DETAILS.getSectionId());
    }

    /** The page's address comes from its URL logic (onInitialize), not from a fixed URL. */
    @Override
    public String getWebAppUrl() {
        return null;
    }

    @Override
    public HandshakePayload getWebDrivenHandler() {
        return new QuantityPayload(getSectionTitle(), quantity);
    }

    @Override
    public WebDrivenCommand.Type getCommandType() {
        return WebDrivenCommand.Type.PERF;
    }

    /** The first host view is attached: the page's URL is loaded. */
    @Override
    public void onInitialize() {
        // Marks the app as not ready before the reload so quantity changes are not sent while it
        // loads.
        webAppReady.set(false);
        // Releases the earlier loader so two loads cannot race.
        if (urlLogic != null) {
            urlLogic.release();
        }
        urlLogic = new RestWebAppLoader(this, RestWebAppType.PERFORMANCE_DETAILS);
        urlLogic.loadUrl();
        // The command that carries the server replies to the page is registered here and removed
        // in releaseWebDriven.
        command = new WebDrivenCommand(new WebCommandHandler() {
            @Override
            public void handleText(String message) {
                sendToWebApp(message);
            }

            @Override
            public void handleJson(JSONObject data, ActionContext context) {
                String message = preProcessReceivedData(data);
                if (message != null) {
                    sendToWebApp(message);
                }
            }
        }, sourceUrl(), getCommandType().type());
        Control.getInstance().setCommand(command);
    }

    /** No descriptors are downloaded for this section. */
    public WebAppDescriptorsDownloadRequest descriptorsDownloadRequest() {
        return null;
    }

    @Override
    public void releaseWebDriven(boolean releaseHost) {
        // Unsets the command before the parent releases the page.
        if (command != null) {
            Control.getInstance().unsetCommand(command);
            command = null;
        }
        super.releaseWebDriven(releaseHost);
    }
}
