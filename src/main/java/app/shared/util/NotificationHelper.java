package app.shared.util;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.BaseBundle;
import android.util.Base64;

import androidx.core.app.NotificationCompat;

import app.compat.AndroidResources;
import app.config.AppServices;
import shared.app.AppStartupParamsMgr;
import text.CoreUtils;
import utils.MessageUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * A helper to create and manage notifications.
 */
public abstract class NotificationHelper
{

  /**
   * Holds the promotion keys posted by postPromotionNotification until cancelPromotions cancels
   * and clears them. The set is raw, so entries are cast to String when read.
   */
  public static final Set  pendingPromotions  = new HashSet();

  /**
   * Cancels pending promo notifications.
   */
  public static void cancelPromotions()
  {
    NotificationManager nm = (NotificationManager) AppServices.getInstance().getApplication()
        .getSystemService( Context.NOTIFICATION_SERVICE );
    // Each key is cancelled with tag "PROMOTION" and id key.hashCode(). This matches the type and
    // id that postPromotionNotification passes down to nm.notify.
    for( Object entry : pendingPromotions )
    {
      String reason = ( String ) entry;
      if( MessageUtils.hasExtLog() )
      {
        MessageUtils.logInfo( String.format( "NotificationUtils.cancelPromotion->%s", reason ) );
      }
      int requestCode = reason.hashCode();
      nm.cancel( "PROMOTION", requestCode );

    }
    // The set is cleared after the loop, because removing entries inside the for-each would throw
    // ConcurrentModificationException.
    pendingPromotions.clear();
  }

  /**
   * Creares a notification builder.
   * 
   * @param app
   *          the application instance
   * 
   * @return the notification builder
   */
  public static NotificationCompat.Builder createBuilder( Application app )
  {
    // Every notification built here posts to the channel id "default".
    return new NotificationCompat.Builder( app, "default" );
  }

  /**
   * Shows a debug notification.
   * 
   * @param tag
   *          the tag
   * @param title
   *          the title
   * @param text
   *          the text
   */
  public static void showDebugNotification( final String tag, final String title, final String text )
  {
    Application app = AppServices.getInstance().getApplication();
    String kind     = "debug";
    Intent intent   = new Intent();
    // Every debug notification uses the id "debug", so they all share one PendingIntent request
    // code.
    String uid      = kind;
    int smallIcon   = NotificationIcons.getDefaultIcon();
    showKeyedNotification( app, intent, tag, kind, smallIcon, title, text, uid );
  }

  /**
   * Shows a notification for string resources.
   * 
   * @param app
   *          the application instance
   * @param intent
   *          the intent to show when the notification is clicked
   * @param tag
   *          the tag
   * @param id
   *          the id
   * @param titleId
   *          the notification's title string resource id
   * @param textId
   *          the notification's text string resource id
   * @param uniqueId
   *          a unique identifier
   */
  public static void showNotificationForResource( Application app,
      Intent intent, String tag, String id, int titleId, int textId,
      String uniqueId )
  {
    String text = AndroidResources.getString( textId );
    showNotificationWithTitleResource( app, intent, tag, id, titleId, text,
        uniqueId );
  }

  /**
   * Shows a notification for a title string resource id.
   * 
   * @param app
   *          the application instance
   * @param intent
   *          the intent to show when the notification is clicked
   * @param tag
   *          the tag
   * @param id
   *          the id
   * @param titleId
   *          the notification's title string resource id
   * @param text
   *          the notification's text
   * @param uniqueId
   *          a unique identifier
   */
  public static void showNotificationWithTitleResource( Application app,
      Intent intent, String tag, String id, int titleId,
      String text, String uniqueId )
  {
    showNotificationWithDefaultIcon( app, intent, tag, id,
        AndroidResources.getString( titleId ), text, uniqueId );
  }

  /**
   * Shows a keyed notification.
   * 
   * @param app
   *          the application instance
   * @param intent
   *          the intent to show when the notification is clicked
   * @param tag
   *          the tag
   * @param id
   *          the id
   * @param smallIconId
   *          the notification's small icon id
   * @param title
   *          the notification's title
   * @param text
   *          the notification's text
   * @param uniqueId
   *          a unique identifier
   */
  public static void showKeyedNotification( Application app, Intent intent,
      String tag, String id, int smallIconId, String title, String text,
      String uniqueId )
  {
    showKeyedNotificationWithExtra( app, intent, tag, id, smallIconId, title,
        text, uniqueId, null );
  }

  /**
   * Shows a keyed notification.
   * 
   * @param app
   *          the application instance
   * @param intent
   *          the intent to show when the notification is clicked
   * @param tag
   *          the tag
   * @param id
   *          the id
   * @param smallIconId
   *          the notification's small icon id
   * @param title
   *          the notification's title
   * @param text
   *          the notification's text
   * @param uniqueId
   *          a unique identifier
   * @param extra
   *          the extra text
   */
  public static void showKeyedNotificationWithExtra( Application app,
      Intent intent, String tag, String id, int smallIconId, String title,
      String text, String uniqueId, String extra )
  {
    buildAndShowNotification( app, intent, "KEY", tag, id, smallIconId, title,
        text, uniqueId, extra );
  }

