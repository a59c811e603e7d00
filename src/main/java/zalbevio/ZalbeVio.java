/*
 * Keeps a client-side, windowed copy of a portfolio list that a server subscription delivers, and
 * relays every change to registered listeners. ZalbeVio sends subscribe, sort, search,
 * viewport-move and expand/collapse messages through Control. The inner PortfolioProcessor
 * receives the replies, checks generation ids, and applies snapshots, row replacements, inserts
 * and removals to Storage. Storage holds PortfolioItem rows, a viewport start and height, and
 * marks the rows in a "live" window around the viewport; its lock guards the row list and the
 * viewport start. subscribe must run first, because it creates the processor and storage and sets
 * subscription, which the request methods check.
 */
package zalbevio;

import control.Control;
import control.LoginTelemetryBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import account.Account;
import app.flags.BitMask;
import app.flags.IntFlags;
import app.strings.UiStrings;
import fix.tag.FieldTags;
import portfolio.Partition;
import portfolio.Position;
import text.CoreUtils;
import text.Logger;
import utils.BaseLogger;
import utils.DelayedTask;
import utils.ListenerList;
import utils.MessageUtils;

public class ZalbeVio {

  /**
   * Selects the command variant that portfolioType.createCommand builds; every command this class
   * sends uses the current value.
   */
  public static enum Mode {
    NON_PARTITIONED,
    PARTITIONED
  }

  /**
   * Row store for one subscription. Rows are PortfolioItem wrappers placed at their server index,
   * and the live window reaches one viewport height above the viewport and one height below it.
   */
  public static class Storage {

    /**
     * Replaced as a whole by loadPositions and clear, so callers that hold an earlier reference
     * keep reading the old list.
     */
    public List positions;

    /**
     * Passed to every PortfolioItem this class creates; updatePositions looks rows up here by
     * merged key.
     */
    public final Map m_storageByMergedKey = new HashMap<>();

    public int viewportStart = 0;
    public int viewportHeight = 1;
    /**
     * Baseline for checkGenId; null means the next generation id is taken as is.
     */
    public Integer m_pendingGenId = null;

    public final Object lock = new Object();

    public Storage() {
      positions = new ArrayList<>();
    }

    /**
     * Last row of the live window, which ends one viewport height past the viewport's end and is
     * capped at the last row. With pos 10, height 5 and size 100: min(10-1+10, 99) = 19.
     */
    public static int computeLiveEnd(int viewportPos, int storageSize, int viewportHeight) {
      return Math.min(viewportPos - 1 + viewportHeight * 2, storageSize - 1);
    }

    /**
     * First row of the live window, one viewport height before the viewport, floored at 0. A
     * position at or past the end is first pulled back to the last row. With pos 10, height 5 and
     * size 100: max(0, 10-5) = 5.
     */
    public static int computeLiveStart(int viewportPos, int storageSize, int viewportHeight) {
      int v = viewportPos >= storageSize ? storageSize - 1 : viewportPos;
      return Math.max(0, v - viewportHeight);
    }

    /**
     * Keeps the viewport inside the list and returns true if it moved. With size 8, height 5 and
     * start 6, the start becomes 3. With size 3 and height 5 it first becomes -2 and then 0, so a
     * list shorter than the viewport pins it to 0.
     */
    public final boolean clampViewport() {
      boolean result = false;
      synchronized (lock) {
        int size = positions.size();
        if (viewportStart > size - viewportHeight) {
          viewportStart = size - viewportHeight;
          result = true;
        }
        if (viewportStart < 0) {
          viewportStart = 0;
          result = true;
        }
      }
      return result;
    }

    public void clear() {
      synchronized (lock) {
        positions = new ArrayList<>();
      }
    }

    /**
     * Used by moveViewport for the low end of the rows leaving the window. If the old bound falls
     * inside the new window [start, end], it returns the row just before that window (never below
     * 0). Otherwise the old bound stands.
     */
    public final int clipStart(int viewportStart, int start, int end) {
      if (viewportStart >= start && viewportStart <= end) {
        return Math.max(0, start - 1);
      }
      return viewportStart;
    }

    /**
     * The partner of clipStart. If the old bound falls inside the new window, it returns the row
     * just after that window, capped at size. Otherwise the old bound stands.
     */
    public final int clipEnd(int viewportEnd, int start, int end, int size) {
      if (viewportEnd >= start && viewportEnd <= end) {
        return Math.min(size, end + 1);
      }
      return viewportEnd;
    }

    /**
     * Decides whether moving the viewport to nViewportPos can be skipped. The viewport and size
     * are read under the lock, and the window math runs outside it on those copies.
     */
    public boolean isInLiveArea(int nViewportPos) {
      int storageSize;
      int storageViewportPos;
      int storageViewportHeight = viewportHeight;
      synchronized (lock) {
        storageSize = positions.size();
        storageViewportPos = viewportStart;
      }
      boolean logDebug = Control.isGlobalPaused();
      if (logDebug) {
        MessageUtils.logWarning("inLiveArea(newViewportStart="
                + nViewportPos + ") storageSize=" + storageSize
                + "; storageViewportPos=" + storageViewportPos
                + "; storageViewportHeight=" + storageViewportHeight);
      }
      int liveEnd = computeLiveEnd(storageViewportPos, storageSize,
              storageViewportHeight);
      int liveEndAfterChange = computeLiveEnd(nViewportPos, storageSize,
              storageViewportHeight);
      int liveStart = computeLiveStart(storageViewportPos, storageSize,
              storageViewportHeight);
      if (logDebug) {
        MessageUtils.logWarning(" liveEnd=" + liveEnd + "; newLiveEnd="
                + liveEndAfterChange + "; liveStart=" + liveStart);
      }
      // True when the new position is at or after the live start and either leaves a full viewport
      // height of live rows below it, or the capped live end would not change. With start 10,
      // height 5 and size 100 the live rows are 5..19: position 14 passes, and 15 fails because
      // its live end would be 24. With size 20 and start 10, position 16 passes, because both live
      // ends are capped at 19.
      boolean within = nViewportPos >= liveStart
              && (nViewportPos <= liveEnd - storageViewportHeight || liveEnd
                      == liveEndAfterChange);
      if ( Control.isGlobalPaused()) MessageUtils.logWithFlag("In live area: "+within+" nViewport"+nViewportPos+" oldV:"+storageViewportPos+" liveS:"+liveStart+" liveE"+liveEnd, true);
      return within;
    }

