/*
 * Mirrors a per-account ZalbeVio portfolio subscription into the rows of a RecordTableModel.
 * subscribeData posts work to the UI thread, which reads the current account, gets or creates the
 * portfolio, registers portfolioListener and subscribes with the columns, viewport, sort options
 * and flags. Each callback re-posts to the UI thread and is dropped unless its source is still the
 * current portfolio. A full snapshot from onPortfolio replaces every row and sets subscribed. Add,
 * change, remove and slice updates then patch rows by index and are ignored while subscribed is
 * false. A non-null account means the logic is active, and unsubscribeData clears both account and
 * portfolio.
 */
package app.portfolio;

import account.Account;
import account.AccountListener;

import amc.table.ListState;

import android.widget.Toast;

import com.connection.fix.FixUtils;

import control.Control;

import text.CoreUtils;

import app.shared.persistent.AppConfig;
import app.shared.persistent.PersistentSettingsApi;
import app.shared.persistent.UserPersistentStorage;

import app.shared.ui.table.BaseLayoutManager;
import app.shared.ui.table.RecordTableModel;
import app.shared.ui.table.TableController;

import app.shared.util.ThemeUtils;

import shared.app.BaseClient;

import app.tablemodel.ItemVector;

import app.portfolio.view.PortfolioRow;
import app.portfolio.view.PortfolioViewController;

import app.partitioned.CymeRexLogic;

import app.flags.IntFlags;

import portfolio.Partition;
import portfolio.Position;

import zalbevio.PortfolioListener;
import zalbevio.PortfolioListenerAdapter;
import zalbevio.PortfolioSlice;
import zalbevio.PortfolioSortOption;
import zalbevio.ZalbeVio;
import zalbevio.ZalbeVioType;

import utils.MessageUtils;

import java.util.Collection;
import java.util.Objects;

/**
 * Keeps the portfolio table in sync with a ZalbeVio subscription: it subscribes per account and
 * applies pushed updates on the UI thread.
 */
public class ZalbeVioLogic extends PortfolioLogicBase {

  public final RecordTableModel adapter;
  public final PortfolioViewController view;
  public final Integer minValue;
  public final Integer maxValue;
  public final int viewportHeight;
  /**
   * A filter that applyFilter could not send yet. It is retried at the end of every full snapshot
   * and cleared once sent.
   */
  public String pendingFilter;

  /**
   * Subscribes to nothing: account stays null, so isActive is false until subscribeDataUI runs.
   * The viewport end is start plus height minus one, e.g. position 20 with viewport 10 gives end
   * 29.
   */
  public ZalbeVioLogic(PortfolioViewController view,
                         ZalbeVioType type,
                         PortfolioSortOption column,
                         boolean set,
                         boolean reset,
                         int viewport,
                         int position,
                         Integer max,
                         Integer min) {
    this.view = view;
    this.adapter = view.getTable();
    this.subscribed = false;
    this.portfolioType = type;
    this.filter = column;
    this.includeM = set;
    this.includeN = reset;
    this.viewportPosition = position;
    this.viewportEndPosition = position + viewport - 1;
    this.maxValue = min;
    this.minValue = max;
    this.viewportHeight = viewport;
  }

