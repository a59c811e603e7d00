/*
 * Reacts to connectivity-change broadcasts by logging the network state and telling the default
 * connect logic whether the network is usable. When it is not usable, it hands the current server
 * connection a network-lost notice on a worker thread.
 */
package shared.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.connection.connect.BaseConnectLogic;
import com.connection.connect.Connection;

import app.strings.UiStrings;
import control.Control;
import text.CoreUtils;
import utils.DebugSettings;
import utils.MessageUtils;

public class NetworkStateReciever extends BroadcastReceiver {

   @Override
   public void onReceive(final Context context, Intent intent) {

      if (!"android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction()))
         return;

      // The network counts as available only when the broadcast does not report lost connectivity
      // and the connection emulator, if one is set, reports coverage. With no emulator, coverage
      // is assumed.
      boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
      boolean hasCoverage = (DebugSettings.getConnectionEmulator() == null || DebugSettings.getConnectionEmulator().hasCoverage());

      final NetworkInfo info = CoreUtils.getNetworkInfo(context);

      if (info != null) {
         boolean networkConnected = info.isConnected();
         NetworkInfo.State state = info.getState(); //CONNECTED,CONNECTING,DISCONNECTED,DISCONNECTING,SUSPENDED,UNKNOWN
         MessageUtils.logWithFlag(
               "ConnectionStateChanged "+
                     "Network=" + info.getTypeName() + ":" + info.getSubtypeName() +
                     ";state=" + state + ";noConnectivity=" + noConnectivity +
                     "; isConnected=" + networkConnected + "; hasCoverage=" + hasCoverage, true);

      }

      boolean networkAvailable = !noConnectivity && hasCoverage;

      // inform logic about network status changes
      BaseConnectLogic.getDefaultLogic().init(context, networkAvailable);

      if (!networkAvailable) {
         // check on server connection
         final Connection connection = Control.getInstance().getConnection();
         if (connection != null) {
            // Posted to a worker so the connection's network-lost handling does not run on the
            // main thread, where broadcasts are delivered.
            WorkerThreadManager.postToWorker(() -> reconnect(connection));
         }
      }
   }

   public static void reconnect(Connection connection) {
      connection.onNetworkLost(UiStrings.getString(UiStrings.NETWORK_LOST));
   }

}
