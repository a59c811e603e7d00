/*
 * Turns a login reply into calls on a LoginView. process first reports completion and then picks
 * one outcome. A success reply becomes an AccountInfo whose getters read the reply data on each
 * call, a redirect passes its text on, and a non-blank message is passed on as text. Otherwise the
 * error code is mapped to a LoginError; one code drops the connection instead of reporting, and a
 * reply with no usable code becomes a ConnectionErrorReason built from its text.
 */
package login;

import app.command.ResponseHandler;

import account.AllocationDataHolder;

import app.config.AppServices;

import control.Control;
import control.ConnectionErrorReason;
import control.LoginError;
import control.LoginTelemetryBase;

import fix.tag.FieldTags;

import text.CoreUtils;

import utils.MessageUtils;

import fix.message.ActionContext;

/**
 * Process login response data.
 */
public class LoginResponseHandler  implements ResponseHandler {
    /**
     * Receives every outcome: set once in the constructor, and every process call reports to it.
     */
    public final LoginView view;
    /**
     * The view has to be non-null, because process calls it straight away without a check.
     */
    public LoginResponseHandler(LoginView view) {
        this.view = view;
    }
    /**
     * The branches are tested in a fixed order: SUCCESS, then REDIRECT, then a non-blank MESSAGE,
     * then the error code. A reply carrying both a success flag and a message is therefore handled
     * only as a success.
     */
    @Override
    public void process(final ActionContext context) {
        // Called before any field is read, so the view learns that the request ended even when the
        // reply matches none of the branches below.
        view.onLoginComplete();

        if (FieldTags.SUCCESS.getBoolean(context.getData())) {
            // The anonymous AccountInfo keeps a reference to context and calls context.getData()
            // inside every getter. Nothing is copied here; each value is looked up when the view
            // asks for it and reflects the data at that moment.
            view.onLoginInfo(new AccountInfo() {
                @Override
                public String getDisplayName() {
                    return FieldTags.DISPLAY_NAME.getString(context.getData());
                }
                @Override
                public String getUsername() {
                    return FieldTags.USERNAME.get(context.getData());
                }
                @Override
                public String getClientId() {
                    return FieldTags.CLIENT_ID.getString(context.getData());
                }
                @Override
                public String getServerHost() {
                    return FieldTags.SERVER_HOST.get(context.getData());
                }
                @Override
                public boolean isSecureConnection() {
                    return FieldTags.SECURE_CONNECTION.getBoolean(context.getData());
                }
                @Override
                public String getRegion() {
                    return FieldTags.REGION.getString(context.getData());
                }
                @Override
                public String getSessionId() {
                    return FieldTags.SESSION_ID.getString(context.getData());
                }
                @Override
                public String getAccountNumber() {
                    return FieldTags.ACCOUNT_NUMBER.getString(context.getData());
                }
                @Override
                public String getUserAgent() {
                    return FieldTags.USER_AGENT.getString(context.getData());
                }
                @Override
                public boolean isDemoAccount() {
                    return FieldTags.DEMO_ACCOUNT.getBoolean(context.getData());
                }
                @Override
                public String getLocale() {
                    return FieldTags.LOCALE.getString(context.getData());
                }
                @Override
                public int getProtocolVersion() {
                    return FieldTags.PROTOCOL_VERSION.getInt(context.getData());
                }
                @Override
                public int getBuildNumber() {
                    return FieldTags.BUILD_NUMBER.getInt(context.getData());
                }
                @Override
                public Integer getServerPort() {
                    return FieldTags.SERVER_PORT.get(context.getData());
                }
                @Override
                public String getClientVersion() {
                    return FieldTags.CLIENT_VERSION.getString(context.getData());
                }
                @Override
                public AllocationDataHolder getAllocationData() {
                    // Builds a new AllocationDataHolder from the whole context on each call, so
                    // two calls return two distinct holders.
                    return new AllocationDataHolder(context);
                }
                @Override
                public String getLoginToken() {
                    return FieldTags.LOGIN_TOKEN.getString(context.getData());
                }

                @Override
                public String getRedirectUrl() {
                    return FieldTags.REDIRECT_URL.getString(context.getData());
                }
                @Override
                public int getRetryCount() {
                    return FieldTags.RETRY_COUNT.getInt(context.getData());
                }
                @Override
                public String getAuthSecret() {
                    return FieldTags.AUTH_SECRET.get(context.getData());
                }

                @Override
                public String getServerUrl() {
                    return FieldTags.SERVER_URL.getString(context.getData());
                }

                @Override
                public String getSubscriptionId() {
                    return FieldTags.SUBSCRIPTION_ID.getString(context.getData());
                }

                @Override
                public String getDeviceId() {
                    return FieldTags.DEVICE_ID.getString(context.getData());
                }

                @Override
                public int getTimeoutSeconds() {
                    return FieldTags.TIMEOUT_SECONDS.getInt(context.getData());
                }

                @Override
                public String getMessageText() {
                    return FieldTags.MESSAGE_TEXT.getString(context.getData());
                }

                @Override
                public String getFeatureFlags() {
                    return FieldTags.FEATURE_FLAGS.getString(context.getData());
                }

                @Override
                public String getPartnerCode() {
                    return FieldTags.PARTNER_CODE.getString(context.getData());
                }

                @Override
                public String getAppName() {
                    return FieldTags.APP_NAME.getString(context.getData());
                }

                @Override
                public String getExternalId() {
                    return FieldTags.EXTERNAL_ID.get(context.getData());
                }

                @Override
                public String getTransactionId() {
                    return FieldTags.TRANSACTION_ID.getString(context.getData());
                }

                @Override
                public int getSequenceNumber() {
                    return FieldTags.SEQUENCE_NUMBER.getInt(context.getData());
                }

                @Override
                public String getOrganization() {
                    return FieldTags.ORGANIZATION.getString(context.getData());
                }
                // From here on the getters serve the session part of the reply. Like the ones
                // above, each one reads its tag afresh on every call.
                @Override
                public String loginResult() {
                    return FieldTags.LOGIN_RESULT.getString(context.getData());
                }

                @Override
                public int heartbeatInterval() {
                    return FieldTags.HEARTBEAT_INTERVAL.getInt(context.getData());
                }

                @Override
                public int heartbeatTimeout() {
                    return FieldTags.HEARTBEAT_TIMEOUT.getInt(context.getData());
                }

                @Override
                public String reconnect() {
                    return FieldTags.RECONNECT.getString(context.getData());
                }

                @Override
                public String serverName() {
                    return FieldTags.SERVER_NAME.getString(context.getData());
                }

                @Override
                public String waterMark() {
                    return FieldTags.WATER_MARK.getString(context.getData());
                }

                @Override
                public String upgradeType() {
                    return FieldTags.UPGRADE_TYPE.getString(context.getData());
                }

                @Override
                public String upgradeMessage() {
                    return FieldTags.UPGRADE_MESSAGE.getString(context.getData());
                }

                @Override
                public String upgradeUrl() {
                    return FieldTags.UPGRADE_URL.getString(context.getData());
                }

                @Override
                public boolean readOnly() {
                    return FieldTags.READ_ONLY.getBoolean(context.getData());
                }

                @Override
                public int snapshotRefreshTimeout() {
                    return FieldTags.SNAPSHOT_REFRESH_TIMEOUT.getInt(context.getData());
                }

                @Override
                public int refreshTimeout() {
                    return FieldTags.REFRESH_TIMEOUT.getInt(context.getData());
                }

                @Override
                public boolean whiteLabeledUser() {
                    return FieldTags.WHITE_LABELED_USER.getBoolean(context.getData());
                }

                @Override
                public String shortName() {
                    return FieldTags.SHORT_NAME.getString(context.getData());
                }

                @Override
                public String name() {
                    return FieldTags.NAME.getString(context.getData());
                }

                @Override
                public String logoUrl() {
                    return FieldTags.LOGO_URL.getString(context.getData());
                }

                @Override
                public String features() {
                    return FieldTags.FEATURES.getString(context.getData());
                }

                @Override
                public String getSubscriptionInfo() {
                    return FieldTags.SUBSCRIPTION_INFO.getString(context.getData());
                }
            });
        } else if (FieldTags.REDIRECT.getBoolean(context.getData())) {
            // For a redirect the target comes from the TEXT field, not from REDIRECT_URL, which
            // only the success branch reads, through getRedirectUrl.
            String redirectUrl = FieldTags.TEXT.getString(context.getData());
            view.onRedirect(redirectUrl);
        } else {
            String msg = FieldTags.MESSAGE.get(context.getData());
            // A blank or missing message does not end processing; the reply falls through to the
            // error-code handling below.
            if (CoreUtils.isNotBlank(msg)) {
                view.onText(msg);
            } else {
                if (FieldTags.SUCCESS.getBoolean(context.getData())) {
                    MessageUtils.logWarning("can't recognize response [" + context + "]");
                } else {
                    // Read before the code is mapped, so that it can relabel the LoginError found
                    // for that code.
                    String actionLabel = FieldTags.ACTION_LABEL.get(context.getData());
                    // ERROR_CODE yields an Integer. When it is null, the whole mapping block is
                    // skipped and only the generic failure block at the end runs.
                    Integer loginErrorCode = FieldTags.ERROR_CODE.get(context.getData());
                    if (loginErrorCode != null) {
                        // fromCode can return null for a code it does not map, and that case is
                        // sent to the generic failure path.
                        LoginError loginError = LoginError.fromCode(loginErrorCode);
                        // With a non-blank label, the LoginError from fromCode is replaced by the
                        // one copyWithActionLabel builds from it and the label.
                        if (loginError != null && CoreUtils.isNotBlank(actionLabel)) {
                            loginError = LoginError.copyWithActionLabel(loginError, actionLabel);
                        }

                        if (loginError != null) {
                            // For an error whose rebuild() is true, the action URL is set from
                            // ACTION_URL and the action label from TEXT. This runs after
                            // copyWithActionLabel, so TEXT is set last and takes the place of any
                            // ACTION_LABEL applied above.
                            if (loginError.rebuild()) {
                                loginError.setActionUrl(FieldTags.ACTION_URL.get(context.getData())).
                                    setActionLabel(FieldTags.TEXT.get(context.getData()));
                            }
                            // Compares the raw code, not the LoginError object, so it matches even
                            // when copyWithActionLabel has replaced the error. getCode() is
                            // compared with the unboxed loginErrorCode.
                            if ( LoginError.OUT_OF_RESOURCES.getCode() == loginErrorCode) {
                                MessageUtils.logWarning("Dropping connection due to Out Of Resources (200) error.");
                                // In this case the view gets no onAuthFailure. The steps run in
                                // this order: the connection is dropped through AppServices,
                                // Control disconnects with the reason "out of resources", and
                                // login telemetry records the failure.
                                AppServices.getInstance().dropConnection();
                                Control.getInstance().disconnectWithDefaults( "out of resources", true);
                                LoginTelemetryBase.getInstance().failWith( "out_of_resources");
                            } else {
                                // Every other mapped code reaches the view as the LoginError
                                // prepared above, passed where onAuthFailure expects an HttpError.
                                view.onAuthFailure(loginError);
                            }
                        } else {
                            // A code that fromCode cannot map is logged first, and then handled as
                            // if no code had been sent.
                            MessageUtils.logWarning("can't recognize failure response [" + context + "]");
                            // Clearing the code here is what routes this reply into the generic
                            // failure block below.
                            loginErrorCode = null;
                        }
                    }

                    // Reached when the reply had no error code, or one that fromCode could not
                    // map. loginErrorCode is null in both cases, so the log line below always
                    // prints errorCode=null.
                    if (loginErrorCode == null) {
                        // TEXT is the only description used on this path, and whatever it holds is
                        // passed on without a blank check.
                        String failText = FieldTags.TEXT.getString(context.getData());
                        MessageUtils.logError("login fail: errorCode=" + loginErrorCode + "; failText=" + failText);

                        // The ConnectionErrorReason goes through the same onAuthFailure callback
                        // as a LoginError, so the view handles both kinds of failure in one place.
                        view.onAuthFailure(new ConnectionErrorReason( failText));
                    }
                }
            }
        }
    }


}
