/*
 * Shows a web page and mirrors parts of it in native UI. A "native_header" message from the page
 * is stored and parsed on the UI thread by optionListener. Its quote-details callback subscribes
 * recordListener to the matching Record through handleRecord, and its right fields become toolbar
 * buttons whose codes are kept in optionFields. Record updates are posted to the bound activity
 * when it implements RecordListener. currentRecord and subscriptionState are shared by
 * handleRecord, onThemeChanged and stopState. handleRecord and stopState change them under the
 * object's lock, and stopState releases the record before the base class stops.
 */
package valdazo;

import android.app.Activity;

import control.Control;
import control.ControlProvider;
import control.Record;

import app.flags.IntFlags;
import app.flags.MarketDataField;

import org.json.JSONException;
import org.json.JSONObject;

import app.quote.QuoteDetailsParser;

import records.RecordListener;

import app.activity.base.ActivityHost;
import sab.gt.activity.melneno.restapiwebapp.RestWebAppInitDataLogic;
import sab.gt.activity.melneno.restapiwebapp.RestWebAppSubscription;
import sab.gt.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import app.shared.activity.base.BaseSubscription;
import app.shared.web.WebAppParams;

import utils.HeaderButtons;
import utils.MessageUtils;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import webdriver.RestWebAppType;

public class ValdaZoSubscription extends RestWebAppSubscription
{

   /**
    * Holds the market-data fields requested for currentRecord. recordListener returns it as its
    * connection, and handleRecord compares newly requested flags against it.
    */
   public final IntFlags subscriptionState = new IntFlags();

   public Record currentRecord;

   public ValdaZoSubscription(BaseSubscription.SubscriptionKey key, WebAppParams logic)
   {
      super(key, logic);
   }

   @Override
   public RestWebAppUrlLogic createUrlLogic()
   {
      return new ValdaZoWebApp(this, RestWebAppType.OPTION_ANALISYS, getRawParams());
   }

   public final synchronized void handleRecord(String conId, String exchange, IntFlags flags)
   {
      Control c = Control.getInstance();
      Record r = c.getRecordByConid(conId);
      boolean sendSnapshot = false;
      boolean newRecord;

      // There are three cases. With no current record, the new one is used. A record with a
      // different descriptor is first unsubscribed, with a snapshot sent when unsubscribe returns
      // true. A record with the same descriptor is kept.
      if(currentRecord != null)
      {
         if(!currentRecord.getDescriptorInfo().equals(r.getDescriptorInfo()))
         {
            sendSnapshot = currentRecord.unsubscribeListener(recordListener, true);
            if(sendSnapshot)
            {
               c.sendRecordSnapshot(currentRecord);
            }
            newRecord = true;
         }
         else
            newRecord = false;
      }
      else
         newRecord = true;

      // For example, the first call for conid A finds no current record, so A becomes current and
      // is subscribed. A later call for A with the same flags returns before subscribing again.
      if(newRecord)
      {
         currentRecord = r;
         subscriptionState.merge(flags);
      }
      else
      {
         // same record: resubscribe only when the requested fields changed
         if(!MarketDataField.fieldsDiffer(recordListener.getConnection(), flags))
            return;
         // For the same record with changed fields, the state is replaced rather than merged, so
         // fields no longer requested drop out.
         subscriptionState.clear();
         subscriptionState.merge(flags);
      }

      // As with unsubscribe above, a true result from subscribeListener is followed by a record
      // snapshot.
      sendSnapshot = currentRecord.subscribeListener(recordListener, true);
      if(sendSnapshot)
      {
         c.sendRecordSnapshot(currentRecord);
      }
   }

   public final QuoteDetailsParser optionListener = new QuoteDetailsParser()
   {
      @Override
      public void onQuoteDetails(String conid, String ex, IntFlags state)
      {
         handleRecord(conid, ex, state);
      }

      @Override
      public void onRightField(String conid, String txt, String rights)
      {
         // The parser's conid argument becomes the button key, and txt becomes its label.
         sendOptionField(txt, conid, rights);
      }

      @Override
      public void onRightStart()
      {
         // A new set of right fields replaces the old buttons instead of adding to them.
         clearOptionFields();
      }

      @Override
      public void onNoRightFields()
      {
         clearOptionFields();
      }
   };