    /**
     * Flips the item's live flag only when it differs from the wanted state, and records the
     * merged position and its index for the outgoing slice. Returns the item if it changed,
     * otherwise null.
     */
    public final PortfolioItem collectChanged( PortfolioItem item, int index, List changedItems, List changedItemIndexes, boolean live) {
      if (item.isLive() != live) {
        item.setLive(!item.isLive());
        changedItems.add(item.getMerged());
        changedItemIndexes.add(new Integer(index));
        return item;
      }
      return null;
    }

    /**
     * Inserts a new row at index, so later rows shift up by one. The window is computed with the
     * new size, and the new row stays live only if index falls inside it. The caller is expected
     * to run buildUpdate afterwards to fix the flags at the window edges.
     */
    public PortfolioItem addPosition(Position pos, int index, Integer genId) {
      PortfolioItem newItem = new PortfolioItem(pos, true, m_storageByMergedKey);
      int liveStart, liveEnd, viewportPos;
      synchronized (lock) {
        positions.add(index, newItem);
        liveStart = computeLiveStart(viewportPos = viewportStart, positions.size(),
                viewportHeight);
        liveEnd = computeLiveEnd(viewportPos, positions.size(),
                viewportHeight);
      }
      // A row inserted at 3 with live rows 5..19 is created live and then switched off here.
      boolean becameLive = index <= liveEnd && index >= liveStart ? true : false;
      if (!becameLive) {
        newItem.setLive(false);
      }
      if (Control.isGlobalPaused()) MessageUtils.logWithFlag("Position " + index + " added as live=" + becameLive, true);
      return newItem;
    }

    public void removePosition(int index) {
      synchronized (lock) {
        positions.remove(index);
      }
    }

    /**
     * Replaces the whole row list with a page from the server. The first row's POSITION_INDEX
     * gives the list index where the page starts. Rows outside the page become items with a null
     * position, and the live flags follow the window at the new start. A parse failure returns
     * false and leaves the storage untouched.
     */
    public boolean loadPositions(List newPositions, int start, int size) {
      int firstPos;
      try {
        // An empty page gives -1, so the range test below matches nothing and every slot gets a
        // null position.
        firstPos = newPositions.isEmpty() ? -1
                : Integer.parseInt(FieldTags.POSITION_INDEX.getValue((Position) newPositions.get(0)));
      } catch (NumberFormatException e) {
        MessageUtils.logError("Failed to parse position index!");
        return false;
      }

      int rowsSize = newPositions.size();

      int liveStart = computeLiveStart(start, size, viewportHeight);
      int liveEnd = computeLiveEnd(start, size, viewportHeight);

      List portfolios = new ArrayList<>(size);

      for (int i = 0; i < size; i++) {
        boolean isLive = i >= liveStart && i <= liveEnd;
        // With firstPos 40 and 10 rows, list slots 40..49 take newPositions entries 0..9.
        Position newRow = i >= firstPos && i <= firstPos + rowsSize - 1 ? (Position) newPositions.get(i - firstPos) : null;
        portfolios.add(new PortfolioItem(newRow, isLive, m_storageByMergedKey));
      }
      // The new list and viewport start are swapped in together under the lock, so readers never
      // pair the new rows with the old start.
      synchronized (lock) {
        viewportStart = start;
        positions = portfolios;
      }
      // A freshly loaded page starts a new generation sequence.
      clearPendingGenId();
      return true;
    }

    /**
     * Before the full reload, each update is merged into the current item with the same merged key
     * through fillMissing. The list is then rebuilt by loadPositions, and its result is returned.
     */
    public boolean updatePositions(List updates, int start, int size) {
      for (Position update : (List<Position>) updates) {
        PortfolioItem portfolioItem = (PortfolioItem) m_storageByMergedKey.get(update.getMergedKey());
        if (portfolioItem != null) {
          portfolioItem.fillMissing(update);
        }
      }
      return loadPositions(updates, start, size);
    }

    /**
     * Re-initialises the existing item at index in place instead of replacing it. The lock is not
     * taken here.
     */
    public PortfolioItem replacePosition(Position update, int index) {
      PortfolioItem result = (PortfolioItem) positions.get(index);
      boolean live = result.isLiveEmpty();
      result.init(update, m_storageByMergedKey);
      // haltContract runs only when the item goes from not live-empty to live-empty through this
      // update, not when it already was.
      if (result.isLiveEmpty() && !live)
      {
        ZalbeVio.getControlService().haltContract(result.count(), result.getLabel());
      }
      return result;
    }

    /**
     * Moves the viewport and updates the live flags. It returns the indexes of the rows that left
     * the live window, or null when none left. The whole change runs under the lock.
     */
    public int[] moveViewport(int newStart) {
      int[] index = null;
      synchronized (lock) {
        int size = positions.size();
        int liveStart = computeLiveStart(viewportStart, size, viewportHeight);
        int liveEnd = computeLiveEnd(viewportStart, size, viewportHeight);
        viewportStart = newStart;
        int newLiveStart = computeLiveStart(viewportStart, size, viewportHeight);
        int newLiveEnd = computeLiveEnd(viewportStart, size, viewportHeight);

        // Old live rows still inside the new window are cut off. With size 100 and height 5,
        // moving from 10 (live 5..19) to 14 (live 9..23) leaves rows 5..8, and moving back from 14
        // to 10 leaves rows 20..23. With no overlap, as in 10 to 50, the whole old range 5..19
        // leaves.
        int oldAreaStart = clipEnd(liveStart, newLiveStart, newLiveEnd, size);
        int oldAreaEnd = clipStart(liveEnd, newLiveStart, newLiveEnd);

        int arraySize = oldAreaEnd - oldAreaStart + 1;
        if (arraySize > 0) {
          index = new int[arraySize];
        }
        for (int i = oldAreaStart; i <= oldAreaEnd; i++) {
          PortfolioItem pp = (PortfolioItem) positions.get(i);
          pp.setLive(false);
          index[i - oldAreaStart] = i;
        }
        // Every row in the new window is set live, including rows that were live already.
        for (int i = newLiveStart; i <= newLiveEnd; i++) {
          ((PortfolioItem) positions.get(i)).setLive(true);
        }
      }
      return index;
    }

    public List getPositions() {
      return positions;
    }

    public void clearPendingGenId() {
      m_pendingGenId = null;
    }

