/*
 * Handles the reply to a capability-change request and copies the resulting settings into
 * AppConfig. A successful dispatch and failWithMessage both end in dispatchResult; the failure
 * passes null after logging and, when showErrors is set, showing an error. dispatchResult applies
 * the change on the host activity's UI thread and then calls onConfigApplied, or, when there is no
 * activity, applies it on the calling thread without calling onConfigApplied. The capabilities
 * given at construction decide which settings are touched, since the fxp, pfxo and ipv steps each
 * return early unless theirs is in that set.
 */
package sab.gt.shared.activity.config;

import app.command.ApiRequest;
import app.command.NamedCommand;
import app.compat.AndroidResources;
import config.FlowValidator;
import app.notify2.CapabilityChange;
import app.notify2.CapabilitySet;
import app.shared.persistent.AppConfig;

import android.app.Activity;

import text.CoreUtils;

import utils.MessageUtils;

import fix.message.ActionContext;

import res.StringIds2;

public abstract class ConfigCapabilityCallback extends ApiRequest implements NamedCommand {

    /**
     * Used only in the failure log line; it defaults to an empty string.
     */
    public final String requestName;

    /**
     * Defaults to true in both shorter constructors; false keeps failures to the log alone.
     */
    public final boolean showErrors;

    /**
     * The capabilities this request asked to change; each apply step checks this set before
     * touching AppConfig.
     */
    public final CapabilitySet capabilities;

    public ConfigCapabilityCallback(final CapabilitySet capabilities) {
        this(capabilities, "");
    }

    public ConfigCapabilityCallback(final CapabilitySet capabilities, final String requestName) {
        this(capabilities, requestName, true);
    }

    public ConfigCapabilityCallback(final CapabilitySet capabilities, final String requestName, final boolean showErrors) {
        this.capabilities = capabilities;
        this.requestName = requestName;
        this.showErrors = showErrors;
    }

    @Override
    public void failWithMessage(String errorString) {
        MessageUtils
                .logError("Failed to request '" + requestName + "': " + (CoreUtils.isNotBlank(errorString) ? errorString : " No details"));
        if (showErrors) {
            // Blank error text falls back to the generic error string for display, while the log
            // line says No details.
            final String message = !CoreUtils.isNotBlank(errorString) ? AndroidResources.getString(StringIds2.GENERIC_ERROR_MESSAGE) : errorString;
            FlowValidator.showError(message);
        }

        // A failure still dispatches, with null, so the fxp and pfxo steps run their no-reply
        // branch.
        dispatchResult(null);
    }

    @Override
    public void dispatch(ActionContext actionContext) {
        final CapabilityChange capabilityChange = new CapabilityChange(actionContext);

        dispatchResult(capabilityChange);
    }

    public final void dispatchResult(final CapabilityChange capabilityChange) {
        final Activity hostActivity = getHostActivity();

        // With no activity the response is applied on the current thread and onConfigApplied is
        // skipped.
        if (hostActivity == null) {
            applyResponse(capabilityChange);
            return;
        }

        hostActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                applyResult(ConfigCapabilityCallback.this, capabilityChange);
                onConfigApplied();
            }
        });
    }

    public abstract Activity getHostActivity();

    public abstract void onConfigApplied();

    /**
     * Static entry used by the UI-thread runnable; it just forwards to applyResponse on the given
     * request.
     */
    public static void applyResult(ConfigCapabilityCallback request, final CapabilityChange capabilityChange) {
        request.applyResponse(capabilityChange);
    }

    /**
     * Runs base state, fxp, pfxo and ipv in that order; each step is independent and gates itself
     * on its own capability.
     */
    public final void applyResponse(CapabilityChange capabilityChange) {
        applyBaseState(capabilityChange);
        applyFxpSetting(capabilityChange);
        applyPfxSetting(capabilityChange);
        applyIpvSetting(capabilityChange);

    }

    @Override
    public String getName() {
        return "changeable.capability.config";
    }

    public final void applyFxpSetting(CapabilityChange capabilityChange) {
        if (!capabilities.hasFxp()) {
            return;
        }

        // With no reply, or a reply without fxp, the stored flag is flipped rather than set, so
        // true becomes false. Only the reply branch refreshes FlowValidator.
        if (capabilityChange == null || !capabilityChange.getCapabilities().hasFxp()) {
            final AppConfig appConfig = AppConfig.instance;
            appConfig.setShowFxPrecision(!appConfig.shouldShowFxPrecision());
        }
        else {
            AppConfig.instance.setShowFxPrecision(capabilityChange.getCapabilities().getBoolean("fxp"));
            FlowValidator.getInstance().refresh();
        }
    }

    public final void applyIpvSetting(CapabilityChange capabilityChange) {
        if (!capabilities.hasIpv()) {
            return;
        }

        // Unlike fxp and pfxo, a missing reply leaves this setting unchanged; base currency is
        // chosen only when ipv is exactly "b", and any other value sets it to false.
        if (capabilityChange != null && capabilityChange.getCapabilities().hasIpv()) {
            final boolean showInBaseCurrency = "b".equals(capabilityChange.getCapabilities().get("ipv"));
            AppConfig.instance.setShowPositionValueInBaseCurrency(showInBaseCurrency);
        }
    }

    public final void applyPfxSetting(CapabilityChange capabilityChange) {
        if (!capabilities.hasPfxo()) {
            return;
        }

        // Same flip-on-missing-reply rule as applyFxpSetting, but no refresh follows in either
        // branch.
        if (capabilityChange == null || !capabilityChange.getCapabilities().hasPfxo()) {
            final AppConfig appConfig = AppConfig.instance;
            appConfig.setAllowFxPreciseOrders(!appConfig.shouldAllowFxPreciseOrders());
        }
        else {
            final boolean allowed = capabilityChange.getCapabilities().getBoolean("pfxo");
            AppConfig appConfig = AppConfig.instance;
            appConfig.setAllowFxPreciseOrders(allowed);

        }
    }

    public final void applyBaseState(final CapabilityChange capabilityChange) {
        if (capabilities.hasFrozen()) {
            return;
        }
    }
}
