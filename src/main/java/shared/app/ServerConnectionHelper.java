/*
 * Supplies the connect logic's host settings and socket creation from the stored app
 * configuration. initConnection installs an instance as the default BaseConnectLogic, turning on
 * the hot backup feature first when the config allows it, so it must run before code that calls
 * getDefaultLogic. Sockets are created unconnected, and SSL ones come from a HostnameVerifier
 * factory bound to the host, with the platform default factory as a fallback. The last host, login
 * time and ping time all live in AppConfig, and onHostsResolved stamps the ping time that
 * getLastCheckTime later reads.
 */
package shared.app;

import com.connection.connect.BaseConnectLogic;
import com.connection.connect.ConnectionParams;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

import app.config.AppServices;
import app.misc.ConnectLogic;
import app.shared.persistent.AppConfig;
import control.AllowedFeatures;
import control.Control;
import text.StatusMessage;
import utils.DebugSettings;
import utils.MessageUtils;

public class ServerConnectionHelper extends ConnectLogic {

   public ServerConnectionHelper(boolean isNsOnly) {
      // The coverage flag is read from the debug connection emulator once, at construction.
      super(isNsOnly, DebugSettings.getConnectionEmulator().hasCoverage());
   }

   /**
    * Returns an unconnected socket that the caller connects, as pingHost does. Plain sockets skip
    * the SSL factory entirely.
    */
   public static Socket createSocket(ConnectionParams cxParams) throws IOException {

      if (!cxParams.isSsl()) {
         if (MessageUtils.hasExtLog()) {
            MessageUtils.logWithFlag("using plain socket", true);
         }
         // Use non-SSL connection
         return new Socket();
      }
      SocketFactory socketFactory = createSslSocketFactory(cxParams.getHost());
      Socket socket = socketFactory.createSocket();
      return socket;
   }

   public static void initConnection() {
      boolean allowHotBackup = AppConfig.instance.getAllowHotbackup();
      if (allowHotBackup)
         Control.getInstance().getCacheManager().addAllowedFeature(AllowedFeatures.hotBackup);
      // The hot backup setting is passed as the constructor's isNsOnly flag.
      BaseConnectLogic.setDefaultLogic(new ServerConnectionHelper(allowHotBackup));
   }

   /**
    * A factory that cannot be built is logged and replaced by SSLSocketFactory.getDefault(), which
    * does not consult TrustedCertificateStore.
    */
   public static SocketFactory createSslSocketFactory(final String hostName) {
      SocketFactory sslSocketFactory;
      try {
         sslSocketFactory = HostnameVerifier.createSocketFactory(hostName);
      } catch (IOException e) {
         String error = "unable to create custom sslSocketFactory (will use default SSLSocketFactory): " + e;
         MessageUtils.logErrorWithCause(error, e);
         sslSocketFactory = SSLSocketFactory.getDefault();
      }
      return sslSocketFactory;
   }

   /**
    * Splits on every comma, then joins following parts that have no '=' onto the current one,
    * dropping the comma, so quoted commas stay in the value: 'CN="a, b",O=x' gives CN → "a b" and
    * O → "x". Keys and values are unquoted and trimmed, and a repeated key keeps its last value.
    * The first part must contain '=', or substring throws.
    */
   public static Map<String, String> parseDistinguishedName(String dnString) {
      Map<String, String> params = new HashMap<String, String>();
      String pair[] = dnString.split(",", -1);
      for (int i = 0; i < pair.length; i++) {
         String fields = pair[i];
         // Disambiguate dn's containing quoted commas.
         while (i < pair.length - 1 && pair[i + 1].indexOf("=") < 0) {
            fields += pair[++i];
         }
         int eq = fields.indexOf("=");
         String field = fields.substring(0, eq);
         String value = fields.substring(eq + 1);

         params.put(unquote(field), unquote(value));
      }
      return params;
   }

   /**
    * Quotes inside the value become spaces rather than vanishing, so 'a"b' becomes "a b".
    */
   public static String unquote(String val) {
      // drops quotes and surrounding whitespace
      val = val.replace('"', ' ');
      return val.trim();
   }

   @Override
   public boolean isSecureConnection() {
      // Returns false whenever SSL is enabled, and the stored secure-connect setting otherwise.
      return isSslEnabled() ? false : AppConfig.instance.getUseNsSecureConnect();
   }

   @Override
   public String getLastHost() {
      return AppConfig.instance.getLastLoginHost();
   }

   @Override
   public boolean isSslPortForHost(String host) {
      return AppConfig.instance.shouldUseSsl(host);
   }

   @Override
   public void saveHost(String host) {
      AppConfig.instance.setLastLoginHost(host);
   }

   @Override
   public boolean isHostValid(String host) {
      // A host:port whose host part is non-empty and whose port (if any) is a number.
      if (host == null || host.trim().isEmpty()) {
         return false;
      }
      // The host is trimmed before parsing. A non-numeric port raises NumberFormatException during
      // parsing, which counts as invalid instead of propagating.
      try {
         String name = BaseConnectLogic.parseHostPort(host.trim()).getMessage();
         return name != null && !name.trim().isEmpty();
      } catch (NumberFormatException e) {
         return false;
      }
   }

   @Override
   public void switchHost(String host) {
      // The host now in use becomes the stored last host, as after a login on it.
      MessageUtils.logWithFlag("ServerConnectionHelper.switchHost " + host, true);
      saveHost(host);
   }

   @Override
   public long getLastConnectTime() {
      return AppConfig.instance.getLastLoginTime();
   }

   @Override public boolean isRefreshAllowed() {
      // The daily host probe looks for the nearest server; not when that is switched off.
      return !AppConfig.instance.isNearestServerDisabled();
   }

   @Override
   public long getLastCheckTime() {
      return AppConfig.instance.getLastPingTime();
   }

   @Override
   public void recordEvent(String hostName, String formattedMessage, long currentTime) {
      // Reconnect progress (the host text, its detail, the time the attempt is due) goes to the log.
      MessageUtils.logWithFlag("reconnect event: " + hostName
            + (formattedMessage == null ? "" : " (" + formattedMessage + ")") + " at " + currentTime, true);
   }

   @Override
   public boolean pingHost(StatusMessage hostObj) {
      // Params are built from hostObj's message and code, and the connect target is read back from
      // them, so SSL hosts get a socket from the custom factory.
      ConnectionParams params = new ConnectionParams("PingParams", hostObj.getMessage(), hostObj.getCode(),
            Control.getInstance().isForceRelogin(), false);
      boolean connected = false;
      Socket socket = null;
      try {
         socket = createSocket(params);
         // Uses a 5000 ms connect timeout. For SSL sockets, connect opens only the TCP link
         // because the handshake starts on first I/O, so this tests reachability.
         socket.connect(new InetSocketAddress(params.getHost(), params.getPort()),
               5000);
         connected = true;
      } catch (IOException e) { //do nothing
      } finally {
         // Closed whether or not the connect succeeded; close errors are ignored and leave the
         // result unchanged.
         if (socket != null) {
            try {
               socket.close();
            } catch (IOException ce) { //do nothing
            }
         }
      }
      return connected;
   }

   @Override
   public void onHostsResolved() {
      // Stamps the time that getLastCheckTime later returns.
      AppConfig.instance.setLastPingTime(System.currentTimeMillis());
   }

   @Override
   public String resolveHostAlias(String hostName) {
      return AppConfig.instance.getSettingIfNotNearest(hostName);
   }
}