    /**
     * Accepts or rejects the generation id of an incoming message. In linear mode it must be the
     * pending id plus one, modulo 10, so pending 9 expects 0. Otherwise it must equal the pending
     * id. The pending id moves forward only on a linear match, and a rejection only logs and
     * returns false.
     */
    public boolean checkGenId(Integer genId, boolean linear) {
      boolean result = true;
      if (m_pendingGenId == null) {
        m_pendingGenId = genId;
      } else if (linear) {
        // generation ids wrap around after 9
        result = ((m_pendingGenId + 1) % 10) == genId;
        if (result) {
          m_pendingGenId = genId;
        } else {
          MessageUtils.logWarning("GenId failed exp:" + ((m_pendingGenId + 1) % 10) + " inc:" + genId);
        }
      } else {
        result = m_pendingGenId.intValue() == genId.intValue();
        if (!result) {
          MessageUtils.logWarning("GenId failed eq:" + m_pendingGenId + " inc:" + genId);
        }
      }
      return result;
    }

    /**
     * Repairs the live flags after a single add or remove has shifted rows. Only the row just
     * outside each edge of the window is switched off, and only the two edge rows are switched on,
     * so it covers a shift of one row. The changes come back as a PortfolioSlice, or null when
     * nothing changed or the list is empty.
     */
    public final PortfolioSlice buildUpdate() {
      PortfolioSlice result = null;

      if ( positions.size() == 0) 
      {
        return null;
      }
      
      List<Position> changedItems = new ArrayList<>(4);
      List<Integer> changedItemIndexes = new ArrayList<>(4);

      PortfolioItem pp;
      synchronized (lock) {

        int size = positions.size();

        int liveStart = computeLiveStart(viewportStart, size, viewportHeight);
        int liveEnd = computeLiveEnd(viewportStart, size, viewportHeight);

        if (liveStart > 0) {
          pp = (PortfolioItem) positions.get(liveStart - 1);
          collectChanged(pp, liveStart - 1, changedItems, changedItemIndexes, false);
        }

        if (liveEnd < size - 1) {
          pp = (PortfolioItem) positions.get(liveEnd + 1);
          collectChanged(pp, liveEnd + 1, changedItems, changedItemIndexes, false);
        }
        pp = (PortfolioItem) positions.get(liveStart);
        collectChanged(pp, liveStart, changedItems, changedItemIndexes, true);

        pp = (PortfolioItem) positions.get(liveEnd);

        collectChanged(pp, liveEnd, changedItems, changedItemIndexes, true);

        if (Control.isGlobalPaused()) MessageUtils.logWithFlag("LStart:" + liveStart + " lEnd:" + liveEnd + " size:" + size, true);
      }
      if (changedItems.size() > 0) {
        Position[] portfolios = new Position[changedItems.size()];
        int size = changedItems.size();
        int[] index = new int[size];
        for (int i = 0; i < size; i++) {
          portfolios[i] = changedItems.get(i);
          index[i] = changedItemIndexes.get(i);
        }
        result = new PortfolioSlice(index, portfolios);
      }
      // Runs after the flags are collected, so a viewport left past the end by a removal is pulled
      // back. sendPendingUpdate detects that move by comparing the start before and after.
      clampViewport();
      return result;
    }

    public void setViewportHeight(int viewportHeight) {
      this.viewportHeight = viewportHeight;
    }

    @Override
    public String toString() {
      return "Storage[m_viewportStart=" + viewportStart + ", m_viewportHeight=" + viewportHeight + "]";
    }

    public int getViewportStart() {
      return viewportStart;
    }

  }

  /**
   * Callback for server replies to this portfolio's requests. The two volatile flags gate what
   * data is applied: nothing but a snapshot until one has arrived, and nothing but a full sync
   * while one is pending.
   */
  public class PortfolioProcessor implements PortfolioCallback {

    public volatile boolean snapshotReceived;
    public volatile boolean fullSynchRequested;

    @Override
    public void onPortfolioOpened(PortfolioRowData reportMessage) {
      // An inactive flag of true tells listeners that the view is no longer visible.
      Boolean inactive = reportMessage.getInactive();
      if (inactive != null) {
        fireVisibilityChanged(!inactive);
      }
      List partitions = reportMessage.getPartitions();
      if (partitions != null) {
        for (Iterator it = partitions.iterator(); it.hasNext();) {
          Partition partition = (Partition) it.next();
          firePartitionChanged(partition);
        }
      }
    }

    @Override
    public void onPortfolioKeyed(String text, PortfolioRowData reportInfo) {
      // Listeners are told that a snapshot is needed only when the failed report carries key "J".
      log.err("ZalbeVioProcessor  failed!:" + text);
      fireFail(text, reportInfo != null && CoreUtils.stringsEqual(reportInfo.getKey(), "J"));
    }