  /**
   * Null means inactive. unsubscribeData sets it back to null, and isActive tests it.
   */
  public Account account;
  public ZalbeVioType portfolioType;
  public PortfolioSortOption filter;
  public boolean includeM;
  public boolean includeN;
  /**
   * Row index from symbolSearch that was not expandable yet. forceViewportMove expands it and
   * clears it.
   */
  public Integer searchPosition;
  /**
   * Sort key of the row to highlight. It is dropped when a snapshot lacks it or when that row is
   * removed.
   */
  public String symbolToSelect;
  /**
   * True from the first applied snapshot until resetState or a new sort request. While false,
   * incremental updates are discarded.
   */
  public boolean subscribed;
  /**
   * True only while applyPortfolioInUI rebuilds the rows. setViewportPosition skips non-forced
   * moves during that time.
   */
  public boolean processing;
  public ZalbeVio portfolio;
  /**
   * On account change it drops the current subscription but keeps this listener registered
   * (false). It resubscribes from the top only when the table has a listener, and passes false so
   * the listener is not added a second time.
   */
  public final AccountListener accountListener = new AccountListener() {
    @Override
    public void accountSelected(final Account newAccount) {
      if (MessageUtils.isExtLogEnabled()) {
        MessageUtils.logDebug("Portfolio: accountChangeEvent. New account is: " + newAccount);
      }
      view.runOnUi(new Runnable() {
        @Override
        public void run() {
          unsubscribeData(false);
          if (adapter.getListener() != null) {
            viewportPosition = 0;
            subscribeDataAsync(false);
          }
        }

        @Override
        public String toString() {
          return "ZalbeVioBaseLogic.accountSelected";
        }
      });
    }
  };
  public final PortfolioListener portfolioListener = new PortfolioListenerAdapter() {

    @Override
    public void fail(final String message, final boolean recoverable) {
      view.runOnUi(new Runnable() {
        @Override
        public void run() {
          // An unrecoverable failure replaces the table content with the error state. A
          // recoverable one only shows a toast and leaves the rows as they are.
          if (!recoverable) {
            adapter.setState(ListState.ERROR, message);
            adapter.refreshAll();
          } else {
            TableController tableListener = adapter.getListener();
            if (Objects.nonNull(tableListener)) {
              Toast.makeText(tableListener.activity(), message, Toast.LENGTH_SHORT).show();
            } else {
              MessageUtils.logError("IntZalbeVioListener.fail() can't show the toast. Adapter is missing");
            }
          }
        }

        @Override
        public String toString() {
          return "ZalbeVioBaseLogic.onPositionfail";
        }
      });
    }

    @Override
    public void forceViewportMove(final boolean expanded) {
      view.runOnUi(new Runnable() {
        @Override
        public void run() {
          view.setExpanded(expanded);
          // Completes a search that symbolSearch could not show yet because the row was not
          // expandable at that time.
          if (searchPosition != null) {
            TableController listener = adapter.getListener();
            if (listener != null) {
              listener.expandAt(searchPosition);
            }
            searchPosition = null;
          }
        }

        @Override
        public String toString() {
          return "ZalbeVioBaseLogic.forceViewportMove";
        }
      });
    }

    @Override
    public void fullSynch() {}

    @Override
    public void onPartitionChanged(ZalbeVio source, Partition partition) {}

    @Override
    public void onPortfolio(final ZalbeVio source, final Position[] positions, final int viewportStart, boolean partitionTreeOnly) {
      // The visibility request for the selected partition is sent on the UI thread, before the
      // rows are applied.
      view.runOnUi(new Runnable() {
        @Override
        public void run() {
          // Callbacks posted before the portfolio was replaced or cleared are stale. After
          // unsubscribe the field is null, so every source fails this check.
          if (source != portfolio) {
            return;
          }
          if (partitionTreeOnly) {
            Partition selectedPartition = getControl().getPortfolioState().getSelectedPartition();
            if (selectedPartition != null) {
              portfolio.requestVisibilityToggle(selectedPartition.getId(), CymeRexLogic.buildFeatureFlags());
            }
          }
          // The snapshot is applied whatever the subscribed flag is, because applying it is what
          // sets subscribed.
          ZalbeVioLogic.this.applyPortfolioInUI(positions, viewportStart);
        }

        @Override
        public String toString() {
          return "ZalbeVioBaseLogic.onPortfolio";
        }
      });
    }

    @Override
    public void onPortfolioCollapsed(ZalbeVio source, Partition partition) {
      // Unlike the other callbacks, this one and onPortfolioSort run directly on the calling
      // thread without a source check.
      view.clearCells();
    }

    @Override
    public void onPortfolioSort(ZalbeVio source) {
      view.refreshSubscription();
    }

    @Override
    public void onPositionAdded(final ZalbeVio source, final Position position, final int index) {
      view.runOnUi(new Runnable() {
        @Override
        public void run() {
          if (source != portfolio) {
            return;
          }
          if (subscribed) {
            insertPosition(position, index);
          }
        }

        @Override
        public String toString() {
          return "ZalbeVioBaseLogic.onPositionAdded index" + index;
        }
      });
    }

    @Override
    public void onPositionChanged(final ZalbeVio source, final Position position, final int index) {
      view.runOnUi(new Runnable() {
        @Override
        public void run() {
          if (source != portfolio) {
            return;
          }
          if (subscribed) {
            updatePosition(position, index);
          }
        }

        @Override
        public String toString() {
          return "ZalbeVioBaseLogic.onPositionChanged index" + index;
        }
      });
    }

    @Override
    public void onPositionRemoved(final ZalbeVio source, final int index) {
      view.runOnUi(new Runnable() {
        @Override
        public void run() {
          if (source != portfolio) {
            return;
          }
          if (subscribed) {
            ListState newState;
            // The count is taken before removal, so a size of 1 means the last row is going and
            // the list becomes empty.
            if (adapter.getItems().size() == 1) {
              newState = ListState.EMPTY;
            } else {
              newState = ListState.LOADED;
            }
            adapter.setState(newState, null);
            if (CoreUtils.isNotBlank(symbolToSelect)) {
              // The sort key is read before removeItem, while the index still points at the row
              // being removed.
              PortfolioRow row = (PortfolioRow) adapter.getItems().getItem(index);

              if (CoreUtils.stringsEqual(row.getSortKey(), symbolToSelect)) {
                symbolToSelect = null;
                view.clearCells();
              }
            }
            adapter.removeItem(index);
          }
        }

        @Override
        public String toString() {
          return "ZalbeVioBaseLogic.onPositionRemoved";
        }
      });
    }

    @Override
    public void onPositionsChanged(final ZalbeVio source, final PortfolioSlice slice) {
      view.runOnUi(new Runnable() {
        @Override
        public void run() {
          if (source != portfolio) {
            return;
          }
          if (subscribed) {
            applyPositionsUpdate(slice);
          }
        }

        @Override
        public String toString() {
          return "ZalbeVioBaseLogic.onPositionsChanged";
        }
      });
    }

    @Override
    public void symbolSearch(final ZalbeVio source, final Integer pushedPosition) {
      // A null position means nothing was found, and nothing is scheduled.
      if (pushedPosition != null) {
        view.postDelayed(new Runnable() {
          @Override
          public void run() {
            if (source != portfolio) {
              return;
            }
            int position = MessageUtils.intOrDefault(pushedPosition, 0);
            adapter.notifyItem(position);
            TableController listener = adapter.getListener();
            if (Objects.nonNull(listener)) {
              // If the row cannot expand yet, its index waits in searchPosition until
              // forceViewportMove arrives.
              if (listener.isExpandableAt(position)) {
                listener.expandAt(position);
              } else {
                searchPosition = position;
              }
            }
          }

          @Override
          public String toString() {
            return "ZalbeVioBaseLogic.symbolSearch";
          }
        });
      }
    }
  };

