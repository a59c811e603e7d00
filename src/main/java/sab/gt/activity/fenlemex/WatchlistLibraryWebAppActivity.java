/*
 * Activity that hosts a watchlist library fragment and forwards the fragment's toolbar requests
 * (title, custom header views, clearing) to every toolbar returned by getTwsToolbars. createIntent
 * writes the extras that the fragment's createSubscription later reads: the library tab and the
 * screen mode code name. The activity is never a navigation root and ignores navigation type
 * changes, so the fragment's own navigation setting is left in place. Every finish reports
 * RESULT_OK to the caller. A new intent carrying the quotes-page-modified key makes the fragment
 * resubscribe.
 */
package sab.gt.activity.fenlemex;

import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

import sab.gt.activity.fenlemex.WatchlistLibraryWebAppSubscription.ScreenOpenMode;
import app.activity.webdriver.WebDrivenFragmentActivity;
import app.shared.fenlemex.WatchlistToCcpStorageMgr.LibraryTab;
import app.shared.ui.TwsToolbar;
import app.shared.ui.TwsToolbar.NavDefaultDrawable;

/**
 * Activity hosting a {@link WatchlistLibraryWebAppFragment}.
 */
public class WatchlistLibraryWebAppActivity<F extends WatchlistLibraryWebAppFragment> extends WebDrivenFragmentActivity<F> {
         
  @Override
  public F createFragment() {
    WatchlistLibraryWebAppFragment fragment = new WatchlistLibraryWebAppFragment();
    fragment.setArguments(getIntent().getExtras());
    
    return (F) fragment;
  }
  
  public static Intent createIntent(Context context, ScreenOpenMode mode, LibraryTab libraryTab) {
    Intent intent = new Intent(context, WatchlistLibraryWebAppActivity.class);
    intent.putExtra("sab.gt.skip_check.feature.intro",true);
    
    if (libraryTab != null) {
      // Stored as a Serializable and read back with getSerializable under the same key.
      intent.putExtra("sab.gt.activity.ccp_cloud.watchlist.tab", libraryTab);
    }

    if (mode != null) {
      // The code name is mapped back through ScreenOpenMode.byCodeName when the subscription is
      // created.
      intent.putExtra("sab.gt.activity.newslistactivity.mode", mode.codeName());
    }
    
    return intent;
  }
  
  @Override
  public boolean isNavigationRoot() {
    return false;
  }

  @Override
  public void setNavigationType(NavDefaultDrawable navType) {
    // intentionally ignored
  }
  
  @Override
  public void onResumeGuarded() {
    super.onResumeGuarded();
    
    onResumeGuardedInt();
  }
  
  public void onResumeGuardedInt() {
    // The window takes touches again on each resume, even if FLAG_NOT_TOUCHABLE was set before.
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
  }
  
  @Override
  public void onNewIntentGuarded(Intent intent) {
    super.onNewIntentGuarded(intent);
    
    BaseBundle b = intent != null ? intent.getExtras() : null;
    // Only the key's presence matters; its value is never read.
    if (b != null
      && b.containsKey("sab.gt.form.quotes.quotesPageContentModified")) {
      
      // ensure content updates are processed
      ((WatchlistLibraryWebAppFragment) fragment()).resubscribeWebAppAndWatchlist();
    }
  }
  
  @Override
  public void setTitle(String title, int height) {
    // The height argument is not used; only the text is applied, to each toolbar.
    for (TwsToolbar toolbar : getTwsToolbars()) {
      toolbar.setTitleText(title);
    }
  }

  @Override
  public void finish() {
    // The result is set before super.finish, so the caller sees OK even after a back press.
    setResult(RESULT_OK);
    super.finish();
  }
  
  @Override
  public List<View> addToolbarCustomToolView(int layoutId, int width, int height, int margin, int marginRight, int gravity, String key) {
    List<View> lv = new ArrayList<>();
    for (TwsToolbar toolbar : getTwsToolbars()) {
      // The view is inflated against the toolbar for its layout params but not attached;
      // addCustomView attaches it. The returned list holds one view per toolbar.
      View v = getLayoutInflater().inflate(layoutId, toolbar, false);
      v.setTag(key);
      toolbar.addCustomView(v, width, height, margin, marginRight, gravity);
      lv.add(v);
    }
    
    return lv;
  }
  
  @Override
  public void clearToolbarToolViews() {
    for (TwsToolbar toolbar : getTwsToolbars()) {
      toolbar.clearToolViews();
    }
  }
}