    @Override
    public void onPortfolioRefreshed(PortfolioRowData portfolioMessage) {
      List rows = portfolioMessage.getRows();
      String subType = portfolioMessage.getKey();
      Integer portfolioDataSize = portfolioMessage.getQuantity();
      String portfolioDataInitial = portfolioMessage.getCurrency();

      // A complete message with a symbol list adds each comma-separated entry to positionsList,
      // skipping entries already there, and stores the message's currency field as holderId.
      if (portfolioMessage.isComplete()) {
        String holder = portfolioMessage.getSymbol();
        if (holder != null) {
          String[] accounts = holder.split(",");
          holderId = portfolioDataInitial;
          for (String s : accounts) {
            if (!positionsList.contains(s)) {
              positionsList.add(s);
            }
          }
        }

      }
      
      
      List partitions = portfolioMessage.getPartitions();
      // Used only for logging; it is overwritten with the row count before the rows are handled.
      int size = partitions == null ? -1 : partitions.size();
      Partition partition;

      boolean debug = Control.isGlobalPaused();
      // A sub type "Z" message replaces the whole partition tree and sends a tree-only portfolio
      // event. It does not return here, so its generation id and rows are still checked below.
      if (CoreUtils.stringsEqual(subType, "Z")) {
        if (debug) {
          log.warning("ZalbeVioMainProcessor.onPortfolio(SUB_TYPE_PARTITION_TREE) partitionsNum=" + size);
          log.warning(" partitions=" + partitions);
        }
        updatePartitionTree(portfolioMessage);
        updateHolder(portfolioMessage);
        firePortfolio(true);
      }
      else {
        boolean notify = false;
        PartitionStorage portfolioState = getPortfolioData();
        // Partition updates are merged into the shared PartitionStorage; a listener event is sent
        // only for partitions that updatePartition reports as changed.
        if (partitions != null && portfolioState != null) {
          if (debug) {
            log.warning("ZalbeVioMainProcessor.onPortfolio() update for partitions: partitionsNum=" + size);
            log.warning(" partitions=" + partitions);
          }
          for (Iterator partitionsIt = partitions.iterator(); partitionsIt.hasNext();) {
            partition = portfolioState.updatePartition((Partition) partitionsIt.next());
            if (partition != null) {
              notify = true;
              firePartitionChanged(partition);
            }
          }
        }
        // Until a snapshot arrives, only a complete "S" or "T" message is accepted; anything else
        // is dropped. The warning is skipped when the message at least changed a partition.
        if (!snapshotReceived) {
          if (!portfolioMessage.isComplete()
                  || (!CoreUtils.stringsEqual(subType, "S")
                  && !CoreUtils.stringsEqual(subType, "T"))) {
            if (!notify) {
              log.warning("Ignored - waiting for snapshot!");
            }
            return;
          }
          snapshotReceived = true;
          LoginTelemetryBase.getInstance().setScreen("portfolio");
        }
        if (CoreUtils.stringsEqual(subType, "E")) {
          updateHolder(portfolioMessage);
        }
      }
      // A full-sync reply ("F") resets the generation baseline, so checkGenId below adopts its id.
      if (CoreUtils.stringsEqual(subType, "F")) {
        storage.clearPendingGenId();
      }
      boolean fullSync = fullSynchRequested;
      // The message quantity serves as the generation id. Adds ("A") and removals ("D") must step
      // by one, and other sub types must repeat the pending id. A mismatch starts a full sync and
      // drops this message, unless a full sync is already pending.
      if (portfolioDataSize != null) {
        boolean linear = CoreUtils.stringsEqual(subType, "D")
                || CoreUtils.stringsEqual(subType, "A");
        boolean genIdCheck = storage.checkGenId(portfolioDataSize, linear);
        if (!genIdCheck && !fullSync) {
          requestFullSynch(true);
          return;
        }
      }
      // While a full sync is pending, every message except its "F" reply is dropped. The flag is
      // cleared only after an "F" gets past this point.
      if (fullSync && !CoreUtils.stringsEqual(subType, "F")) {
        log.warning("Ignored - fullSynchRequested");
        return;
      }
      fullSynchRequested = false;
      size = rows.size();

      // Whole-page messages: a complete "S", "F" or "T". The list size is forced to 0 when the
      // page has no rows, and a missing viewport position or list size is reported as a failed
      // request.
      if ((portfolioMessage.isComplete() && CoreUtils.stringsEqual(subType, "S"))
              || CoreUtils.stringsEqual(subType, "F")
              || CoreUtils.stringsEqual(subType, "T")) {
        Integer viewportPos = portfolioMessage.getViewportPosition();
        Integer rowsCount = size > 0 ? portfolioMessage.getListSize() : Integer.valueOf(0);
        if (viewportPos == null || rowsCount == null) {
          log.err("Missing viewport position or list size! viewportPosition=" + viewportPos + "; listSize=" + rowsCount);
          onPortfolioKeyed(UiStrings.get(UiStrings.REQUEST_FAILED), null);
          return;
        }
        // For "T" the page goes through updatePositions and also fires a sort event. If that
        // returns false, the page is loaded again through the plain path.
        if (CoreUtils.stringsEqual(subType, "T")
                && storage.updatePositions(rows, viewportPos, rowsCount)) {
          updatePartitionTree(portfolioMessage);
          updateHolder(portfolioMessage);
          firePortfolio(false);
          firePortfolioSort();
        } else if (storage.loadPositions(rows, viewportPos, rowsCount)) {
          updatePartitionTree(portfolioMessage);
          updateHolder(portfolioMessage);
          firePortfolio(false);
        } else {
          onPortfolioKeyed(UiStrings.get(UiStrings.REQUEST_FAILED), null);
        }
      }
      else if (portfolioMessage.isComplete()
              && CoreUtils.stringsEqual(subType, "J")) {
        Integer viewportPos = portfolioMessage.getViewportPosition();
        fireSymbolSearch(viewportPos);
      }
      else if (CoreUtils.stringsEqual(subType, "M")) {
        try {
          Integer viewportPos = portfolioMessage.getViewportPosition();
          if (viewportPos == null) {
            log.err("Move viewport missing pos!");
            onPortfolioKeyed(UiStrings.get(UiStrings.REQUEST_FAILED), null);
            return;
          }
          int[] dirtyItems = storage.moveViewport(viewportPos);

          int[] itemIndexes = new int[size];
          for (int i = 0; i < size; i++) {
            Position portfolio = (Position) rows.get(i);
            int index = Integer.parseInt(portfolio.getRowIndex());
            storage.replacePosition(portfolio, index);
            itemIndexes[i] = index;
          }
          firePositionsChanged(new PortfolioSlice(itemIndexes, dirtyItems, ZalbeVio.this));
          fireForceViewportMove(false);
        } catch (Exception e) {
          log.err("Failed to process portfolio move!", e);
          fireFail(UiStrings.get(UiStrings.REQUEST_FAILED), false);
        }
      }
      else if (size > 0 ) {
        try {
          PartitionStorage portfolioState = getPortfolioData();
          // Row changes are applied only when no partition state exists yet or a positions holder
          // id is set; otherwise the whole batch is logged and skipped.
          if(portfolioState == null || portfolioState.getPositionsHolderId() != null)
          {
             for (Iterator rowsIt = rows.iterator(); rowsIt.hasNext();) {
              Position portfolio = (Position) rowsIt.next();
              int index = Integer.parseInt(portfolio.getRowIndex());
              // Each row carries its own list index. "P" and unknown sub types replace in place.
              // "D" and "A" shift later rows, so each is followed by sendPendingUpdate to repair
              // the live edges.
              if (CoreUtils.stringsEqual(subType, "P")) {
                PortfolioItem pp = storage.replacePosition(portfolio, index);
                firePositionChanged(pp.getMerged(), index);
              }
              else if (CoreUtils.stringsEqual(subType, "D")) {
                storage.removePosition(index);
                firePositionRemoved(index);
                sendPendingUpdate();
              }
              else if (CoreUtils.stringsEqual(subType, "A")) {
                PortfolioItem pp = storage.addPosition(portfolio, index, portfolioDataSize);
                firePositionAdded(pp.getMerged(), index);
                sendPendingUpdate();
              }
              else {
                PortfolioItem pp = storage.replacePosition(portfolio, index);
                firePositionChanged(pp.getMerged(), index);
              }
            }
          }
          else
          {
            log.warning("ignored positions update - no storage or no positionsHolder. "+rows);
          }
        } catch (Exception e) {
          log.err("Failed to process portfolio update!", e);
          fireFail(UiStrings.get(UiStrings.REQUEST_FAILED), false);
        }
      }
      else if (size == 0 && CoreUtils.stringsEqual(subType, "D")) {
        storage.clear();
        firePortfolio(false);
        sendPendingUpdate();
      }
    }

