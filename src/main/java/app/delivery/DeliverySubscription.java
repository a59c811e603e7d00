/*
 * Hosts the physical-delivery web page in a web-driven subscription and passes server messages to
 * it. onInitialize destroys any earlier loader, starts a new PhysicalDeliveryWebApp, then creates
 * a command and registers it with Control. onRelease unregisters that same command before
 * destroying the loader. preProcessReceivedData lets through only messages of type "BT", as the
 * JSON text of their "P" object. The delivery id, set beforehand, travels in the handshake
 * payload.
 */
package app.delivery;

import org.json.JSONException;
import org.json.JSONObject;

import account.Account;

import control.Control;

import app.activity.webdriver.CexMessage;
import app.activity.webdriver.WebDrivenHost;
import app.activity.webdriver.WebDrivenSubscription;
import sab.gt.activity.melneno.restapiwebapp.RestWebAppLoader;
import app.shared.activity.base.BaseSubscription;

import utils.MessageUtils;


import webdriver.HandshakePayload;
import webdriver.RestWebAppType;
import webdriver.WebDrivenCommand;
import webdriver.WebAppDescriptorsDownloadRequest;

public class DeliverySubscription extends WebDrivenSubscription {

    public WebDrivenCommand command;
    public RestWebAppLoader webApp;
    /**
     * Set through setDeliveryId and read only when a handshake is built, so it must be set before
     * getWebDrivenHandler runs to reach the page.
     */
    public String deliveryId;

    public void setDeliveryId(String deliveryId) {
        this.deliveryId = deliveryId;
    }

    public DeliverySubscription(BaseSubscription.SubscriptionKey key) {
        super(key);
    }

    /** The command the server's delivery replies come through: each goes to the page (see preProcessReceivedData). */
    public final WebDrivenCommand createCommand() {
        return command = newCommand();
    }

    @Override public String getWebAppUrl() {
        return null;
    }

    @Override public HandshakePayload getWebDrivenHandler() {
        // Builds a fresh handshake on each call from the current web app version and deliveryId,
        // so a later setDeliveryId shows up in the next handshake.
        return new CexMessage(webAppVersion(), null, deliveryId);
    }

    @Override public WebDrivenCommand.Type getCommandType() {
        return WebDrivenCommand.Type.PHYSICAL_DELIVERY;
    }

    @Override public void onInitialize() {
        // Destroying the earlier loader first keeps a repeated initialize from leaving the old
        // page loader alive next to the new one.
        if (webApp != null) {
            webApp.destroy();
        }
        (webApp = new PhysicalDeliveryWebApp(this)).loadUrl();
        // The command is created and registered after the web app starts loading; onRelease
        // unregisters this same instance. (The host fragment sends the handshake once the page loads.)
        Control.getInstance().setCommand(createCommand());
    }

    public WebAppDescriptorsDownloadRequest getLoader() {
        return null;
    }

    @Override public boolean isReady() {
        // Both checks must pass: the base subscription being ready is not enough while the page is
        // still loading.
        return isWebAppReady() && super.isReady();
    }

    /**
     * Any other type yields null. For example, {"T":"bt","P":{"x":1}} returns "{"x":1}" because
     * the type test ignores case, and {"T":"XY","P":{...}} returns null. A missing "P" or "T"
     * throws JSONException, which is logged, and null is returned.
     */
    @Override public String preProcessReceivedData(JSONObject j) {
        String result = null;
        try {
            JSONObject payload = j.getJSONObject("P");
            String type = j.getString("T");
            if (MessageUtils.hasExtLog()) {
                MessageUtils.logInfo(String.format("DeliverySubscription.preProcessReceivedData: " +
                    "type=%s (data=%s)", type, j));
            }
            if (!MessageUtils.equalsIgnoreCaseSafe(type, "BT")) {
                payload = null;
            }
            if (payload != null) {
                result = payload.toString();
            }
        } catch (JSONException ex) {
            MessageUtils.logError(ex.getMessage());
        }
        return result;
    }

    @Override public void onRelease() {
        // Unregisters the command stored by createCommand before the loader is torn down and the
        // base release runs.
        Control.getInstance().unsetCommand(command);
        if (webApp != null) {
            webApp.destroy();
        }
        super.onRelease();
    }

    /**
     * Page loader of the PHYSICAL_DELIVERY type. It takes its account from the enclosing
     * subscription and always asks for the account id to be added.
     */
    public class PhysicalDeliveryWebApp extends RestWebAppLoader {

        public PhysicalDeliveryWebApp(WebDrivenHost activity) {
            super(activity, RestWebAppType.PHYSICAL_DELIVERY);
        }

        @Override
        public Account getAccount() {
            return DeliverySubscription.this.getAccount();
        }

        @Override
        public boolean addAccountId() {
            return true;
        }
    }

}
