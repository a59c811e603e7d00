/*
 * Hosts an ImpactReadOnlyPartitionFragment in the shared read-only partition screen. The fragment
 * gets the launching intent's extras as its arguments. The screen uses the Impact root title
 * layout and an empty title text.
 */
package sab.gt.impact.portfolio.ia;

import sab.gt.activity.partitions.ReadOnlyPartitionActivity;
import sab.gt.activity.partitions.ReadOnlyPartitionFragment;
import sab.gt.app.R;

public class ImpactReadOnlyPartitionActivity extends ReadOnlyPartitionActivity {

    @Override
    public ReadOnlyPartitionFragment createFragment() {
        ImpactReadOnlyPartitionFragment fragment = new ImpactReadOnlyPartitionFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.impact_window_title_root_container;
    }

    @Override
    public String getTitleText() {
        return "";
    }
}