    /**
     * Sends the edge-flag changes from buildUpdate to listeners, then forces a repaint-move if
     * buildUpdate clamped the viewport start.
     */
    public final void sendPendingUpdate() {
      int viewportStart = storage.getViewportStart();
      PortfolioSlice changes = storage.buildUpdate();
      if (changes != null) {
        firePositionsChanged(changes);
      }
      int newViewportStart = storage.getViewportStart();
      if (viewportStart != newViewportStart) {
        fireForceViewportMove(true);
      }
    }

    /**
     * The flag is raised before the request goes out, so replies that arrive meanwhile are dropped
     * until the "F" reply. The page request reuses the current viewport start and the sort
     * settings last set by subscribe or requestSort.
     */
    public final void requestFullSynch(boolean updateGUI) {
      log.warning("requestFullSynch() notify=" + updateGUI);
      fullSynchRequested = true;
      if (updateGUI) {
        fireFullSynch();
      }
      PortfolioMessage cmd = PortfolioMessage.createPageRequest(portfolioType, storage.getViewportStart(),
              sortingType, reverseSort, absSorted);
      sendRequest(cmd);
    }

    /**
     * Makes the processor wait for a fresh snapshot again. It is called before a sort, an expand
     * that changes the holder, and unsubscribe.
     */
    public void reset() {
      snapshotReceived = false;
      fullSynchRequested = false;
    }

    /**
     * Replaces the partition state held by Control with a new PartitionStorage, but only when the
     * message carries partitions.
     */
    public final void updatePartitionTree(PortfolioRowData reportMessage) {
      List partitions = reportMessage.getPartitions();
      if (partitions != null) {
        PartitionStorage portfolioData = new PartitionStorage(partitions);
        getControlService().setPortfolioState(portfolioData);
      }
    }

    /**
     * Only a non-blank exchange field overwrites the holder id; a missing one leaves the earlier
     * value.
     */
    public final void updateHolder(PortfolioRowData reportMessage) {
      PartitionStorage portfolioData = getPortfolioData();
      if (portfolioData != null) {
        String positionsHolderId = reportMessage.getExchange();
        if (CoreUtils.isNotBlank(positionsHolderId)) {
          portfolioData.setPositionsHolderId(positionsHolderId);
        }
      }
    }
  }

  /**
   * Pending delayed viewport move. A new requestMoveViewport cancels it, so only the latest
   * position is sent.
   */
  public DelayedTask moveViewportTimer;
  public PortfolioProcessor processor;
  /**
   * Id returned by Control.sendMessage for the last command; sendCommand hands it to
   * forwardToDispatcher before each new send.
   */
  public String subscriptionId;

  /**
   * Non-null only between subscribe and the last removeListener; the request methods refuse to run
   * while it is null.
   */
  public PortfolioMessage subscription;

  public Mode mode = Mode.NON_PARTITIONED;
  public PortfolioSortOption sortingType;
  public Boolean reverseSort;
  public Boolean absSorted;

  public Storage storage;

  /**
   * Viewport position last sent; requestMoveViewport uses it to avoid an immediate resend of the
   * same position.
   */
  public int lastMoveViewport;
  /**
   * Created on the first addListener; until then every fire method does nothing.
   */
  public ListenerList listeners;
  public final Logger log = new BaseLogger("ZalbeVio@" + hashCode());
  public final ZalbeVioType portfolioType;
  public final Account account;
  public String holderId;

  public final List positionsList = new ArrayList<>();

  public String getHolderId() {
    return holderId;
  }

  public List getPositions() {
    return positionsList;
  }

  /**
   * Partition state lives in Control, not in this instance, so these static getters return the
   * same data for every ZalbeVio.
   */
  public static List getPartitions() {
    PartitionStorage s = getPortfolioData();
    return s != null ? s.getRows() : null;
  }

  public static PartitionStorage getPortfolioData() {
    return getControl().getPortfolioState();
  }

  public static String getPositionsHolderId() {
    PartitionStorage s = getPortfolioData();
    return s != null ? s.getPositionsHolderId() : null;
  }

  public static Control getControl() {
    return Control.getInstance();
  }

  public static Control getControlService() {
    return getControl();
  }

  /**
   * A null account is only logged; the object is still built, and account-dependent code checks
   * for null later.
   */
  public ZalbeVio(Account account, ZalbeVioType portfolioType) {
    super();
    log.log(".new account:" + account + " portfolioType: " + portfolioType);
    if (account == null) {
      log.err("Attempt to create ZalbeVio with null account", new IllegalArgumentException("Account is null"));
    }
    this.account = account;
    this.portfolioType = portfolioType;
  }

  public PortfolioCallbackAdapter createCommand(PortfolioCallback callback) {
    return portfolioType.createCommand(mode, callback);
  }

  /**
   * Each fire method below calls the matching PortfolioListener method on every registered
   * listener, passing this portfolio where the listener method takes it.
   */
  public final void fireForceViewportMove(final boolean forcePaint) {
    if (listeners != null) {
      listeners.forEachElement(new ListenerList.ElementAction() {
        @Override
        public void perform(Object element) {
          ((PortfolioListener) element).forceViewportMove(forcePaint);
        }
      });
    }
  }

  /**
   * Linear scan of the storage rows by merged key. It returns the first match or null, and needs
   * subscribe to have created the storage.
   */
  public Position findPosition(String merged_id) {
    List portfolios = getStoragePositions();
    Object object;
    for (Iterator upfolioIt = portfolios.iterator(); upfolioIt.hasNext();) {
      object = upfolioIt.next();
      PortfolioItem zalbeVio = (PortfolioItem) object;
      Position portfolio = zalbeVio.getMerged();
      if (CoreUtils.stringsEqual(portfolio.getMergedKey(), merged_id)) {
        return portfolio;
      }
    }
    return null;
  }

