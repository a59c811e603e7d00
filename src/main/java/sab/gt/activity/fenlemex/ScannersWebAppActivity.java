/*
 * Transparent activity that hosts a ScannersLibraryWebAppFragment and passes its own intent extras
 * to it as fragment arguments. Its search button opens contract selection with the SEARCH request
 * code.
 */
package sab.gt.activity.fenlemex;

import android.content.Intent;
import android.view.View;

import app.shared.util.RequestCodes;
import app.shared.util.TradeUtils;

public class ScannersWebAppActivity extends WatchlistLibraryWebAppActivity<ScannersLibraryWebAppFragment>{
  
  @Override
  public boolean isTransparent() {
    return true;
  }
  
  @Override
  public ScannersLibraryWebAppFragment createFragment() {
    ScannersLibraryWebAppFragment fragment = new ScannersLibraryWebAppFragment();
    // The extras carry the library tab and screen mode keys that the fragment's createSubscription
    // reads.
    fragment.setArguments(getIntent().getExtras());
    
    return fragment;
  }
  
  @Override
  public View.OnClickListener getSearchClickListener() {
    return v -> {
      Intent intent = app.shared.util.SelectContractIntents.newSelectContractIntent(ScannersWebAppActivity.this);
      startActivityForResult(intent, RequestCodes.SEARCH);
    };
  }
}
