/*
 * Fragment for the web-driven watchlist library screen. Its title, root or back navigation icon,
 * header action buttons and optional tab row are set through public methods that each post the
 * change to the UI thread and record it, so that onResumeGuarded can reapply it to the toolbar.
 * Tab and header clicks send their stored values to the web app through the subscription. The
 * fragment also builds its subscription from the fragment arguments, shows the add-watchlist
 * dialog and the big-watchlist confirmation dialog, and handles add-watchlist and create-scanner
 * results. The fragment is retained across configuration changes, so these fields survive them.
 */
package sab.gt.activity.fenlemex;

import app.rules.ScannerContent;
import app.scanner2.ScannerFragmentBase;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.client.SubscriptionManager;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayout.OnTabSelectedListener;
import com.google.android.material.tabs.TabLayout.Tab;

import text.CoreUtils;

import java.util.List;

import org.json.JSONException;

import app.compat.AndroidResources;
import sab.gt.activity.fenlemex.WatchlistLibraryWebAppSubscription.ScreenOpenMode;
import sab.gt.activity.fenlemex.WatchlistLibraryWebAppSubscription.WebAppAction;
import app.activity.quotes.QuotesSubscription;
import app.activity.webdriver.WebDrivenFragment;
import sab.gt.app.R;
import app.shared.activity.base.BaseSubscription.SubscriptionKey;
import app.shared.fenlemex.WatchlistToCcpStorageMgr.LibraryTab;
import app.shared.ui.TwsToolbar;
import app.shared.ui.TwsToolbar.NavDefaultDrawable;
import app.shared.util.BaseUIUtil;
import app.shared.util.RequestCodes;

import webdriver.WebAppType;

import sab.gt.shared.activity.configmenu.ConfigMenuProvider;

/**
 * Web-driven screen for the watchlist library, with optional tabs and header actions.
 */
public class WatchlistLibraryWebAppFragment<Su extends WatchlistLibraryWebAppSubscription> extends WebDrivenFragment<Su> implements ConfigMenuProvider{
  
  private static final String SELECTED_TAB_KEY = "selectedTab";
  /**
   * Stays null when there is no web view, which makes addTabs and removeTabs do nothing.
   */
  private TabLayout m_tabs;
  /**
   * Tab position restored from saved state, or -1 for none; the next addTabs uses it once and then
   * resets it.
   */
  private int m_restoreToTab = -1;
  /**
   * True shows the root navigation icon; false shows BACK.
   */
  private boolean m_webappRoot = true;
  /**
   * Null means getTitle falls back to defaultTitle.
   */
  private String m_title;
  /**
   * Last header actions applied, replayed on resume; null after removeHeaderActions.
   */
  private List<WebAppAction> m_actions;
  /**
   * Kept so that closeDialogsIfNeeded can check whether the confirmation is showing.
   */
  private AlertDialog m_addBigWLConfirmDlg;
  
  public WatchlistLibraryWebAppFragment() {
  }
  
  /**
   * Reads the tab and the mode from the arguments under the keys written by
   * WatchlistLibraryWebAppActivity.createIntent; if byCodeName yields null, the subscription's
   * mode is left unchanged.
   */
  @Override
  public Su createSubscription(SubscriptionKey key, Object... params) {
    
    Bundle b = getArguments();
    Su sub = subscriptionNewInstance(key);
    
    sub.setLibraryTab((LibraryTab)(b != null 
      ? b.getSerializable("sab.gt.activity.ccp_cloud.watchlist.tab") : null));
    ScreenOpenMode smode = b != null
      ? ScreenOpenMode.byCodeName(b.getString("sab.gt.activity.newslistactivity.mode")) : null;
    if (smode != null) {
      sub.setScreenOpenMode(smode);
    }
    return sub;
  }
  
  /**
   * Subclasses override this to supply their own subscription type, as
   * ScannersLibraryWebAppFragment does.
   */
  public Su subscriptionNewInstance(SubscriptionKey key) {
    return (Su) new WatchlistLibraryWebAppSubscription(key);
  }
  
  @Override
  public int getWebDrivenLayout() {
    return R.layout.watchlist_library;
  }
  
  @Override
  public WebAppType webappType() {
    return WebAppType.IServer;
  }
  
  @Override
  public boolean allowGlobalSearch() {
    return false;
  }
  
  @Override
  public void onCreateGuarded(Bundle savedInstanceState) throws JSONException {
    super.onCreateGuarded(savedInstanceState);
    
    setRetainInstance(true);
  }
  
  @Override
  public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = super.onCreateViewGuarded(inflater, container, savedInstanceState);
    