  public static void appendCustomerFlag(StringBuilder fields) {
    PersistentSettingsApi persistent = UserPersistentStorage.getInstance();
    if (Objects.nonNull(persistent) && persistent.isCustomerMode()) {
      // Only a non-empty builder gets a separator, so the list never starts with one. For example,
      // customer mode and then z give "C", a separator, then "z=1".
      if (fields.length() > 0) {
        fields.append(FixUtils.recordSeparator);
      }
      fields.append("C");
    }
  }

  public static void appendFxFlag(StringBuilder fields) {
    if (BaseClient.isAccountReady()) {
      if (fields.length() > 0) {
        fields.append(FixUtils.recordSeparator);
      }
      fields.append("FX");
    }
  }

  public static void appendMFlag(StringBuilder fields) {
    if (Control.getInstance().getCacheManager().isPhysdelEnabled()) {
      if (fields.length() > 0) {
        fields.append(FixUtils.recordSeparator);
      }
      fields.append("M");
    }
  }

  public static void appendZFlag(StringBuilder fields) {
    if (UserPersistentStorage.getInstance() != null) {
      if (fields.length() > 0) {
        fields.append(FixUtils.recordSeparator);
      }
      // z=1 when zero positions are to be shown, otherwise z=0.
      fields.append(AppConfig.instance.getPortfolioShowZeroPositions() ?  "z=1":  "z=0");
    }
  }


