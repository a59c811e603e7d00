/*
 * Drives the positions table for one IA portfolio on top of CymeRexLogic, fixed to a portfolioId.
 * While subscribed, the shared PartitionStorage points its positions-holder id at this portfolio.
 * The constructor remembers the previous id, scheduleSubscribeData overwrites it with portfolioId,
 * and unsubscribeData puts the remembered one back. buildExpandedRowKeys asks the
 * IAPartitionFragmentSubscription given to setPartition whether the partition is expanded, which
 * decides the keys it returns. Read-only subsections never toggle.
 */
package app.ia;

import com.connection.fix.FixUtils;

import control.AllowedFeatures;

import app.partitioned.CymeRexLogic;
import app.partitioned.CymeRexRow;
import app.partitioned.PartitionedRowsAnimation;

import cymerex.ui.CymeRexTableModel;

import portfolio.TagSet;

import zalbevio.PartitionStorage;

public class IaPortfolioSubscription extends CymeRexLogic {
    public IAPartitionFragmentSubscription partition;
    public final String portfolioId;
    public String savedName;

    public IaPortfolioSubscription(CymeRexTableModel tableModel,
                                   int partitionRow,
                                   int partitionColumn,
                                   String portfolioId) {
        super(tableModel, partitionRow, partitionColumn);
        this.portfolioId = portfolioId;
        // Captured once at construction, so unsubscribeData restores the holder id that was in
        // place before this portfolio took over.
        PartitionStorage portfolioState = getPortfolioControl().getPortfolioState();
        if (portfolioState != null) {
            savedName = portfolioState.getPositionsHolderId();
        }
    }

    @Override
    public String getPortfolioKeyOrDefault(PartitionStorage ps) {
        // Without a storage, the portfolio id itself is the key.
        return ps == null ? portfolioId : super.getPortfolioKeyOrDefault(ps);
    }

    @Override
    public void scheduleSubscribeData(boolean afterBackground) {
        PartitionStorage ps = getPortfolioControl().getPortfolioState();
        if (ps != null) {
            ps.setPositionsHolderId(portfolioId);
        }
        super.scheduleSubscribeData(afterBackground);
    }

    @Override
    public String getSubscriptionParams() {
        boolean readonly = AllowedFeatures.isReadonlyPartitionEnabled();
        boolean interactiveAdvisor = AllowedFeatures.isInteractiveAdvisorsEnabled();
        // With both features off and holder type T this gives 1,;2,T:mv:fupl:uplp:ro. With both on
        // it gives 1,:ro:ia;2,T:mv:fupl:uplp:ro:ia.
        return new StringBuilder().append("1,").append(readonly ? ":ro" : "").append(interactiveAdvisor ? ":ia" : "")
                .append(";").append("2").append(",").append(CymeRexLogic.getPortfolioHolderType())
                .append(":").append("mv").append(":").append("fupl").append(":").append("uplp").append(":")
                .append("ro").append(interactiveAdvisor ? ":ia" : "").toString();
    }

    @Override
    public String getFeatureFlagsString() {
        TagSet flags = new TagSet();
        flags.add("ro");
        flags.add("ia");
        return flags.join();
    }

    @Override
    public String getDefaultFlags() {
        TagSet flags = new TagSet();
        flags.add(CymeRexLogic.getPortfolioHolderType());
        flags.add("mv");
        flags.add("fupl");
        flags.add("uplp");
        flags.add("ro");
        flags.add("ia");
        return flags.join();
    }

    @Override
    public void unsubscribeData(boolean scheduled) {
        // The previous holder id is written back only after the parent has finished unsubscribing.
        super.unsubscribeData(scheduled);
        PartitionStorage ps = getPortfolioControl().getPortfolioState();
        if (ps != null) {
            ps.setPositionsHolderId(savedName);
        }
    }

    @Override
    public void toggleSubsection(int partitionRow,
                                   CymeRexRow row,
                                   PartitionedRowsAnimation partitionedRowsAnimation,
                                   boolean multiTradeAllowed) {
        if (!row.getSubsection().isReadOnly())
            super.toggleSubsection(partitionRow, row, partitionedRowsAnimation, multiTradeAllowed);
    }

    @Override
    public void clearCurrentPortfolio() {
        // Intentionally empty.
    }

    @Override
    public String buildExpandedRowKeys() {
        // Only an id containing a dot produces keys. For example, A.B gives the base A. (dot kept)
        // with the feature flags, plus A.B with the default flags when the partition is collapsed.
        // An id without a dot returns null. When the id has a dot, setPartition must already have
        // been called.
        int i = portfolioId.indexOf('.');
        if (i != -1) {
            String baseId = portfolioId.substring(0, i + 1);
            StringBuilder sb = new StringBuilder();
            sb.append(baseId).append(FixUtils.recordSeparator).append(getFeatureFlagsString()).append(FixUtils.groupSeparator);
            if (!partition.isExpanded()) {
                sb.append(portfolioId).append(FixUtils.recordSeparator).append(getDefaultFlags()).append(FixUtils.groupSeparator);
            }
            return sb.toString();
        }
        return null;
    }

    public void setPartition(IAPartitionFragmentSubscription partition) {
        this.partition = partition;
    }
}
