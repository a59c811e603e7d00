/*
 * Drives the partitioned portfolio table by wrapping a CymeRexLogic delegate, which the
 * constructor builds through createDelegate; most commands below only forward to that delegate.
 * The listener set through setListener is read back with getListener and cast to adapter types for
 * viewport sync, sort-state callbacks and the header dialog. A null listener releases the
 * delegate. Portfolio sorting changes are accepted only after the delegate reports a snapshot, and
 * each accepted change bumps the shared CymeRex column layout version before every row is
 * refreshed.
 */
package cymerex.ui;

import android.os.Bundle;

import java.util.List;

import app.ia.IAPortfolioUtils;
import app.partition.ui.PartitionOpener;
import app.partitioned.CymeRexLogic;
import app.partitioned.CymeRexRow;
import app.partitioned.PartitionedRowsAnimation;
import app.partitioned.TableRowCallbacks;

import sab.gt.activity.partitions.CymeRexAdapter;
import sab.gt.activity.partitions.ReadOnlyPartitionActivity;
import app.activity.portfolio.PortfolioTableAdapter;
import app.activity.portfolio.QueuedPortfolioActivity;
import app.activity.portfolio.PortfolioSubscriptionHost;
import app.shared.persistent.AppConfig;
import app.shared.ui.InteractiveAdvisorsDialog;
import app.shared.ui.table.BaseLayoutManager;
import app.shared.ui.table.ColumnLayout;
import app.shared.ui.table.RecordTableModel;
import amc.table.ListState;
import app.shared.ui.table.TableController;

import zalbevio.PortfolioSortOption;
import zalbevio.ZalbeVioType;

public class CymeRexTableModel extends QueuedPortfolioActivity implements TableRowCallbacks
{
  /**
   * Assigned in the constructor from createDelegate, so it is set before any other method of this
   * model can run.
   */
  public final CymeRexLogic delegate;
  public List rows;

  public CymeRexTableModel(CymeRexAdapter a, int eid, int toStopEdit)
  {
    super(a);
    delegate = createDelegate(eid, toStopEdit);
  }

  @Override public void onClose()
  {
    super.onClose();
    delegate.requestSubscribe();
  }

  @Override public void onRefresh()
  {
    super.onRefresh();
    delegate.requestUnsubscribe();
  }

  @Override public void setListener(TableController l)
  {
    super.setListener(l);
    // Only clearing the listener releases the delegate; installing a new non-null listener leaves
    // it untouched.
    if (l == null)
      delegate.cleanup();
  }

  public void requestViewportSync(boolean toTable)
  {
    // The listener is cast to CymeRexAdapter without a check; any other
    // TableController here fails with ClassCastException.
    CymeRexAdapter ad = (CymeRexAdapter) getListener();
    if (ad != null)
      ad.postViewportSync(toTable);
  }

  @Override public boolean applyPortfolioState(PortfolioSortOption newSortingType, boolean multipleAccounts,
      boolean showAggregateColumns, boolean isAssetsNoGroup)
  {
    // Before the first snapshot nothing is stored or redrawn, and false tells the caller the
    // change was dropped.
    if (delegate.isSnapshotReceived())
    {
      // The choice goes to AppConfig first and then to the delegate; isAssetsNoGroup reaches only
      // the delegate.
      AppConfig.instance.setPorfolioSorting(newSortingType, multipleAccounts, showAggregateColumns);
      delegate.updatePortfolioParams(newSortingType, multipleAccounts, showAggregateColumns, isAssetsNoGroup);
      // calculate row bounds based on new layout changes
      ColumnLayout l = BaseLayoutManager.getCymeRexLayout();
      // Layout is invalidated (new version) before the refresh so row bounds are recomputed for
      // the new columns before rows are redrawn.
      l.incrementVersion();
      refreshAll();
      return true;
    }
    else
    {
      log.warning(".sortingTypeChanged ignored - snapshot not yet received");
      return false;
    }
  }

  public void updateSortState(boolean allAccounts)
  {
    // This method casts the listener to PortfolioTableAdapter, not CymeRexAdapter; with no
    // listener it skips both the callback and the layout version bump.
    PortfolioTableAdapter a = (PortfolioTableAdapter) getListener();
    if (a != null)
    {
      a.onSortStateChanged(allAccounts);
      BaseLayoutManager.getCymeRexLayout().incrementVersion();
    }
  }

  // region [[Table refresh commands]]
  public void refreshSnapshot()
  {
    delegate.resetSnapshot();
  }