    // The tab listener is wired only when a web view exists.
    if (webView() != null) {
      m_tabs = (TabLayout)v.findViewById(R.id.tabs);
      m_tabs.addOnTabSelectedListener(new OnTabSelectedListener() {
        
        @Override
        public void onTabUnselected(Tab tab) {}
        
        @Override
        public void onTabSelected(Tab tab) {
          Su sub = subscription();
          // The tag is the action value that addTabs stored. Adding a tab with selected true also
          // fires this, so the web app hears about the initial selection.
          sub.sendToWebApp((String)tab.getTag());
        }
        
        @Override
        public void onTabReselected(Tab tab) {}
      });
      
      if (savedInstanceState != null) {
        // Kept until tabs arrive, because addTabs runs later, after the web app supplies them.
        m_restoreToTab = savedInstanceState.getInt(SELECTED_TAB_KEY, -1);
      }
    }
    
    
    Bundle args = getArguments();
    // Optional message argument, shown as a toast each time the view is created.
    String title = args != null ? args.getString("sab.gt.activity.open.message") : null;
    if (CoreUtils.isNotBlank(title)) {
      Toast.makeText(getActivity(), title, Toast.LENGTH_LONG).show();
    }

    return v;
  }

  @Override
  public void onResumeGuarded() {
    super.onResumeGuarded();
    
    if (twsToolbarAccessor() != null) {
      twsToolbarAccessor().setTitle(getTitle(), 0);
      
      // Copied first because removeHeaderActions sets m_actions to null; on the UI thread its
      // runnable runs at once.
      List<WebAppAction> actions = m_actions;
      removeHeaderActions();
      onWebAppRootChange(m_webappRoot);

      if (actions != null) {
        addHeaderActions(actions);
      }
    }
  }
  
  @Override
  public void onSaveInstanceGuarded(Bundle outState) {
    super.onSaveInstanceGuarded(outState);
    
    if (m_tabs != null) {
      // getSelectedTabPosition gives -1 when no tab is selected, which restores as "use the
      // actions' own flags".
      outState.putInt(SELECTED_TAB_KEY, m_tabs.getSelectedTabPosition());
    }
  }

  public void setHeaderTitle(String title) {
    final Activity a = activity();
    if (a != null) {
      a.runOnUiThread(() -> {
        // Set inside the runnable, so when there is no activity the new title is dropped rather
        // than stored.
        m_title = title;
        if (twsToolbarAccessor() != null) {
          twsToolbarAccessor().setTitle(getTitle(), 0);
        }
      });
    }
  }
  
  public void resetHeaderTitle() {

    final Activity a = activity();
    if (a != null) {
      a.runOnUiThread(() -> {
        m_title = null;
        if (twsToolbarAccessor() != null) {
          twsToolbarAccessor().setTitle(getTitle(), 0);
        }
      });
    }
  }
  
  public void onWebAppRootChange(boolean root) {

    final Activity a = activity();
    if (a != null) {
      a.runOnUiThread(() -> {
        m_webappRoot = root;
        if (twsToolbarAccessor() != null) {
          // The web app root gets the toolbar's root icon; any deeper page gets a back arrow.
          twsToolbarAccessor().setNavigationType(m_webappRoot ? TwsToolbar.rootNavigationType() : NavDefaultDrawable.BACK);
        }
      });
    }
  }
  
  public void removeHeaderActions() {

    final Activity a = activity();
    if (a != null) {
      a.runOnUiThread(() -> {
        m_actions = null;
        if (twsToolbarAccessor() != null) {
          twsToolbarAccessor().clearToolbarToolViews();
        }
      });
    }
  }
  
  public void addHeaderActions(List<WebAppAction> actions) {

    final Activity a = activity();
    if (a != null) {
      a.runOnUiThread(() -> {
        m_actions = actions;
        // Each action adds one view per toolbar; the list is kept for replay on resume.
        for (WebAppAction action : actions) {
          addHeaderAction(action.getTitle(), action.getValue());
        }
      });
    }
  }

  private void addHeaderAction(String title, String value) {
    if (twsToolbarAccessor() != null) {
      List<View> hl =  twsToolbarAccessor().addToolbarCustomToolView(R.layout.web_driven_header_action, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 0, 0, Gravity.END, null);
      for (View v : hl) {
        ((TextView)v).setText(title);
        // The click sends the action's value, not its title.
        v.setOnClickListener(clicked -> sendHeaderActionToWebApp(value));
      }
    }
  }
  
  public void removeTabs() {

    final Activity a = activity();
    if (a != null
      && m_tabs != null) {
      
      a.runOnUiThread(() -> {
        m_tabs.removeAllTabs();
        m_tabs.setVisibility(View.GONE);
      });
    }
  }

  public void addTabs(List<WebAppAction> actions) {
    
    final Activity a = activity();
    if (a != null
      && m_tabs != null) {
      a.runOnUiThread(() -> {
        // More than two tabs scroll: for example, three actions give MODE_SCROLLABLE and two give
        // MODE_FIXED.
        m_tabs.setTabMode(actions.size() > 2 ? TabLayout.MODE_SCROLLABLE : TabLayout.MODE_FIXED);
        
        int i = -1;
        for (WebAppAction action : actions) {
          i++;
          Tab tab = m_tabs.newTab();
          tab.setText(action.getTitle());
          tab.setTag(action.getValue());
          boolean selected = action.isSelected();
          
          // A restored index overrides the web app's flags: with index 1 and actions A (selected),
          // B and C, only B is added selected.
          if (m_restoreToTab > -1) {
            selected = m_restoreToTab == i ? true : false;
          }
          
          m_tabs.addTab(tab, selected);
        }
        // Cleared so that later tab lists follow the actions' own selected flags.
        m_restoreToTab = -1;
        
        m_tabs.setVisibility(View.VISIBLE);
      });
    }
  }
  
  @Override
  public String getTitle() {
    return (m_title == null ? defaultTitle() : m_title);
  }

  public String defaultTitle() {
    return AndroidResources.getString(R.string.MANAGE_WATCHLISTS);
  }
  
  @Override
  public String loggerName() {
    return "WatchlistLibraryWebAppFragment";
  }

  @Override
  public void onActivityResultGuarded(int requestCode, int resultCode, Intent intent) {
    
    // Only OK results are handled; canceled add or create screens change nothing.
    if (resultCode == Activity.RESULT_OK) {
      if (requestCode == RequestCodes.ADD_WATCHLIST) {
        resubscribeWebAppAndWatchlist();
      }else if (requestCode == RequestCodes.CREATE_SCANNER){
        needCreateScanner(intent);
      }
    }
  }
  
  @Override
  public Dialog onCreateDialog(int dialogId, Bundle args, Activity activity) {
    
    switch (dialogId) {
      case 103:
        return createAddWatchlistDialog();
      case 142:
        // A new AlertDialog is built here and configured from args; onPrepareDialog configures it
        // again each time the managed dialog is shown again.
        m_addBigWLConfirmDlg = BaseUIUtil.newAlertDialogBuilder(activity).create();
        setupAddWatchlistConfirmationDialog(m_addBigWLConfirmDlg, args);
        return m_addBigWLConfirmDlg;
    }
    return super.onCreateDialog(dialogId, args, activity);
  }
  
  public Dialog createAddWatchlistDialog() {
    Su sub = getSubscription();
    
    return sub.buildAddWatchlistDialog(getActivity());
  }
  
  public void closeDialogsIfNeeded() {
    final Activity a = activity();
    if (a != null) {
      a.runOnUiThread(() -> {
        if (m_addBigWLConfirmDlg != null && m_addBigWLConfirmDlg.isShowing()) {
          // Removing the managed dialog, rather than just dismissing it, makes the next showDialog
          // build and configure a new one.
          getActivity().removeDialog(142);
        }
      });
    }
  }
  
  @Override
  public boolean onPrepareDialog(int dialogId, Dialog dialog, Bundle args) {
    switch (dialogId) {
      case 142:
        setupAddWatchlistConfirmationDialog((AlertDialog) dialog, args);
        return true;
    }
    return super.onPrepareDialog(dialogId, dialog, args);
  }
  
  public void setupAddWatchlistConfirmationDialog(AlertDialog dialog, Bundle args) {
    String confirmationText = args.getString("confirm_text");
    final String wlId = args.getString("id");
    final String name = args.getString("name");
    // getBoolean yields false when "read_only" is missing.
    final Boolean readOnly = (Boolean) args.getBoolean("read_only");
    final String requestId = args.getString("requestID");
    dialog.setMessage(confirmationText);

    // Accepting adds the watchlist under the request id and then removes the managed dialog.
    DialogInterface.OnClickListener onClickListener = (dialog1, which) -> {
        getSubscription().addWatchlist(wlId, name, readOnly, requestId);
        Activity activity = getActivity();
        if (activity != null) {
          activity.removeDialog(142);
        }
    };

    DialogInterface.OnClickListener negBtnListener = (dialog12, which) -> onNegSelectInBigWatchlistDialog(requestId);

    dialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getText(R.string.YES), onClickListener);
    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getText(R.string.NO),  negBtnListener);
    // Cancelling, for example with back, takes the same path as the No button.
    dialog.setOnCancelListener(dialog1 -> onNegSelectInBigWatchlistDialog(requestId));
  }

    private void onNegSelectInBigWatchlistDialog(final String requestId) {
        Su sub = getSubscription();
        // Clears the pending big watchlist, rejects the request under the same request id, and
        // then removes the dialog.
        sub.clearPendingBigWatchlist();
        sub.rejectBigWatchlist(requestId);

        Activity activity = getActivity();
        if (activity != null) {
            activity.removeDialog(142);
        }
    }

    public void needCreateScanner(Intent intent) {
        // The intent is the result returned for CREATE_SCANNER; parseScannerFromIntent reads the
        // scanner content from it.
        ScannerContent content = ScannerFragmentBase.parseScannerFromIntent(intent);

        Su subscription = getSubscription();
        subscription.createScanner(content);
    }

    public void sendHeaderActionToWebApp(String msg) {
    getSubscription().sendToWebApp(msg);
  }

  public void resubscribeWebAppAndWatchlist() {
    // Resubscribes the web app, then reloads the quote pages only when a quotes controller exists.
    resubscribe();
    QuotesSubscription qs = SubscriptionManager.getQuotesController();
    if (qs != null) {
      qs.reloadPages(false);
    }
  }

  public void resubscribe() {
    getSubscription().resubscribe();
  }
}
