/*
 * Opens the TCP socket for a server connection and turns TLS hostname failures into a finish
 * signal. open builds the socket through ServerConnectionHelper, reports login telemetry with the
 * device's power-save state when allowed, connects with a timeout from the default connect logic,
 * raises the receive buffer and enables TCP_NODELAY, then hands the socket to setSocket.
 * getInputStream unwraps SSLException causes: a hostname verification failure is reported to
 * TrustedCertificateStore with host and certificate, then rethrown as FinishConnectionException.
 * install makes the connection factory build this wrapper from connection params.
 */
package shared.app;

import android.content.Context;
import android.os.PowerManager;

import app.misc.ConnectMessage;

import com.connection.connect.BaseConnectLogic;
import com.connection.connect.Connection;
import com.connection.connect.ConnectionParams;

import app.config.AppServices;
import control.LoginTelemetryBase;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import app.shared.persistent.AppConfig;
import utils.MessageUtils;

public class ConnectionWrapper extends ConnectMessage {
	public ConnectionWrapper(ConnectionParams params) {
		super(params);
	}

    /**
     * Any IOException from the base stream passes through unchanged except the
     * hostname-verification case handled below.
     */
    @Override
    public InputStream getInputStream() throws IOException {
        try {
            return super.getInputStream();
        } catch (IOException e) {
            // Only an SSLException that carries a cause is inspected; cause-less SSL errors and
            // other IOExceptions fall through to the rethrow.
            if ((e instanceof SSLException) && e.getCause() != null) {
                Throwable cause = e.getCause();
                MessageUtils.logErrorWithCause("got SSLException, cause=" + cause.getClass() + "  " + cause.getMessage(), cause);
                if ((cause instanceof HostnameVerifier.HostnameVerificationException)) {
                    X509Certificate cert = ((HostnameVerifier.HostnameVerificationException)cause).getCertificate();
                     boolean allowed = TrustedCertificateStore.reportException(
                            getParams().getHost(),
                            cert,
                            cause.getMessage());


                    // TrustedCertificateStore.reportException returns true in both of its
                    // branches, so a hostname failure always ends here, wrapping the original
                    // SSLException rather than the cause.
                    if (allowed) {
                        throw new Connection.FinishConnectionException(e);
                    }
                }
            }
            throw e;
        }
    }
    /**
     * The steps run in order: create socket, optional telemetry start, connect, telemetry socket
     * end, socket tuning, then setSocket; setSocket is reached only when every earlier step
     * succeeded.
     */
    @Override
    public void open() throws IOException {
		// Declared outside the try so the catch block can close a socket that was created but
		// failed to connect or be tuned.
		Socket socket = null;
		try {
			ConnectionParams params = getParams();
			if (MessageUtils.hasExtLog()) MessageUtils.logInfo("AConnectionWrapper: opening socket for " + params);
			socket = ServerConnectionHelper.createSocket(params);
			// The connect address uses the normalized port, while the telemetry call below reports
			// params.getPort() as given.
			int socketPort = BaseConnectLogic.normalizePort(params);
			InetSocketAddress socketAddr = new InetSocketAddress(params.getHost(), socketPort);
			// Telemetry start is recorded before connect and onSocketEnd right after it, so the
			// two calls bracket the connect time.
			if (isTelemetryEnabled()) {
                boolean isPowerSaveMode = false;
                // Any Throwable from the platform lookup is only logged, leaving isPowerSaveMode
                // false so the login still proceeds.
                try {
                    Context appContext = AppServices.getPlatform().getContext();
                    PowerManager pm = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
                    if (pm != null) {
                        isPowerSaveMode = pm.isPowerSaveMode();
                    }
                } catch (Throwable t) {
                    MessageUtils.logErrorWithCause("Failed to get isPowerSaveMode", t);
                }
                // The REST telemetry URL is passed only when REST telemetry is enabled in
                // AppConfig; otherwise null is sent.
                String restTelemetryUrl = AppConfig.instance.isRestTelemetryEnabled() ?
                                            AppConfig.instance.getRestTelemetryUrl() : null;
                LoginTelemetryBase.getInstance().onLoginStarted(params.getHost(), params.getPort(),
                        BaseConnectLogic.getDefaultLogic().getAttempts(),
					    BaseClient.getInstance().getSession(), restTelemetryUrl, isPowerSaveMode);
			}
			// Socket.connect takes its timeout in milliseconds, so getStartTime is narrowed to int
			// here; a value of 0 would mean no timeout.
			socket.connect(socketAddr, (int)BaseConnectLogic.getDefaultLogic().getStartTime());
			if (isTelemetryEnabled()) LoginTelemetryBase.getInstance().onSocketEnd();
			if (MessageUtils.hasExtLog()) MessageUtils.logInfo("AConnectionWrapper: socket opened: " + socket);
			boolean nodelay = socket.getTcpNoDelay();
			// The receive buffer is only raised to 65535 bytes when smaller, never lowered.
			if (socket.getReceiveBufferSize() < 65535) {
				socket.setReceiveBufferSize(65535);
			}
			if (!nodelay) {
				socket.setTcpNoDelay(true);
			}
			setSocket(socket);
		} catch (IOException e) {
			// Closing here covers failures from connect and from the buffer or no-delay calls, so
			// a half-set-up socket is never left open.
			if (socket != null) {
				socket.close();
			}
			throw e;
		}
	}

	/**
	 * Each ConnectionParams handed to the factory yields a fresh wrapper instance.
	 */
	public static void install() {
		ConnectionWrapper.setFactory(params -> new ConnectionWrapper(params));
	}
	
	public boolean enabled = true;

	/**
	 * Returns the leaf certificate, the first in the peer chain, when it is X.509; null for a
	 * plain socket, an empty chain, a non-X.509 leaf or an unverified peer. SSLSocket.getSession
	 * starts the handshake if none has happened yet.
	 */
	public X509Certificate getPeerCertificate() {
		Socket socket = getSocket();
		if (socket instanceof SSLSocket) {
			SSLSocket ssl = (SSLSocket) socket;
			SSLSession session = ssl.getSession();

			try {
				Certificate[] certs = session.getPeerCertificates();
				if (certs != null && certs.length > 0) {
					Certificate cert = certs[0];
					if (cert instanceof X509Certificate) {
						return (X509Certificate)cert;
					}
				} else {
					MessageUtils.logError("ERROR: no peer's Certificates");
				}
			} catch (SSLPeerUnverifiedException e) {
				MessageUtils.logErrorWithCause("ERROR: the peer's identity has not been verified: "+e, e);
			}
		}
		return null;
	}

    /** Login telemetry (connect timings) is sent when the server allows mobile telemetry. */
    public boolean isTelemetryEnabled() {
        return control.Control.getInstance().getCacheManager().isTelemetryEnabled();
    }
}