  public static void updatePortfolio(ZalbeVio portfolio,
                                     IntFlags columns,
                                     int viewportHeight,
                                     int viewportPosition,
                                     PortfolioSortOption sortOption,
                                     Boolean parmN,
                                     Boolean parmM,
                                     Integer parmXC,
                                     Integer parmXK,
                                     String ssoBasic,
                                     String ssoOption,
                                     String GroupName,
                                     Integer theme,
                                     String flags,
                                     Boolean comboPositionsEnabled) {
    // Forwards to subscribe with null as the fourth argument, and with flags moved after
    // comboPositionsEnabled, so the argument order differs from this method's parameters.
    portfolio.subscribe(columns,
            viewportHeight,
            viewportPosition,
            null,
            sortOption,
            parmN,
            parmM,
            parmXC,
            parmXK,
            ssoBasic,
            ssoOption,
            GroupName,
            theme,
            comboPositionsEnabled,
            flags);
  }

  /**
   * Slice entries whose index falls outside the current rows are not written, but refreshRows
   * still receives all of the slice's indices.
   */
  public final void applyPositionsUpdate(PortfolioSlice slice) {
    int count = slice.size();
    ItemVector items = this.adapter.getItems();
    for (int i = 0; i < count; i++) {
      Position position = slice.getPosition(i);
      int index = slice.getIndex(i);
      if (index >= 0 && index < items.size()) {
        ((PortfolioRow) items.getItem(index)).setPortfolioItem(position);
      }
    }
    this.adapter.refreshRows(slice.getIndices());
  }

  public final void applyPortfolioInUI(Position[] portfolioData, final int newViewportPosition) {
    // Both flags are set before the rows are rebuilt. processing is cleared only after the
    // refresh.
    this.processing = true;
    this.subscribed = true;

    this.adapter.clearItems();
    int i = 0;
    int j = portfolioData.length;
    ItemVector rows = new ItemVector(j);
    int k = -1;
    String token = null;
    for (int m = 0; m < j; m++) {
      PortfolioRow row = this.view.createRowView(portfolioData[m]);
      rows.add(row);
      // Only the first row whose sort key matches is highlighted, because token stops further
      // matches.
      if ((this.symbolToSelect != null) && (token == null) && (CoreUtils.stringsEqual(row.getSortKey(), this.symbolToSelect))) {
        row.setHighlighted(true);
        token = row.getSortKey();
        k = m;
      }
    }
    adapter.setState(rows.isEmpty() ? ListState.EMPTY : ListState.LOADED, null);
    this.adapter.getItems().addAll(rows);
    // When the server returns a different start than requested, j becomes the end of the returned
    // frame. Example: requested 50, returned 45, height 10 gives j = 55; since 45 < 50 <= 55, the
    // scroll goes to 50. If the server returned 60, the scroll would go to 60.
    if (newViewportPosition != this.lastRequestedViewportPosition) {
      j = newViewportPosition + this.viewportHeight;
      MessageUtils.logWithFlag("iserver returns different viewportPosition=" + newViewportPosition + " than requested m_lastRequestedViewportPosition=" + this.lastRequestedViewportPosition, true);

      MessageUtils.logWithFlag(" m_viewportPosition=" + this.viewportPosition + "; m_viewportEndPosition=" + this.viewportEndPosition + "; m_viewportHeight=" + this.viewportHeight, true);
      // Keep the requested position when the returned frame still contains it
      if ((newViewportPosition < this.lastRequestedViewportPosition) &&
              (this.lastRequestedViewportPosition <= j)) {
        MessageUtils.logWithFlag("m_lastRequestedViewportPosition=" + this.lastRequestedViewportPosition + " is inside of returned by iserver positions frame [" + newViewportPosition + "..." + j + "] - scroll to requested position", true);
        i = this.lastRequestedViewportPosition;
      } else {
        i = newViewportPosition;
      }
    } else {
      i = newViewportPosition;
    }
    MessageUtils.logWithFlag("processPortfolioInUI positionToScroll=" + i, true);
    this.adapter.notifyItem(i);
    // A selected symbol found in the snapshot is marked by its key and row index. If it is absent,
    // the selection is dropped and the cells cleared.
    if (CoreUtils.isNotBlank(this.symbolToSelect)) {
      if (token != null) {
        this.view.setCellValue(token, k);
      } else {
        this.symbolToSelect = null;
        this.view.clearCells();
      }
    }
    this.adapter.refreshAll();
    this.processing = false;
    // subscribed is true by now, so the pending filter is sent as long as the logic is active.
    if (this.pendingFilter != null) {
      applyFilter(this.pendingFilter);
    }
    this.view.refresh();
  }

