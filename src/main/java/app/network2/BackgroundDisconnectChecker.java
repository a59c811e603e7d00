package app.network2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.concurrent.atomic.AtomicBoolean;

import shared.app.BaseTwsPlatform;

import threads.BaseWorkerThread;
import utils.BaseLogger;

/**
 * thread for tracking and detecting network disconnect when application is in background
 */
public class BackgroundDisconnectChecker {

   public static final BaseLogger logger = new BaseLogger("BgDisconnect: ");

   public static BaseLogger getLogger() {
      return logger;
   }

   public NetworkCheckThread checker;

   // -------------------------------------------------------
   public void start(Context ctx) {
      synchronized( this) {
         // Stopping first makes sure at most one check thread runs; the old one is interrupted and
         // dropped before its replacement is stored.
         stop();
         // start thread, it will finish after at most 250 checks or after detecting disconnect
         checker = new NetworkCheckThread( ctx);
         checker.start();
      }
   }

   // -------------------------------------------------------
   public void stop() {
      // The unsynchronized null test skips the lock when nothing runs; the second test under the
      // lock guards against another caller clearing the field in between.
      if( checker != null) {
         synchronized( this) {
            if( checker != null) {
               logger.log( "requested to stop BackgroundDisconnectChecker. interrupting IsNetworkConnectedThread...", true);
               checker.interrupt();
               // Once cleared, isDisconnectDetected returns false even if the interrupted thread
               // had already flagged a disconnect.
               checker = null;
            }
         }
      }
   }

   // -------------------------------------------------------
   public boolean isDisconnectDetected() {
      synchronized( this) {
         // if bg check thread is processing, return detected disconnect status
         if( checker != null) {
            // Reads the atomic flag, so a result set on the worker thread is visible here without
            // further locking.
            return checker.isDisconnected();
         } else {
            return false;
         }
      }
   }

   // -------------------------------------------------------
   public class NetworkCheckThread extends BaseWorkerThread {
      public AtomicBoolean disconnected = new AtomicBoolean(); // atomic boolean for results
      public final Context context;

      public NetworkCheckThread( Context context) {
         super("isNetworkConnected thread");
         this.context = context;
      }

      // --------------------------------------------------
      @Override
      public void doWork() {
         getLogger().log( "isNetworkConnected thread started", true);

         // initiate connectivity manager
         ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE);

         // recheck network every 200ms during the first checks, then every 500ms, up to 250 checks.
         // the thread finishes when there is no network, a disconnect in background is detected or it is interrupted
         int i = 0;
         // At 11 steps of 200 ms and 239 of 500 ms, a full run lasts about 122 seconds plus the
         // time spent on checks.
         while( isAlive() && isRunning() && !isInterrupted() && i < 250) {
            getLogger().log( "running isNetworkConnected thread: step " + i, true);

            boolean isAppInBackground = BaseTwsPlatform.isAppInBackground();
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

            // if we don't have network, then no need to check - stop immediately
            if( networkInfo == null) {
               getLogger().log( "  NO NETWORKS - all disconnected. stop check and exit", true);
               break;
            }

            // if we have network, then check for connected in background
            boolean isConnected = networkInfo.isConnected();
            NetworkInfo.State networkState = networkInfo.getState();
            NetworkInfo.DetailedState detailedState = networkInfo.getDetailedState();

            // SPECIAL CASE: check for disconnect in background
            if( isConnected == false && isAppInBackground) {
               // for debug print network info into log file
               getLogger().log( " networkInfo=" + networkInfo, true);
               getLogger().log( "  isConnected=" + isConnected + "; networkState=" + networkState + "; detailedState=" + detailedState, true);

               // notify local boolean
               disconnected.set( true);

               getLogger().log( "   DETECTED DISCONNECT IN BACKGROUND. stop check and exit thread", true);

               // detected disconnect, finish thread
               break;
            }

            // Steps 0 to 10 wait 200 ms, which is 11 short waits, before switching to 500 ms.
            if( i <= 10) {
               // wait for 200ms - during the first checks
               try {
                  Thread.sleep( 200);
               } catch( InterruptedException ie) {
                  // thread interrupted from outside
                  getLogger().log( "isNetworkConnected thread interrupted", true);
                  break;
               }
            } else {
               // wait for 500ms - during the following checks
               try {
                  Thread.sleep( 500);
               } catch( InterruptedException ie) {
                  // thread interrupted from outside
                  getLogger().log( "isNetworkConnected thread interrupted", true);
                  break;
               }
            }

            i++;
         }

         getLogger().log( "isNetworkConnected thread finished", true);
      }

      public boolean isDisconnected() {
         return disconnected.get();
      }
   };
}
