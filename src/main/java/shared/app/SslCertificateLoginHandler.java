/*
 * Keeps login-screen state for certificate problems and auth results. initDialogs must run before
 * either dialog is shown, because the problem dialog's show-certificate button opens certDialog,
 * whose accept action shows the problem dialog again with the same model. Proceeding goes through
 * handleSslConfirmed, which adds the certificate to TrustedCertificateStore for the host, logs out
 * with SSL_SWITCH, then either repeats the redirect or logs in again. Alongside, it holds the
 * current auth processor, a loading flag, the sslAuthorized result of onAuthResult and a list of
 * per-email demo mail confirmations.
 */
package shared.app;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import app.config.AppServices;
import app.config.SessionController;
import text.CoreUtils;
import app.dialogs.CollapsibleDialog;
import app.dialogs.MessageDialog;
import res.LayoutIds;
import res.StringIds;
import res.ViewIds;
import app.compat.AndroidResources;
import app.shared.activity.base.ActivityStateHost;
import app.shared.activity.login.AuthHost;
import com.connection.auth2.BaseAuthProcessor;
import com.connection.auth2.BaseAuthenticationHandler;
import com.connection.auth2.MobileAuthParams;
import com.connection.connect.ConnectionParams;
import com.connection.connect.Environment2;
import control.LogoffReason;
import dsa.shared.auth.ADsaManager;
import utils.MessageUtils;
import utils.TaggedValue;

import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// This class is responsible for displaying ssl certificate error dialog.
public class SslCertificateLoginHandler implements AuthHost {
    /**
     * Owner of both dialog states, used as the outer instance in their activity.super constructor
     * calls.
     */
    public final ActivityStateHost activity;
    public final HostCallbacks callbacks;
    public SslCertificateProblemDialog problemDialog;
    public SslCertificateDialog certDialog;
    /**
     * Copy-on-write iteration works on a snapshot, which lets addConfirmation remove an entry
     * while looping over the list.
     */
    public final List<UserDemoMailConfirmation> confirmations = new CopyOnWriteArrayList<>();
    public boolean loading;

    /**
     * Volatile so a processor set on one thread is seen on another; isAuthFinished reads it once
     * into a local.
     */
    public volatile BaseAuthProcessor authProcessor;
    /**
     * Written only by onAuthResult and false until it runs.
     */
    public boolean sslAuthorized;