  public final void insertPosition(Position position, int index) {
    ItemVector items = this.adapter.getItems();
    // An index equal to the size appends at the end. Indices outside 0..size are ignored without a
    // refresh.
    if ((index >= 0) && (index <= items.size())) {
      PortfolioRow row = this.view.createRowView(position);
      items.insertElementAt(row, index);
      ListState state = null;
      if (items.size() == 0) {
        state = ListState.EMPTY;
      } else {
        state = ListState.LOADED;
      }
      this.adapter.setState(state, null);
      this.adapter.refreshAll();
    }
  }

  public final void updatePosition(Position portfolioItem, int index) {
    ItemVector items = this.adapter.getItems();
    // Indices at or past the current row count are ignored.
    if (index < items.size()) {
      PortfolioRow row = (PortfolioRow) items.getItem(index);
      row.setPortfolioItem(portfolioItem);
      this.adapter.refreshRow(index);
    }
  }

  public void applyFilter(String parmName) {
    // The search is sent at the current viewport position. Otherwise it is stored and retried
    // after the next snapshot.
    if ((isActive()) && (isDataLoaded())) {
      this.portfolio.requestSearch(this.viewportPosition, parmName);
      this.pendingFilter = null;
    } else {
      this.pendingFilter = parmName;
    }
  }

  public boolean isDataLoaded() {
    return this.subscribed;
  }

  /**
   * unsubscribe removes the account listener, and subscribeData adds it again. Passing true
   * restarts from the top, while false keeps the current position.
   */
  public void reload(boolean ignoreViewportPosition) {
    unsubscribe();
    if (ignoreViewportPosition) {
      this.viewportPosition = 0;
    }
    subscribeData();
  }

  public void selectSymbol(String symbol) {
    this.symbolToSelect = symbol;
  }

  /**
   * Ignored when inactive or when the type is unchanged. A new type needs a fresh subscription,
   * which starts at row 0.
   */
  public void setPortfolioType(ZalbeVioType parametersSet) {
    if (!isActive()) {
      return;
    }
    if (parametersSet == portfolioType) {
      return;
    }
    unsubscribe();
    this.portfolioType = parametersSet;
    this.viewportPosition = 0;
    subscribeData();
  }

  /**
   * Unlike setPortfolioType, this keeps the same portfolio and asks it to re-sort, clearing rows
   * and showing loading until the next snapshot. ignoreSameSettings forces the request even when
   * nothing changed.
   */
  public void updateFilterSettings(PortfolioSortOption filter, boolean includeM, boolean includeN, boolean ignoreSameSettings) {
    if (!isActive()) {
      return;
    }
    if ((!ignoreSameSettings) && (filter == this.filter) && (this.includeM == includeM) && (this.includeN == includeN)) {
      return;
    }
    this.includeM = includeM;
    this.filter = filter;
    this.includeN = includeN;
    // Incremental updates are dropped from here until the re-sorted snapshot arrives.
    this.subscribed = false;
    this.viewportPosition = 0;
    this.lastRequestedViewportPosition = 0;
    this.portfolio.requestSort(filter, includeM, includeN);
    showLoading();
  }

  public void subscribeData() {
    subscribeDataAsync(true);
  }

  public void subscribeDataAsync(final boolean addAccountListener) {
    this.view.runOnUi(new Runnable() {
      @Override
      public void run() {
        subscribeDataUI(addAccountListener);
      }

      @Override
      public String toString() {
        return "ZalbeVioBaseLogic.subscribeData";
      }
    });
  }