  public void setMode(Mode mode) {
    this.mode = mode;
  }

  public final void fireFail(final String message, final boolean snapshotNeeded) {
    if (listeners != null) {
      listeners.forEachElement(new ListenerList.ElementAction() {
        @Override
        public void perform(Object listener) {
          ((PortfolioListener) listener).fail(message, snapshotNeeded);
        }
      });
    }
  }

  public final void fireFullSynch() {
    if (listeners != null) {
      listeners.forEachElement(new ListenerList.ElementAction() {
        @Override
        public void perform(Object listener) {
          ((PortfolioListener) listener).fullSynch();
        }
      });
    }
  }

  public final void firePositionAdded(final Position portfolio, final int index) {
    if (listeners != null) {
      listeners.forEachElement(new ListenerList.ElementAction() {
        @Override
        public void perform(Object element) {

          ((PortfolioListener) element).onPositionAdded(ZalbeVio.this, portfolio, index);
        }
      });
    }
  }

  public final void firePartitionCollapsed(final Partition partition) {
    if (listeners != null) {
      listeners.forEachElement(new ListenerList.ElementAction() {
        @Override
        public void perform(Object element) {
          ((PortfolioListener) element).onPortfolioCollapsed(ZalbeVio.this, partition);
        }
      });
    }
  }

  /**
   * The merged positions are copied into one array before notifying, and every listener receives
   * that same array along with the viewport start.
   */
  public final void firePortfolio(final boolean partitionTreeOnly) {
    if (listeners != null) {

      final int viewportStart = storage.getViewportStart();
      List items = storage.getPositions();
      final Position[] positions = new Position[items.size()];
      for (int i = 0, end = items.size(); i < end; i++) {
        PortfolioItem item = (PortfolioItem) items.get(i);
        positions[i] = item.getMerged();
      }
      listeners.forEachElement(new ListenerList.ElementAction() {
        @Override
        public void perform(Object element) {
          ((PortfolioListener) element).onPortfolio(ZalbeVio.this, positions, viewportStart, partitionTreeOnly);
        }
      });
    }
  }

  public final void firePositionRemoved(final int index) {
    if (listeners != null) {
      listeners.forEachElement(new ListenerList.ElementAction() {
        @Override
        public void perform(Object element) {
          ((PortfolioListener) element).onPositionRemoved(ZalbeVio.this, index);
        }
      });
    }
  }

  public final void firePortfolioSort() {
    if (listeners != null) {
      listeners.forEachElement(new ListenerList.ElementAction() {
        @Override
        public void perform(Object element) {
          ((PortfolioListener) element).onPortfolioSort(ZalbeVio.this);
        }
      });
    }
  }

  public final void firePartitionChanged(final Partition partition) {
    if (listeners != null) {
      listeners.forEachElement(new ListenerList.ElementAction() {
        @Override
        public void perform(Object element) {
          ((PortfolioListener) element).onPartitionChanged(ZalbeVio.this, partition);
        }
      });
    }
  }

  public final void firePositionChanged(final Position portfolio, final int index) {
    if (listeners != null) {

      listeners.forEachElement(new ListenerList.ElementAction() {
        @Override
        public void perform(Object element) {
          ((PortfolioListener) element).onPositionChanged(ZalbeVio.this, portfolio, index);
        }
      });
    }
  }

  public final void firePositionsChanged(final PortfolioSlice slice) {
    if (listeners != null) {

      listeners.forEachElement(new ListenerList.ElementAction() {
        @Override
        public void perform(Object element) {
          ((PortfolioListener) element).onPositionsChanged(ZalbeVio.this, slice);
        }
      });
    }
  }

  public final void fireVisibilityChanged(final boolean framesMode) {
    if (listeners != null) {
      listeners.forEachElement(new ListenerList.ElementAction() {
        @Override
        public void perform(Object element) {
          ((PortfolioListener) element).onVisibilityChanged(ZalbeVio.this, framesMode);
        }
      });
    }
  }

  public final void fireSymbolSearch(final Integer nViewportPos) {
    if (listeners != null) {
      listeners.forEachElement(new ListenerList.ElementAction() {
        @Override
        public void perform(Object element) {
          ((PortfolioListener) element).symbolSearch(ZalbeVio.this, nViewportPos);
        }
      });
    }
  }

  public ZalbeVioType getPortfolioType() {
    return portfolioType;
  }

  public List getStoragePositions() {
    return storage.getPositions();
  }

  /**
   * When the last listener leaves, the server subscription is torn down. The server unsubscribe is
   * sent only if Control lists this instance as the active portfolio of its type. It uses viewport
   * -1/-1 and a callback that only logs, and TOTALS_ONLY uses the MINUS_TWO mask and the totals
   * account id.
   */
  public void removeListener(PortfolioListener listener) {
    if (this.listeners == null) {
      log.warning("removePortfolioListener() : m_listeners == null");
      return;
    }
    listeners.remove(listener);
    if (listeners.isEmpty() && processor != null) {

      if (MessageUtils.hasExtLog()) {
        MessageUtils.logInfo("ZalbeVio[" + account + "] no more listeners - unsubscribing...");
      }

      PortfolioCallback unsubscriber = new PortfolioCallback() {

        @Override
        public void onPortfolioOpened(PortfolioRowData reportMessage) {
          if (MessageUtils.hasExtLog()) {
            MessageUtils.logInfo("ZalbeVio[" + account + "].unsubscribe OK: " + reportMessage);
          }
        }

        @Override
        public void onPortfolioKeyed(String text, PortfolioRowData reportInfo) {
          if (MessageUtils.hasExtLog()) {
            MessageUtils.logInfo("ZalbeVio[" + account + "].unsubscribe fail: " + text);
          }
        }

        @Override
        public void onPortfolioRefreshed(PortfolioRowData portfolioMessage) {
          if (MessageUtils.hasExtLog()) {
            MessageUtils.logInfo("ZalbeVio[" + account + "].unsubscribe OK: " + portfolioMessage);
          }
        }
      };
      // Reset before the unsubscribe goes out, so any late data must pass the snapshot gate again.
      processor.reset();

      boolean isRequestedPortfolio = getControl().getPortfolioByType(portfolioType) == this;
      if (isRequestedPortfolio) {
        BitMask updateMask = portfolioType.equals(ZalbeVioType.TOTALS_ONLY) ? BitMask.MINUS_TWO : BitMask.EMPTY;
        String totalsEntity = portfolioType.equals(ZalbeVioType.TOTALS_ONLY) && account != null ? account.getTotalsAccountId() : null;
        sendSubscribe(totalsEntity, updateMask, -1, -1, null, null, null, null, null, null, null, null, null, null, null, null, unsubscriber);
      } else {
        log.warning("removePortfolioListener() : skip server unsubscribe due to this is not active portfolio! Type:" + portfolioType);
      }

      // From here on, the move, sort, search and expand requests are rejected until the next
      // subscribe.
      subscription = null;

      lastMoveViewport = 0;
      // Forwards the id from the unsubscribe send, or the last id if none was sent, and then
      // clears it. The command for this type is unset only for the active portfolio.
      getControl().forwardToDispatcher(subscriptionId);
      subscriptionId = null;
      if (isRequestedPortfolio) {
        getControl().unsetCommand(portfolioType.createCommand(null, null));
      }
    }
  }