    @Override
    public BaseAuthProcessor authProcessor() {
        return authProcessor;
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public boolean isSslAuthorized() {
        return sslAuthorized;
    }

    public boolean isAuthFinished() {
        BaseAuthProcessor authProcessor = this.authProcessor;
        // A processor is held only while its challenge waits for the answer (LoginSubscription drops it once processed).
        return authProcessor == null;
    }

    /**
     * Three-button dialog: show certificate, proceed and cancel, with the texts passed up through
     * activity.super.
     */
    public final class SslCertificateProblemDialog extends ActivityStateHost.ConfirmDialogState {

        public X509Certificate certificate;
        public String host;
        public TaggedValue dialogModel;

        public SslCertificateProblemDialog() {
            activity.super(StringIds.show_certificate, StringIds.proceed, StringIds.cancel);
        }

        /**
         * Requires initDialogs to have run so certDialog exists; accepting the certificate view
         * shows this dialog again by its model key.
         */
        @Override
        public void onNeutral() {
            MessageUtils.logDebug("open SslCertificate dialog");
            certDialog.showForCertificate(certificate, new Runnable() {
                @Override
                public void run() {
                    show(dialogModel.key);
                }
            });
        }

        @Override
        public void onProceed() {
            handleSslConfirmed("SslCertificateProblem", host, certificate);
        }

        @Override
        public void onCancel() {
            MessageUtils.logDebug("User canceled SslCertificateProblem dialog");
        }

        /**
         * The buttons are bound in bindSection from the given texts and actions, and the empty
         * setupButtons and setupSimpleButtons overrides stop the base dialog from adding its own.
         * Each click runs its action when non-null and then dismisses.
         */
        @Override
        public MessageDialog createDialog(Activity activity, String title, final int firstText, final int secondText, final int thirdText, final Runnable firstAction, final Runnable secondAction, final Runnable thirdAction) {
            return new CollapsibleDialog(activity, -1, dialogModel) {
                @Override
                public void bindSection(TaggedValue tag) {
                    super.bindSection(tag);
                    final Button btnShowCert = (Button) getView().findViewById(ViewIds.btn_show_certificate);
                    btnShowCert.setText(firstText);
                    btnShowCert.setVisibility(View.VISIBLE);
                    btnShowCert.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (firstAction != null)
                                firstAction.run();
                            dismiss();
                        }
                    });

                    final Button btnProceed = (Button) getView().findViewById(ViewIds.btn_proceed);
                    btnProceed.setText(secondText);
                    btnProceed.setVisibility(View.VISIBLE);
                    btnProceed.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (secondAction != null)
                                secondAction.run();
                            dismiss();
                        }
                    });

                    Button btnCancel5 = (Button) getView().findViewById(ViewIds.btn_cancel);
                    btnCancel5.setText(thirdText);
                    btnCancel5.setVisibility(View.VISIBLE);
                    btnCancel5.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (thirdAction != null)
                                thirdAction.run();
                            dismiss();
                        }
                    });

                    dialogModel.setEnabled(true);
                }

                @Override
                public void setupButtons(int firstText, int secondText, int thirdText, Runnable firstAction, Runnable secondAction, Runnable thirdAction) {
                }

                @Override
                public void setupSimpleButtons(Activity activity, int buttonText, Runnable action, Runnable cancelAction) {
                }

                @Override
                public int getLayoutId() {
                    return LayoutIds.ssl_certificate_problem_dialog;
                }

                @Override
                public boolean isLinkEnabled() {
                    return false;
                }
            };
        }

        /**
         * Host and certificate are stored first because onProceed and onNeutral read them later;
         * the message is formatted with the host.
         */
        public void showForCertificate(String host, X509Certificate cert, String user) {
            this.certificate = cert;
            this.host = host;
            dialogModel = new TaggedValue(AndroidResources.getFormattedString(StringIds.ssl_certificate_problem_message, host), user);
            show(dialogModel.key);
        }
    }

    /**
     * Single-button certificate viewer whose accept action is supplied by each showForCertificate
     * call.
     */
    public final class SslCertificateDialog extends ActivityStateHost.ConfirmDialogState {

        public X509Certificate certificate;
        public Runnable acceptAction;

        public SslCertificateDialog() {
            activity.super(StringIds.ok, Integer.MAX_VALUE, Integer.MAX_VALUE);
        }

        /**
         * acceptAction is set only by showForCertificate, so the dialog must be opened through it.
         */
        @Override
        public void onProceed() {
            acceptAction.run();
        }

        @Override
        public void onCancel() {
            MessageUtils.logDebug("User canceled SslCertificate dialog");
        }

        /**
         * The user text and the third action are ignored; the viewer gets the certificate stored
         * by showForCertificate.
         */
        @Override
        public MessageDialog createDialog(Activity activity, String user, int okText, int cancelText, int none, Runnable acceptAction, Runnable cancelAction, Runnable denyAction) {
            return new CertificateInfoDialog(activity, okText, cancelText, acceptAction, cancelAction, certificate);
        }

        public void showForCertificate(X509Certificate certificate, Runnable acceptAction) {
            this.certificate = certificate;
            this.acceptAction = acceptAction;
            show("");
        }
    }

    public SslCertificateLoginHandler(ActivityStateHost activity, HostCallbacks callbacks) {
        this.activity = activity;
        this.callbacks = callbacks;
        loading = false;
    }

    /**
     * The certificate is trusted before logout, so the store holds it before any reconnect starts.
     * Connection params are read before the logout and decide the next step: a redirected session
     * repeats the redirect to its host and port, otherwise a fresh PROD login uses the callbacks'
     * login info.
     */
    public final void handleSslConfirmed(String tag, final String host, final X509Certificate certificate) {
        MessageUtils.logDebug("User confirmed BadSslCertificate in " + tag + " dialog for host=" + host);
        TrustedCertificateStore.trustCertificate(host, certificate);
        SessionController manager = AppServices.getSessionController();
        ConnectionParams params = manager.getCurrentConnectionParams();
        MessageUtils.logDebug("ConnectionParams=" + params);

        boolean usePhysicalHost = params.isRedirected();
        LogoutHelper.logout(LogoffReason.SSL_SWITCH);
        if (usePhysicalHost) {
            String _host = params.getHostPort();
            MessageUtils.logDebug("repeat redirect to =" + _host);
            manager.redirectTo(_host);
        } else {
            MessageUtils.logDebug("relogin");
            manager.login(callbacks.getLoginInfo(), Environment2.PROD);
        }
    }

    /**
     * The last matching entry wins, and UNKNOWN is returned when no entry matches the user.
     */
    public UserDemoMailConfirmation.State getConfirmationState(String user) {
        UserDemoMailConfirmation.State result = UserDemoMailConfirmation.State.UNKNOWN;
        for (UserDemoMailConfirmation item : confirmations) {
            if (item.emailMatches(user)) {
                result = item.getState();
            }
        }
        return result;
    }

    /**
     * Removes at most the first entry with the same email and appends the new one at the end, so
     * adding only through here keeps one entry per email.
     */
    public void addConfirmation(UserDemoMailConfirmation confirmation) {
        for (UserDemoMailConfirmation item : confirmations) {
            if (item.isSameEmail(confirmation)) {
                confirmations.remove(item);
                break;
            }
        }
        confirmations.add(confirmation);
    }

    public void initDialogs() {
        problemDialog = new SslCertificateProblemDialog();
        certDialog = new SslCertificateDialog();
    }

    public static void confirmCertificate(SslCertificateLoginHandler handler, String tag, String host, X509Certificate certificate) {
        handler.handleSslConfirmed(tag, host, certificate);
    }

    public static SslCertificateDialog getCertDialog(SslCertificateLoginHandler handler) {
        return handler.certDialog;
    }

    public static ActivityStateHost getActivity(SslCertificateLoginHandler handler) {
        return handler.activity;
    }

    public static SessionController getConnectionManager() {
        return AppServices.getSessionController();
    }

    public SslCertificateProblemDialog getProblemDialog() {
        return problemDialog;
    }

    /**
     * A non-blank allocation id marks the DSA path and is reported to ADsaManager. sslAuthorized
     * also needs an eligible, succeeded result and a startup mode that is null or does not require
     * rw mode; for example, all checks true but a mode requiring rw gives false.
     */
    public void onAuthResult(BaseAuthenticationHandler.AuthConfig result) {
        String allocationId = SslCertificateLoginHandler.getConnectionManager().getAllocationId();
        boolean isDsa = CoreUtils.isNotBlank(allocationId);
        if (isDsa) {
            ADsaManager.onPaidUserAuthStarted(result);
        }
        AppStartupParamsMgr.StartupMode startupMode = AppStartupParamsMgr.getStartupMode();
        sslAuthorized = CoreUtils.isNotBlank(allocationId) && result.hasEligSdsa() && result.isSucceeded()
                && (startupMode == null || !startupMode.rwModeRequire());
    }


    /**
     * Dropping the processor first makes isAuthFinished true before the params are sent; nothing
     * is sent when no bootstrap handler exists.
     */
    public void applyAuthParams(MobileAuthParams params) {
        setAuthProcessor(null);
        ADsaManager.clearBackgroundDisconnect();
        // The login's auth handler reads the params from the login processor (its controller's getMobileAuthParams).
        control.LoginSessionHandler login = control.Control.getInstance().getBootstrapHandler();
        if (login != null) {
            login.sendMobileParams(params);
        }
    }

    public void setAuthProcessor(BaseAuthProcessor authProcessor) {
        this.authProcessor = authProcessor;
    }

}