   /** The codes of the header's right fields shown now (as toolbar buttons). */
   public final Set<String> optionFields = new CopyOnWriteArraySet<>();

   /** A right field of the page's native header: a toolbar button whose tap sends its code to the page. */
   public void sendOptionField(String label, String key, String condition)
   {
      HeaderButtons.add(this, label, key);
      optionFields.add(key);
   }

   public void clearOptionFields()
   {
      // The buttons are removed while the set still holds their keys; clearing the set first would
      // leave them on the toolbar.
      HeaderButtons.remove(this, optionFields);
      optionFields.clear();
   }

   public final ControlProvider recordListener = new ControlProvider()
   {
      private void notifyActivity(Record record)
      {
         // Get the activity associated with this
         Activity a = activity();
         // check the type
         if(a instanceof RecordListener)
         {
            RecordListener l = (RecordListener) a;
            l.updateFromRecord(record);
         }

      }


      @Override
      public IntFlags getConnection()
      {
         return subscriptionState;
      }

      @Override
      public void onRecord(Record record)
      {
         // The activity is updated through post, not from inside this callback.
         post(()->notifyActivity(record));
      }
   };

   @Override
   public String loggerName()
   {
      return "OptAnalysisSubscription";
   }


   public JSONObject nativeHeader;

   private void showNativeHeader(JSONObject header)
   {
      optionListener.parseResponse(header);
   }

   @Override
   public String processUrl(JSONObject json, String type)
         throws JSONException
   {

      if(MessageUtils.equalsIgnoreCaseSafe("native_header", type))
      {
         // The header is kept so that onFragmentBinding can parse it again for a newly bound
         // fragment.
         nativeHeader = json;
         this.runOnUi(() -> showNativeHeader(json));
      }
      // Every message, native_header included, still goes through the base processing.
      return super.processUrl(json, type);
   }

   @Override
   public void onThemeChanged()
   {
      super.onThemeChanged();
      if(currentRecord != null)
      {
         // After a theme change the current record is subscribed again, with a snapshot sent when
         // subscribeListener returns true.
         if(currentRecord.subscribeListener(recordListener, true))
            Control.getInstance().sendRecordSnapshot(currentRecord);
      }
   }

   @Override
   public void onFragmentBinding(ActivityHost fragmentHost)
   {
      super.onFragmentBinding(fragmentHost);
      // Parsing the stored header again recreates its buttons and its record subscription. This is
      // skipped until a header has arrived, or while no web host is bound.
      if(webDrivenHost() != null && nativeHeader != null)
         optionListener.parseResponse(nativeHeader);
   }

   @Override
   public void stopState()
   {
      // This takes the same lock as handleRecord, so a record cannot be subscribed while it is
      // being released here.
      synchronized(this)
      {
         if(currentRecord != null)
         {
            if(currentRecord.unsubscribeListener(recordListener, true))
               Control.getInstance().sendRecordSnapshot(currentRecord);
            currentRecord = null;
         }
      }
      super.stopState();
   }

   /** The page's URL logic; its header/footer/refresh/conid values have no base hook (the page's own values). */
   public static class ValdaZoWebApp extends RestWebAppInitDataLogic
   {

      public ValdaZoWebApp(app.activity.webdriver.ActivityHost fragmentHost, RestWebAppType appType, WebAppParams initData)
      {
         super(fragmentHost, appType, initData);
      }

      public boolean shouldShowHeader()
      {
         return false;
      }

      public boolean shouldShowFooter()
      {
         return false;
      }

      public boolean supportsRefresh()
      {
         return false;
      }

      public Integer getConidValue()
      {
         WebAppParams data = webappInitData;
         // Null when the page has no init data.
         return data != null ? data.getConid() : null;
      }
   }
}