  /**
   * Ignored before subscribe, for a negative position, or before the first snapshot. Any pending
   * delayed move is cancelled first.
   */
  public void requestMoveViewport(final int viewportPos, boolean forceSend) {
    final boolean debug = Control.isGlobalPaused();
    if (debug) {
      log.warning("ZalbeVio requestMoveViewport() viewportPos=" + viewportPos + "; forced=" + forceSend
              + "; m_lastMoveViewportRequested=" + lastMoveViewport);
    }
    if (subscription == null) {
      log.err("Move viewport attempt on unsubscribed portfolio!");
      return;
    }
    if (viewportPos < 0) {
      log.err("Invalid viewport position" + viewportPos);
      return;
    }
    if (processor != null && !processor.snapshotReceived) {
      log.warning("Skip viewport move due to missing snapshot! pos:" + viewportPos);
      return;
    }
    if (moveViewportTimer != null) {
      moveViewportTimer.cancel();
      moveViewportTimer = null;
    }

    // A non-forced move that stays inside the live window sends nothing, because the rows it needs
    // are already live.
    if (!forceSend && storage.isInLiveArea(viewportPos)) {
      if (debug) {
        log.warning(" ignored - still in live area - do nothing");
      }
      return;
    }
    // Only a forced move to a position different from the last one sent goes out at once.
    // Everything else is sent 100 ms later, so a burst of moves collapses into the last one; a
    // forced move to position 12 right after 12 was sent is therefore delayed, not dropped.
    if (forceSend && lastMoveViewport != viewportPos) {
      if (debug) {
        log.warning(" requestMoveViewportInt...");
      }
      sendViewportMove(viewportPos);
    } else {
      if (debug) {
        log.warning(" timer.runLater requestMoveViewportInt(viewportPos=" + viewportPos + ")...");
      }
      moveViewportTimer = DelayedTask.runLater("UPorfolioMoveTimer", 100L, new Runnable() {
        @Override
        public void run() {
          if (debug) {
            log.warning(" requestMoveViewportInt delayed...");
          }
          sendViewportMove(viewportPos);
        }
      });
    }
  }

  public final void sendViewportMove(int viewportPos) {
    PortfolioMessage command = PortfolioMessage.createViewportMoveRequest(portfolioType, viewportPos);
    sendRequest(command);
    lastMoveViewport = viewportPos;
  }

  /**
   * Collapse-only requests tell listeners of the collapse at once and send no holder id. An expand
   * must name a known partition. The holder id becomes the expanded row if that partition changes
   * the positions holder, and otherwise stays as it is. Nothing is sent when no partition state
   * exists.
   */
  public void requestPartitionExpandCollapse(String expandPartitionRowId, String collapsePartitionRowId) {
    final boolean debug = Control.isGlobalPaused();
    if (debug) {
      log.warning("ZalbeVio.requestPartitionExpandCollapse() expandPartitionRowId=" + expandPartitionRowId
              + "; collapsePartitionRowId=" + collapsePartitionRowId);
    }
    if (subscription == null) {
      log.err("PartitionExpandCollapse attempt on unsubscribed portfolio!");
      return;
    }

    boolean changePartitionHolder;
    String positionsHolderId;
    Partition partition;

    PartitionStorage portfolioData = getPortfolioData();
    if (portfolioData != null) {
      if (expandPartitionRowId == null) {
        if (collapsePartitionRowId == null) {
          log.err("requestPartitionExpandCollapse error. both are null: expandPartitionRowId="
                  + expandPartitionRowId + "; collapsePartitionRowId=" + collapsePartitionRowId);
          return;
        }
        if (debug) {
          log.warning(" just collapsing collapsePartitionRowId=" + collapsePartitionRowId);
        }
        partition = portfolioData.getPartition(collapsePartitionRowId);
        if (partition != null) {
          firePartitionCollapsed(partition);
        }
        positionsHolderId = null;
      } else {
        partition = portfolioData.getPartition(expandPartitionRowId);
        if (partition == null) {
          log.err("requestPartitionExpandCollapse error. not found partition with expandPartitionRowId="
                  + expandPartitionRowId);
          return;
        }
        if (debug) {
          log.warning(" partition=" + partition);
        }
        changePartitionHolder = partition.changesPositionsHolder();
        positionsHolderId = portfolioData.getPositionsHolderId();
        if (debug) {
          log.warning(" changePartitionHolder=" + changePartitionHolder + "; positionsHolderId=" + positionsHolderId);
        }

        if (debug) {
          log.warning("  expandPartitionRowId=" + expandPartitionRowId + "; collapsePartitionRowId="
                  + collapsePartitionRowId);
        }
        if (changePartitionHolder) {
          positionsHolderId = expandPartitionRowId;
        }
      }
      PortfolioProcessor filteredCallback = processor;
      // When the expanded row becomes the holder, the processor is reset so the new holder's rows
      // arrive as a snapshot.
      if (positionsHolderId != null
              && CoreUtils.stringsEqual(positionsHolderId, expandPartitionRowId)
              && filteredCallback != null) {
        filteredCallback.reset();
      }

      sendExpandCollapse(filteredCallback, positionsHolderId, expandPartitionRowId, collapsePartitionRowId);
    }
  }