  /**
   * With no current account it returns after showing the loading state, so the logic stays
   * inactive and the account listener is not added.
   */
  private void subscribeDataUI(boolean addAccountListener) {
    showLoading();
    this.subscribed = false;
    this.account = getControl().getCurrentAccount();
    if (this.account == null) {
      MessageUtils.logWithFlag("subscribeDataUI ignored - no account (unsubscribed).", true);
      return;
    }
    if (addAccountListener) {
      getControl().addAccountListener(this.accountListener);
    }

    final boolean fullPortfolioEnabled = Control.getInstance().getCacheManager().isFullPortfolioEnabled();
    // A regular portfolio type is replaced by the client's portfolio type before the portfolio is
    // looked up.
    if (this.portfolioType.isRegularPortfolio()) {
      this.portfolioType = BaseClient.getPortfolioType();
    }
    this.portfolio = getControl().getOrCreatePortfolio(this.account, this.portfolioType);
    this.portfolio.addListener(this.portfolioListener);
    IntFlags columns = getColumns();
    String flags = getFlagsString();
    Boolean comboPositionsEnabled = getDefaultFlag();
    String ssoOption = null;
    String GroupName = null;
    Integer isDark = null;
    // The subscription parameters, appearance mode and "DFLT" group are sent only when the full
    // portfolio is enabled. Otherwise they go as null.
    if (fullPortfolioEnabled) {
      ssoOption = CymeRexLogic.buildSubscriptionParams();
      isDark = ThemeUtils.getAppearanceMode(this.adapter.getHostContext());
      GroupName = "DFLT";
    }

    // Recorded so applyPortfolioInUI can compare it with the start the server returns.
    this.lastRequestedViewportPosition = this.viewportPosition;
    ZalbeVioLogic.updatePortfolio(this.portfolio,
            columns,
            this.viewportHeight,
            this.viewportPosition,
            this.filter,
            this.includeM,
            this.includeN,
            this.minValue,
            this.maxValue,
            ssoOption,
            null,
            GroupName,
            isDark,
            flags,
            comboPositionsEnabled);
    if (MessageUtils.isExtLogEnabled()) {
      MessageUtils.logDebug("ZalbeVio: Subscribed for portfolio. Account is " + this.account);
    }
  }

  private void showLoading() {
    // Clearing the rows also resets subscribed, so updates wait for the next snapshot.
    this.adapter.setState(ListState.LOADING, null);
    resetState();
  }

  public void unsubscribe() {
    unsubscribeData(true);
  }

  /** Done with the logic: unsubscribes and stops following account changes. */
  public void release() {
    unsubscribe();
  }

  /**
   * Passing false keeps the account listener, which is what the account-change path uses. Only
   * this logic's listener is removed from the portfolio. resetState runs even when nothing was
   * subscribed.
   */
  public void unsubscribeData(boolean ignoreAccountListener) {
    if (ignoreAccountListener) {
      getControl().removeAccountListener(this.accountListener);
    }
    if (this.account != null) {
      this.portfolio.removeListener(this.portfolioListener);
      if (MessageUtils.isExtLogEnabled()) {
        MessageUtils.logDebug("ZalbeVio: unsubscribed from portfolio.");
      }
      this.account = null;
      this.portfolio = null;
    }
    resetState();
  }

  public void setViewportPosition(int position, boolean ignoreFlag)  {
    if (!isActive()) {
      return;
    }
    // Unless forced, a move is skipped when the position is unchanged or while a snapshot is being
    // applied. Example: position 30 with height 15 sets the end to 44.
    if ((!ignoreFlag) && (this.viewportPosition == position || this.processing)) {
      return;
    }
    this.viewportPosition = position;
    this.viewportEndPosition = (this.viewportPosition + this.viewportHeight - 1);
    this.portfolio.requestMoveViewport(position, ignoreFlag);
  }

  @Override
  public Collection getRows() {
    // These ids feed buildColumns as the row columns of the subscription.
    return BaseLayoutManager.getPortfolioLayout().getColumnIds();
  }

  @Override
  public void refresh() {
    // Column changes resubscribe while keeping the current viewport position.
    reload(false);
  }

  @Override
  public boolean isActive() {
    return account != null;
  }

  public final void resetState() {
    this.adapter.clearItems();
    this.subscribed = false;
  }

  /**
   * virtual methods
   */
  public Control getControl() {
    // Overridable so subclasses or tests can supply another control for account and portfolio
    // lookup.
    return Control.getInstance();
  }
  public Boolean getDefaultFlag() {
    // Supplies the comboPositionsEnabled value passed to subscribe.
    return AppConfig.instance.getComboPositionsEnabled();
  }

}