  public void toggleRow(int pos)
  {
    delegate.collapsePartition(pos);
  }
  // endregion

  /** Creates {@link CymeRexLogic} instance. */
  public CymeRexLogic createDelegate(int eid, int stopEditOnEdtEvent)
  {
    // Called from the constructor, so an override runs before any subclass fields are initialised;
    // the logic is given this model as its owner.
    return new CymeRexLogic(this, eid, stopEditOnEdtEvent)
    {
      @Override public void onSubsectionClick(int tableScroll, CymeRexRow row,
                                              PartitionedRowsAnimation invalidatedBounds, boolean bySelection)
      {
        CymeRexRow.SubsectionRow sr = row.getSubsection();
        boolean isIaPartition = sr.isIaPartition();
        // Only selection clicks leave the table; an IA row, or any row once
        // IAPortfolioUtils.initialized is set, opens the IA screen, and this test comes first, so
        // a row that is both IA and advisor goes to IA.
        if (bySelection && (isIaPartition || IAPortfolioUtils.initialized))
        {
          // open IA portfolio partition
          ReadOnlyPartitionActivity.openIAPartition(sr.getAccount(), sr.getTitle());
        }
        else
        {
          boolean isAdvisor = sr.isAdvisorPartition();
          // Advisor rows, or any row while PartitionOpener.isOpen, open the advisor partition;
          // non-selection clicks and all other rows get the default CymeRexLogic handling.
          if (bySelection && (isAdvisor || PartitionOpener.isOpen))
          {
            // advisor portfolio partition activity
            PartitionOpener.openPartition(sr.getAccount());
          }
          else super.onSubsectionClick(tableScroll, row, invalidatedBounds, bySelection);
        }
      }
    };
  }

  // region [[Commands]]
  public void reload()
  {
    delegate.requestReload();
  }

  public void setFilterText(String t)
  {
    delegate.setExpandedRowKey(t);
  }

  public void setSearchText(String t)
  {
    delegate.sendPendingPartitionRequest(t);
  }

  public boolean hasPendingChanges()
  {
    return delegate.isAnimationOrPending();
  }

  public CymeRexLogic getDelegate() { return delegate; }

  /** The shared portfolio subscription the table refreshes (refreshSubscription), or the adapter's own new one. */
  public void setBaseSubscription(PortfolioSubscriptionHost subscription) { this.subscription = subscription; }

  public void updateRow(int newPos, CymeRexRow row, PartitionedRowsAnimation invalidatedBounds,
                        boolean bySelection)
  {
    delegate.onItemClick(newPos, row, invalidatedBounds, bySelection);
  }

  public void setRowExpanded(int row, int pos, boolean expand)
  {
    delegate.onViewportPositionChanged(row, pos, expand);
  }

  public void setPortfolioType(ZalbeVioType type)
  {
    delegate.setPortfolioType(type);
  }

  public void refreshView()
  {
    delegate.resubscribe(true);
  }
  //endregion

  public boolean isAnimating() { return delegate.isAnimationOrPending(); }

  @Override public RecordTableModel getTable() { return this; }

  /** Loading shows the loading state; done, the rows (or the empty state) again. */
  @Override public void setLoading(boolean loading)
  {
    // For example, loading false with zero rows gives EMPTY and with three rows gives LOADED.
    setState(loading ? ListState.LOADING : (getCount() == 0 ? ListState.EMPTY : ListState.LOADED), null);
  }

  /** Without highlight the table's selection is cleared; with it the rows are redrawn. */
  @Override public void setHighlighted(boolean highlighted)
  {
    if (highlighted)
      refreshAll();
    else
      clearCells();
  }

  public List getRows() { return rows; }

  public void setRows(List newRows) { rows = newRows; }

  public CymeRexTableModel self()
  {
    return this;
  }

  @Override public String getModelName()
  {
    return "CymeRexTableModel";
  }

  @Override public void setHeaderTitle(String title)
  {
    TableController listener = getListener();

    if (listener != null)
    {
      // The seen flag is stored only when a listener exists to show the dialog; without one the
      // call does nothing.
      AppConfig.instance.setPartitionInfoSeen(true);

      Bundle args = InteractiveAdvisorsDialog.createArguments(title);
      // The title travels in the Bundle from InteractiveAdvisorsDialog.createArguments, and the
      // dialog is requested from the listener's activity under id 107.
      listener.activity().showDialog(107, args);
    }
  }
}
