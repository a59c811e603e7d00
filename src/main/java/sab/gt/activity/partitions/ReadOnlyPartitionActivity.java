/*
 * Single-fragment activity that shows a read-only portfolio partition, with a back-navigation
 * toolbar, no search, and the intent extras passed to its fragment. The static openers build an
 * intent from the current activity and start it, and internal builds launch the impact variant
 * instead. When a model id is given, the id and any cached partition JSON are added as extras.
 */
package sab.gt.activity.partitions;

import app.config.DialogFactory;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import org.json.JSONObject;

import text.CoreUtils;

import app.activity.base.BaseSingleFragmentActivity;
import sab.gt.app.R;
import sab.gt.impact.portfolio.ia.ImpactReadOnlyPartitionActivity;
import app.shared.ui.TwsToolbar;
import app.compat.AndroidResources;
import control.AllowedFeatures;
import app.logo.PartitionDataCache;

public class ReadOnlyPartitionActivity
    extends BaseSingleFragmentActivity<ReadOnlyPartitionFragment> {

  @Override public boolean showFeedbackButton() { return false; }

  @Override public boolean supportsTheming() {
    return true;
  }

  @Override public boolean enableImpactTradeLaunchpad() {
    return false;
  }

  @Override public int customTitleLayoutId() { return R.layout.window_title_privacy_back; }

  @Override public void onCreateGuarded(Bundle savedInstanceState) {
    super.onCreateGuarded(savedInstanceState);
    getTwsToolbar().setTitleText(getTitleText());
    setNavigationType(TwsToolbar.NavDefaultDrawable.BACK);
    setSearchVisibility(View.GONE);

  }

  /**
   * Hands over the launching intent's extras as they are, so the partition id and the optional
   * model data reach the fragment.
   */
  @Override public ReadOnlyPartitionFragment createFragment() {
    ReadOnlyPartitionFragment fg = new ReadOnlyPartitionFragment();
    fg.setArguments(getIntent().getExtras());
    return fg;
  }

  @Override public void onNavMenuClick(View v) { finish(); }

  public String getTitleText() { return AndroidResources.getString(R.string.PORTFOLIO); }

  public static void openROPartition(final String partitionId) {
    openPartition(partitionId, null);
  }

  public static void openIAPartition(final String partitionId, String id) {
    openPartition(partitionId, id);
  }


  /**
   * Nothing starts for a blank partition id or when there is no current activity.
   */
  private static void openPartition(final String partitionId, String id) {
    Activity activity = DialogFactory.currentActivity();
    if ( CoreUtils.isNotBlank( partitionId ) && activity != null) {
      Class<?> cls = ReadOnlyPartitionActivity.class;
      if (AllowedFeatures.isInternalBuild()) {
        cls = ImpactReadOnlyPartitionActivity.class;
      }
      Intent step2 = new Intent(activity,cls);
      step2.putExtra("sab.gt.pportfolio.partition.id",partitionId);
      if (CoreUtils.isNotBlank(id)) {
        step2.putExtra("impact.partition.ia.model.id", id);
        // The cached JSON is sent as a string extra only when the cache has an entry for the id;
        // otherwise only the id is added.
        PartitionDataCache.PartitionData data = PartitionDataCache.instance.getPartitionData(id);
        if (data != null) {
          JSONObject partition = data.getJson();
          step2.putExtra("impact.partition.ia.data", partition.toString());
        }
      }
      activity.startActivity(step2);
    }

  }


}
