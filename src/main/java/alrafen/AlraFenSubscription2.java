/*
 * Keeps the state of one book screen across activity and fragment bindings. Most of its data comes
 * from an AlraFenPresenter built from the raw parameters: table model, menu, dialog states and
 * last-update time are read from it, while the last-interaction time is held here. Each binding
 * compares the context's dark-mode flag with the one seen before, and runs onThemeChanged only
 * when the flag differs. startState starts the table model's logic and then registers the
 * subscription with SubscriptionManager. stopState closes that logic.
 */
package alrafen;

import android.app.Activity;
import android.content.Context;

import app.client.SubscriptionManager;

import orders.OrderRulesResponse;

import app.activity.base.ActivityHost;
import app.activity.base.BaseActivity;
import app.shared.activity.base.ActivityStateHost;
import app.shared.activity.base.BaseSubscription;
import app.shared.activity.alrafen.AlraFenHost;
import app.shared.activity.alrafen.AlraFenPresenter;
import app.shared.activity.alrafen.AlraFenTableModel;
import app.shared.util.ThemeUtils;

public abstract class AlraFenSubscription2 extends ActivityStateHost
implements AlraFenHost
{
   /**
    * Dark-mode flag from the last binding. Null means no binding has been checked yet, so the
    * first binding always runs onThemeChanged, and the null test also keeps the unboxing in tablet
    * != lastTablet from failing. For example, the sequence null, true, true gives one theme pass,
    * and a later false gives a second.
    */
   public Boolean lastTablet = null;
   public final AlraFenPresenter helper;
   /** Time (ms) of the user's last touch on the book; 0 = none yet (see AlraFenHost). */
   public volatile long lastInteraction;

   public AlraFenSubscription2(BaseSubscription.SubscriptionKey key, String rawParams)
   {
      super(key);
      helper = new AlraFenPresenter(this, this, rawParams);
   }

   public void stopAlrafen()
   {
      helper.getTableModel().reloadTable();
   }

   public void updateForActivity(BaseActivity owner)
   {
      super.onActivityBinding(owner);
      // A null owner skips the theme check and leaves lastTablet as it was.
      if(owner != null)
      {
         boolean tablet = ThemeUtils.isDarkMode(owner);
         // re-apply the theme only when the mode differs from the last one seen
         if(lastTablet == null || tablet != lastTablet)
         {
            this.onThemeChanged();
            lastTablet = tablet;
         }
      }
   }

   @Override
   public Runnable getCloseAction()
   {
      return this.finishTask;
   }

   /**
    * The screen leaves for the contract search (its result comes back to this book): the subscription is marked saved,
    * so the manager's cleanup keeps it while the search screen is on top.
    */
   public void prepareForRedirect()
   {
      setSaved(true);
   }

   public void startAlrafen()
   {
      helper.getTableModel().cancelResubscribe();
   }

   @Override
   public ActivityStateHost.MessageDialogState getMessageDialog()
   {
      return helper.getListPanel();
   }

   @Override
   public ActivityStateHost getStateHost()
   {
      return this;
   }

   @Override
   public long getLastUpdate()
   {
      return helper.getLastUpdate();
   }

   @Override
   public AlraFenTableModel getTableModel()
   {
      return helper.getTableModel();
   }

   public OrderRulesResponse getRulesResponse()
   {
      return helper.getTableModel().getLogic().getOrderRules();
   }

   @Override
   public AlraFenPresenter.AlraFenMenu getMenu()
   {
      return helper.getMenu();
   }

   @Override
   public long getLastInteraction()
   {
      return lastInteraction;
   }

   @Override
   public void setLastInteraction(long time)
   {
      // The field is volatile, so a time written here is visible to getLastInteraction on other
      // threads.
      lastInteraction = time;
   }

   @Override
   public void setLastUpdate(long lastUpdate)
   {
      helper.setLastUpdate(lastUpdate);
   }

   @Override
   public ActivityStateHost.ProgressDialogState getRowPanel()
   {
      return helper.getRowPanel();
   }

   @Override
   public void onActivityBinding(Activity owner)
   {
      // The cast throws ClassCastException for an owner that is not a BaseActivity. A null owner
      // passes the cast and reaches updateForActivity's null check.
      this.updateForActivity((BaseActivity) owner);
   }

   @Override
   public void onFragmentBinding(ActivityHost fragmentHost)
   {
      super.onFragmentBinding(fragmentHost);
      // getContext returns null while the fragment is not attached; the theme check is then
      // skipped and lastTablet is kept.
      Context host = fragmentHost.getFragment().getContext();
      if(host != null)
      {
         boolean tablet = ThemeUtils.isDarkMode(host);
         if(lastTablet == null || tablet != lastTablet)
         {
            this.onThemeChanged();
            lastTablet = tablet;
         }
      }
   }

   @Override
   public void startState()
   {
      getLogger().log(".onSubscribe", true);

      // The logic is started before the subscription is added to SubscriptionManager.
      helper.getTableModel().getLogic().start();

      SubscriptionManager.addSubscription(this);
   }

   @Override
   public void stopState()
   {
      getLogger().log(".onUnsubscribe", true);
      helper.getTableModel().getLogic().close();
   }
}