  /**
   * Every call builds a new processor and storage, so any earlier rows and generation state are
   * dropped. A null update mask becomes MINUS_ONE_SET. The sort settings are kept for later
   * full-sync page requests.
   */
  public void subscribe(IntFlags updateMask, int viewportHeight, int viewportPos, String symbolSearchCriteria,
          PortfolioSortOption sortOption, Boolean reverseSort, Boolean symbolSearch, Integer pageSize, Integer pageLimit, String partitionRootRowId,
          String expandPartitionRowId, String collapsePartitionRowId, Integer totalCount, Boolean includeTotalsColumns, String itemKey) {
    String totalsEntity = account == null ? null : account.getAccountId();
    BitMask maskData;
    processor = new PortfolioProcessor();
    storage = new Storage();
    storage.setViewportHeight(viewportHeight);
    this.sortingType = sortOption;
    this.reverseSort = reverseSort;
    this.absSorted = symbolSearch;
    if (updateMask == null) {
      maskData = BitMask.MINUS_ONE_SET;
    } else {
      maskData = BitMask.fromRecord(updateMask);
    }
    subscription =
            sendSubscribe(totalsEntity, maskData, viewportHeight, viewportPos, symbolSearchCriteria,
                    sortOption, reverseSort, symbolSearch, pageSize, pageLimit, partitionRootRowId, expandPartitionRowId, collapsePartitionRowId, totalCount, includeTotalsColumns, itemKey, processor);
  }

  /**
   * Builds the statement request, sends it with a command wrapping the given callback, and returns
   * the message. subscribe keeps that message as its subscription marker.
   */
  public final PortfolioMessage sendSubscribe(String totalsEntity, BitMask maskData, int viewportHeight, int viewportPos,
          String symbolSearchCriteria, PortfolioSortOption sortOption, Boolean reverseSort, Boolean symbolSearch, Integer pageSize, Integer pageLimit, String partitionRootRowId,
          String expandPartitionRowId, String collapsePartitionRowId, Integer totalCount, Boolean includeTotalsColumns, String itemKey, PortfolioCallback callback) {

    PortfolioCallbackAdapter command = createCommand(callback);

    PortfolioMessage message =
            PortfolioMessage.createStatementRequest(portfolioType, totalsEntity, maskData, viewportHeight, viewportPos, symbolSearchCriteria,
                    sortOption, reverseSort, symbolSearch, pageSize, pageLimit, partitionRootRowId, expandPartitionRowId, collapsePartitionRowId, totalCount, includeTotalsColumns, itemKey);

    sendCommand(command, message);
    return message;
  }

  /**
   * Subscribes with -1 for viewport height, position, page size and page limit, so storage starts
   * with a viewport height of -1.
   */
  public void subscribeByIds(String partitionRootRowId, String itemKey) {
    int cancelMarker = -1;
    subscribe(null, cancelMarker, cancelMarker, null, null, null, null, cancelMarker, cancelMarker, partitionRootRowId, null, null, null, null, itemKey);
  }

  /**
   * The stored sort settings are updated before sending, so a later full sync requests the same
   * order. The processor is reset so the sorted rows arrive as a snapshot.
   */
  public void requestSort(PortfolioSortOption opt, boolean direction, boolean absoluteValue) {
    if (subscription == null) {
      log.err("Sorting attempt on unsubscribed portfolio!");
      return;
    }
    this.sortingType = opt;
    this.reverseSort = direction;
    this.absSorted = absoluteValue;

    PortfolioProcessor filteredCallback = processor;
    if (filteredCallback != null) {
      filteredCallback.reset();
    }
    PortfolioCallbackAdapter command = createCommand(filteredCallback);
    PortfolioMessage message = PortfolioMessage.createSortedRequest(portfolioType,
            opt, direction, absoluteValue);

    sendCommand(command, message);
  }

  public void requestSearch(int startIndex, String searchText) {
    if (subscription == null) {
      log.err("Search attempt on unsubscribed portfolio!");
      return;
    }
    PortfolioMessage message = PortfolioMessage.createPositionRequest(portfolioType,
            startIndex, searchText);

    sendRequest(message);
  }

  public void requestVisibilityToggle(String rowId, String name) {
    if (Control.isGlobalPaused()) {
      log.warning("ZalbeVio.requestVisibilityToggle() rowId=" + rowId + "; partitionFlags=" + name);
    }
    if (subscription == null) {
      log.err("VisibilityToggle attempt on unsubscribed portfolio!");
      return;
    }
    PortfolioMessage message = PortfolioMessage.createNamedRequest(portfolioType,
            rowId, name);
    sendRequest(message);
  }

  /**
   * The reply goes to the given callback. That callback is the processor, which may have been
   * reset just before this call.
   */
  public final void sendExpandCollapse(PortfolioProcessor callback, String positionsHolderId, String expandPartitionRowId,
          String collapsePartitionRowId) {
    PortfolioCallbackAdapter command = createCommand(callback);
    PortfolioMessage message = PortfolioMessage.createFilterRequest(portfolioType,
            expandPartitionRowId, collapsePartitionRowId, positionsHolderId);

    if (Control.isGlobalPaused()) {
      log.warning("send ExpandCollapseRequest: expandPartitionRowId=" + expandPartitionRowId + "; collapsePartitionRowId="
              + collapsePartitionRowId + "; positionsHolderId=" + positionsHolderId + " ...");
    }
    sendCommand(command, message);
  }

  /**
   * The previous subscription id is handed to the dispatcher before the new message is sent, and
   * then it is replaced by the id that this send returns.
   */
  public final void sendCommand(PortfolioCallbackAdapter command, PortfolioMessage message) {
    getControl().forwardToDispatcher(subscriptionId);
    subscriptionId = getControl().sendMessage(message, command);
  }

  /**
   * Replies go to the current processor, so they pass through its snapshot, generation and
   * full-sync checks.
   */
  public final void sendRequest(PortfolioMessage message) {
    sendCommand(createCommand(processor), message);
  }

  @Override
  public String toString() {
    return "ZalbeVio [mode=" + mode + ", account=" + account + ", portfolioType="
            + portfolioType + ", sortingType=" + sortingType + ", reverseSort="
            + reverseSort + ", absSorted=" + absSorted + "]";
  }

  /**
   * @return the account
   */
  public Account getAccount() {
    return account;
  }

  /**
   * Adding the same listener twice has no effect.
   */
  public void addListener(PortfolioListener listener) {
    if (this.listeners == null) {
      this.listeners = new ListenerList();
    }
    if (!this.listeners.contains(listener)) {
      this.listeners.add(listener);
    }
  }

}