  /**
   * Builds and shows a notification.
   * 
   * @param app
   *          the application instance
   * @param intent
   *          the intent to show when the notification is clicked
   * @param type
   *          the type
   * @param tag
   *          the tag
   * @param id
   *          the id
   * @param smallIconId
   *          the notification icon id
   * @param title
   *          the notification title
   * @param text
   *          the notification text
   * @param uniqueId
   *          a unique identifier
   * @param extra
   *          the extra text
   */
  public static void buildAndShowNotification( Application app, Intent intent,
      String type, String tag, String id, int smallIconId, String title,
      String text, String uniqueId, String extra )
  {
    BaseBundle bb = intent.getExtras();
    Set       ks = bb == null ? null : bb.keySet();
    String    ss = "" + ( ks == null ? null : new ArrayList( ks ) );
    MessageUtils.logDebug( uniqueId + " intent.extras.keys=" + ss );

    // The PendingIntent request code comes from id, while the shown notification id comes from
    // tag.hashCode(). A later call with the same type and tag replaces the earlier notification.
    int requestCode = id.hashCode();

    // attach intent on notif tap
    intent.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );
    intent.setAction( Intent.ACTION_MAIN );
    // Android 12 and later require PendingIntents to declare mutability, so FLAG_IMMUTABLE is
    // passed.
    PendingIntent pendingIntent = PendingIntent.getActivity( app,
        requestCode, intent, PendingIntent.FLAG_IMMUTABLE );
    postNotification( app, type, tag.hashCode(), smallIconId, title, text,
        pendingIntent, extra );
  }

  /**
   * Shows a notification with a default icon.
   * 
   * @param app
   *          the application instance
   * @param intent
   *          the intent to show when the notification is clicked
   * @param tag
   *          the tag
   * @param id
   *          the id
   * @param title
   *          the notification title
   * @param text
   *          the notification text
   * @param uniqueId
   *          a unique identifier
   */
  public static void showNotificationWithDefaultIcon( Application app,
      Intent intent, String tag, String id, String title, String text,
      String uniqueId )
  {
    showKeyedNotification( app, intent, tag, id,
        NotificationIcons.getIconForState(), title, text, uniqueId );
  }

  /**
   * Posts a notification.
   * 
   * @param app
   *          the application instance
   * @param type
   *          the notification tag
   * @param notificationId
   *          the notification id
   * @param smallIconId
   *          the notification icon id
   * @param title
   *          the notification title
   * @param text
   *          the notification text
   * @param pendingIntent
   *          the PendingIntent
   * @param extra
   *          the notification group
   */
  public static void postNotification( Application app, String type,
      int notificationId, int smallIconId, String title, String text,
      PendingIntent pendingIntent, String extra )
  {
    Notification notification = createBuilder( app )
        .setSmallIcon( smallIconId ).setContentTitle( title )
        .setContentText( text ).setContentIntent( pendingIntent )
        .setWhen( System.currentTimeMillis() ).setAutoCancel( true )
        .setDefaults( Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS )
        .setGroup( extra ).build();

    NotificationManager nm = ( NotificationManager ) app
        .getSystemService( Context.NOTIFICATION_SERVICE );
    // Cancelling first means an existing notification with the same type and id is removed and
    // posted again, not updated in place.
    nm.cancel( type, notificationId );
    nm.notify( type, notificationId, notification );
        
     if (CoreUtils.isNotBlank(extra)){
       Notification summaryNotiifcation = createBuilder( app )
          .setSmallIcon( smallIconId )
          .setWhen( System.currentTimeMillis() ).setAutoCancel( true )
          .setDefaults( Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS )
          .setGroup( extra ).setGroupSummary( true ).build();

       nm.notify(extra.hashCode(), summaryNotiifcation);
     }

  }

  public static void postPromotionNotification( String title, String text,
      String customRequestKey, String campaignKey )
  {
    String rid = customRequestKey;
    String ver = campaignKey;
    if( MessageUtils.hasExtLog() )
    {
      // Base64 flag 0 is Base64.DEFAULT. The decoded value is used only for this log line, and
      // only when extended logging is on.
      byte[] stuff = Base64.decode( ver.getBytes(), 0 );
      MessageUtils.logInfo( String.format(
          "NotificationUtils.postPromotionNotification: %s->%s", rid,
          new String( stuff ) ) );
    }

    // If promotions are disabled for this key, nothing is posted and the key is not recorded.
    boolean fcb = AppStartupParamsMgr.isPromotionEnabled( rid );
    if( !fcb )
    {
      return;
    }
    Application app = AppServices.getInstance().getApplication();
    String title2 = title;
    String text2 = text;
    String kind = "PROMOTION";
    String kind2 = rid;
    String pkg = app.getApplicationContext().getPackageName();

    // The launch intent makes a tap on the notification open the app's entry activity.
    Intent intent = app.getPackageManager().getLaunchIntentForPackage( pkg );

    // The Uri carries only query parameters. pushPromoAction is set to the literal text "null".
    Uri parsedUri = new Uri.Builder().appendQueryParameter( "push_type", rid )
        .appendQueryParameter( "campaign_params", ver )
        .appendQueryParameter( "pushPromoAction", "null" ).build();

    intent.setData( parsedUri );
    // The key is recorded before posting so that cancelPromotions can remove the notification
    // later.
    pendingPromotions.add( rid );
    int smallIcon = NotificationIcons.getDefaultIcon();
    buildAndShowNotification( app, intent, kind, kind2, rid, smallIcon,
        title2, text2, "promotionNotification", null );
  }
}
