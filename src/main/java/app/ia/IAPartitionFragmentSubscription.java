/*
 * Holds the state of one read-only partition view: the partition id, its data loaded through
 * PartitionDataCache, and an expanded flag that starts true. requestPartition records the id and
 * asks the cache for the data asynchronously. When the result arrives it is stored, and if the
 * bound host is a ReadOnlyPartitionFragment, that fragment's updateUI is posted to its UI thread.
 * onFragmentBinding refreshes a newly bound fragment at once, so a fragment that binds after the
 * data arrived still shows it. setPartitionInfo fills the id and the data directly, without a
 * request.
 */
package app.ia;

import android.content.Context;

import app.logo.PartitionDataCache;

import cymerex.ui.CymeRexFragmentSubscription;
import cymerex.ui.CymeRexTableModel;

import app.activity.base.ActivityHost;
import sab.gt.activity.partitions.ReadOnlyPartitionFragment;
import app.shared.activity.base.BaseSubscription;

import utils.StringCallback;

public class IAPartitionFragmentSubscription extends CymeRexFragmentSubscription {
    public boolean expanded = true;
    public PartitionDataCache.PartitionData partitionData;
    public String partitionId;

    public IAPartitionFragmentSubscription(CymeRexTableModel portfolioModel, BaseSubscription.SubscriptionKey key) {
        super(portfolioModel, key);
    }

    /**
     * The id is stored before the request starts, so it is set even if the fetch fails. A failure
     * only logs and leaves partitionData as it was.
     */
    public void requestPartition(Context context, String partitionId) {
        this.partitionId = partitionId;
        PartitionDataCache.instance.fetchPartitionData(context, partitionId, new StringCallback() {
            @Override public void onResult(Object result) {
                onPartitionData((PartitionDataCache.PartitionData) result);
            }

            @Override public void onFailure(String errorMsg) {
                IAPartitionFragmentSubscription.this.getLogger().err("IA Partition Data request failed. Reason: " + errorMsg);
            }

            public void onPartitionData(PartitionDataCache.PartitionData result) {
                setPartitionData(IAPartitionFragmentSubscription.this, result);
                ActivityHost host = IAPartitionFragmentSubscription.this.currentHost();
                // Only a ReadOnlyPartitionFragment host is refreshed. With any other host, or
                // none, the data is just stored and shows up at the next binding.
                if (host instanceof ReadOnlyPartitionFragment) {
                    ReadOnlyPartitionFragment f = (ReadOnlyPartitionFragment) host;
                    f.runOnUiThread(f::updateUI);
                }
            }
        });
    }

    @Override public String loggerName() {
        return "IAPartitionFragmentSubscription";
    }

    public PartitionDataCache.PartitionData getPartitionData() {
        return partitionData;
    }

    public static void setPartitionData(IAPartitionFragmentSubscription subscription, PartitionDataCache.PartitionData partitionData) {
        subscription.partitionData = partitionData;
    }

    public void setPartitionInfo(String partitionId, PartitionDataCache.PartitionData partitionData) {
        this.partitionId = partitionId;
        this.partitionData = partitionData;
    }

    @Override public void onFragmentBinding(ActivityHost host) {
        super.onFragmentBinding(host);
        if (host instanceof ReadOnlyPartitionFragment)
            ((ReadOnlyPartitionFragment) host).updateUI();
    }

    public void toggleExpanded() {
        expanded = !expanded;
    }

    public boolean isExpanded() {
        return expanded;
    }
}
