package history;

import control.Control;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import app.study.ChartData;
import app.study.FixDateHolder;
import app.study.TimeSeriesKey;
import fix.tag.FieldTags;
import text.CoreUtils;
import utils.BaseLogger;
import utils.LruCache;
import utils.MessageUtils;
import utils.WheelView;
import app.contract2.ContractDescriptor;
import fix.message.ApiMessage;

/**
 * Stores, manages and processes time series (chart) data shared by all sources that requested it.
 * 
 * <ul>
 * <li>A pan request is only sent while no other request is waiting for data
 * <li>Received snapshots are limited to the requested number of bars
 * <li>Tick data is added to the stored snapshot and handed to the processors
 * </ul>
 */
public class TimeSeriesManager {
    public static TimeSeriesManager instance;

    /**
     * Creates the singleton instance; a repeated call logs an error and returns the existing one.
     * 
     * @return the shared manager
     */
    public static TimeSeriesManager getInstance() {
        // A second call still returns the existing instance, so callers never get a fresh manager;
        // only the first call creates it.
        if (instance != null) {
            MessageUtils.logError("Duplicate TimeSeriesManager init call!");
        } else {
            instance = new TimeSeriesManager();
        }

        return instance;
    }

    public static Control getConnection() {
        return Control.getInstance();
    }

    /** Last error per time series key */
    public Map<TimeSeriesKey, String> errorCache = new HashMap<TimeSeriesKey, String>();

    public final Object lock = new Object();

    /** Created time series processors, contains registered time series data handlers */
    public CopyOnWriteArrayList<TimeSeriesReplayProcessor> processors = new CopyOnWriteArrayList<TimeSeriesReplayProcessor>();

    /** Current data and the copy handed out to processors */
    public TimeSeriesData data, tickData;

    /** Listener is used for all time series data incoming from server */
    public final ReplayListener listener = new ReplayListener() {
        @Override
        public void onIncoming(TimeSeriesInfo time) {
            String reqId = time.getTitle();
            boolean added = false;
            // A response to a request ends the wait for data
            if (reqId != null) {
                waitingForData = false;
            }

            // Only the first matching processor stores the data; every matching processor still
            // gets the latest tick copy pushed.
            for (TimeSeriesReplayProcessor proc : processors) {
                if (TimeSeriesReplayProcessor.matchesRequest(proc, time.getTitle(), time.getPeriod())) {
                    if (!added && proc.handleIncoming(time)) {
                        added = true;
                    }
                    // push latest computed data to all matching processors
                    proc.pushCachedData();
                }
            }

            if (!added) {
                LOGGER.warning("Processor for incoming not found! request:" + time.getTitle() + " serverId:"
                        + time.getPeriod());
            }

            // Marks the current tick as replayed, so isTickInPanRange no longer skips a tick with
            // this number.
            replayTick = tickNum;
        }

        @Override
        public void onFailure(String errorTitle, String reqId, String serverId, Integer code) {
            // Any failure ends the wait, even one no processor claims, so a following pan request
            // is not blocked.
            waitingForData = false;
            boolean added = false;
            for (TimeSeriesReplayProcessor proc : processors) {
                if (proc.handleFailure(errorTitle, reqId, serverId)) {
                    added = true;
                }
            }

            if (!added) {
                LOGGER.warning("Processor for failure not found! request:" + reqId + " serverId:" + serverId);
            }
        }
    };

    /** tick number, that is actual for receiving/storing new tick data */
    public Long tickNum;
    /** tick number, for which correspondent replay data were applied. If equals to {@link #tickNum} = synced */
    public Long replayTick;

    /** A chart request was sent and no response has arrived yet */
    public boolean waitingForData;
    public TimeSeriesId currentId;

    /** Snapshots that need backfill are cached per key */
    public LruCache dataCache = new LruCache(5);

    public static final BaseLogger LOGGER = new BaseLogger("35=w TimeSeriesManager: ");

    /** Identification data of a request */
    public static class TimeSeriesId implements WheelView {
        public final int number;

        /** Request id of the chart request */
        public String reqId;

        /** Server id assigned by the response */
        public String serverId;

        public final SourceWidget widget;

        /**
         * Contains pan time series id - it will be resolved and optionally bound to some global {@link TimeSeriesId}
         */
        public TimeSeriesId pan;

        public final TimeSeriesKey key;

        public TimeSeriesId(int number, TimeSeriesKey key, SourceWidget widget, String reqId) {
            this.number = number;
            this.key = key;
            this.widget = widget;
            this.reqId = reqId;
        }

        public TimeSeriesId(TimeSeriesId id) {
            this.number = id.getNumber();
            this.key = id.getKey();
            this.widget = id.getWidget();
            this.serverId = id.getServerId();
            this.reqId = id.getReqId();
            this.pan = id.getPan();
        }

        @Override
        public TimeSeriesId copy() {
            return new TimeSeriesId(this);
        }

        public boolean isPanServerId(String serverId) {
            // A pan is identified by its request id here, so the server id of a pan response must
            // equal the pan's request id.
            return pan != null && CoreUtils.stringsEqual(pan.getReqId(), serverId);
        }

        public TimeSeriesKey getKey() {
            return key;
        }

        public boolean matchesKey(TimeSeriesId bId) {
            return matches(bId.getKey(), bId.getNumber(), bId.getWidget());
        }

        public boolean matchesIds(String reqId, String serverId) {
            // A blank id never matches, so a null request id on a tick can only match through the
            // server id.
            boolean bRes = (CoreUtils.isNotBlank(reqId) && CoreUtils.stringsEqual(this.reqId, reqId)) ||
                    (CoreUtils.isNotBlank(serverId) && CoreUtils.stringsEqual(serverId, this.serverId));

            if (!bRes && this.pan != null) {
                bRes = this.pan.matchesIds(reqId, serverId);
            }
            return bRes;
        }

        public boolean matches(TimeSeriesKey key, int number, SourceWidget widget) {
            boolean bRes = this.key.equals(key) &&
                    this.number == number &&
                    this.widget == widget;

            // The pan id is searched as well, so a processor created for the pan still counts as
            // matching the global id.
            if (!bRes && this.pan != null) {
                bRes = this.pan.matches(key, number, widget);
            }

            return bRes;
        }

        public int getNumber() {
            return number;
        }

        public TimeSeriesId getPan() {
            return pan;
        }

        public void setPan(TimeSeriesId pan) {
            this.pan = pan;
        }

        public String getReqId() {
            return reqId;
        }

        public String getServerId() {
            return serverId;
        }

        /**
         * Sets the server id on this id or its pan id, whichever has the given request id.
         */
        public boolean updateServerId(String reqId, String serverId) {
            boolean bRes;
            if (CoreUtils.stringsEqual(reqId, this.reqId)) {
                bRes = setServerIdIfChanged(serverId);
            } else {
                bRes = this.pan == null ? false : this.pan.updateServerId(reqId, serverId);
            }

            return bRes;
        }

        /** An already set server id is kept */
        public final boolean setServerIdIfChanged(String newServerId) {

            String oldId = serverId;
            // The first server id that is set wins; a later one is dropped, and the result is true
            // only on the first set.
            newServerId = oldId != null ? oldId : newServerId;
            serverId = newServerId;
            return !CoreUtils.stringsEqual(oldId, newServerId);
        }

        public void setIds(String reqId, String serverId) {
            this.reqId = reqId;
            this.serverId = serverId;
        }

        public SourceWidget getWidget() {
            return widget;
        }

        @Override
        public String toString() {
            return "TimeSeriesId [m_key=" + key + ", m_serverId=" + serverId + ", m_reqId=" + reqId + "]"
                    + (pan != null ? ", pan:=" + pan : "");
        }
    }

    /** A request status from the list below */
    public static enum RequestStatus {SNAPSHOT, PAN_BACK, TICK, ERROR}

    /**
     * Handles various incoming data according to actual {@link TimeSeriesId id}
     */
    public static class TimeSeriesReplayProcessor {
        public final TimeSeriesManager manager;
        public TimeSeriesId id;
        public DataCallback handler;

        public TimeSeriesReplayProcessor(TimeSeriesId id, TimeSeriesManager manager,
                DataCallback handler) {
            this.id = id;
            this.handler = handler;
            this.manager = manager;
        }

        public static boolean matchesRequest(TimeSeriesReplayProcessor processor, String reqId, String serverId) {
            return processor.matchesDataKey(reqId, serverId);
        }

        /**
         * Handles a failed request if it belongs to this processor.
         * 
         * @return true if the failure was handled
         */
        public boolean handleFailure(String errorTitle, String reqId, String serverId) {
            boolean bHandled = matchesDataKey(reqId, serverId);

            if (bHandled) {
                // a failed pan reports the pan key as panPoint
                TimeSeriesId panValue = this.manager.findPanChild(reqId);
                final TimeSeriesKey panPoint;
                if (panValue != null) {
                    applyError(errorTitle);
                    panPoint = panValue.getKey();
                } else {
                    // Cache errors only for original point
                    cacheError(errorTitle);
                    panPoint = null;
                }

                // panPoint is null for a failure of the original request and the pan key for a
                // failed pan.
                handler.onError(this.id.getKey(), panPoint, errorTitle);
            }

            return bHandled;
        }

        public TimeSeriesId getId() {
            return id;
        }

        /**
         * @return true if this processor's id is current and the ids belong to the current request
         */
        public final boolean matchesDataKey(String reqId, String serverId) {
            // Both checks run against the manager's current id, so after a new setKeyData a
            // processor with an old id stops receiving data.
            return this.manager.isCurrentKey(this.id) && this.manager.hasKey(reqId, serverId);
        }

        /**
         * Pushes a copy of the current tick data to the handler.
         */
        public void pushCachedData() {

            TimeSeriesData d = manager.getTickData();
            if (d != null) {
                // Each handler gets its own copy, so one handler changing the data can't affect
                // the others.
                this.handler.onData(id.getKey(), new TimeSeriesData(d, null));
            }
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }

            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }

            TimeSeriesReplayProcessor that = (TimeSeriesReplayProcessor) obj;

            return this.id.matchesKey(that.getId()) && CoreUtils.objectsEqual(this.handler, that.handler);
        }

        @Override
        public int hashCode() {
            return this.id.hashCode();
        }

        /**
         * Handle incoming pan - if there is some data, then mix it with the pan response, otherwise the pan is
         * ignored
         */
        public final void handlePan(TimeSeriesInfo time, TimeSeriesKey panPoint) {

            TimeSeriesData cachedData = manager.getData();
            if (cachedData != null) {
                TimeSeriesData resp = new TimeSeriesData(time, panPoint, RequestStatus.PAN_BACK);
                // Merging assumes a non-null pan on the pan key; the snapshot cache then receives
                // the merged data as a pan response.
                cachedData.mergePan(resp, panPoint.getPan());

                manager.applyResponse(cachedData, id, RequestStatus.PAN_BACK);
            } else {
                LOGGER.warning("Pan ignored - no data in storage! id=" + id + "; key=" + panPoint);
            }
        }

        public final void applyError(String errorTitle) {
            TimeSeriesData cachedData = manager.getData();
            // getData may be null here, for example after setKeyData reset the data and before a
            // snapshot arrived.
            if (cachedData != null) {
                cachedData.setError(errorTitle);
            }
        }

        /**
         * Handle snapshot incoming: the snapshot is stored only if there is no tick data yet
         */
        public final void handleSnapshot(TimeSeriesInfo time) {

            TimeSeriesData cachedData = manager.getTickData();
            // Once tick data exists, a second snapshot for the same id is ignored, so a repeated
            // response can't overwrite ticks.
            if (cachedData == null) {
                TimeSeriesData data = new TimeSeriesData(time, this.id.getKey(), RequestStatus.SNAPSHOT);

                // Align just on ingoing
                data.alignBars(data.getBarCount(), data.getCurrentStartTime());

                // 1500 that is set in case of pan is reasonable maximum value, it doesn't make any sense to cache
                // all data which is (in most cases) thrown away as not ever be displayed
                limitBars(data);

                manager.applyResponse(data, id, RequestStatus.SNAPSHOT);
            }
        }

        /**
         * Adds newly received tick data to the stored snapshot; a tick number gap re-requests the chart.
         */
        public final void handleTick(TimeSeriesInfo time) {

            Long incomingNum = time.getTimestamp();

            Long lastTime = this.manager.getLastTickNum();
            // A tick with the stored but not yet replayed number is a repeat of the last tick and
            // is skipped.
            if (lastTime != null && this.manager.isTickInPanRange(incomingNum)) {
                return;
            }

            // Numeration mismatch
            if (incomingNum == null || (lastTime != null && (lastTime + 1L) != incomingNum)) {
                LOGGER.warning("Tick num mismatch! incoming:" + incomingNum + " current:" + lastTime + " Rerequest chart!");
                this.manager.resubscribe(this);
            } else {
                TimeSeriesData cachedData = this.manager.getData();

                if (cachedData != null) {
                    FixDateHolder fdh = cachedData.getDateHolder();
                    TimeSeriesTickData tick = new TimeSeriesTickData(time, id.getKey(), fdh);
                    cachedData.mergeUpdates(tick);
                    this.manager.storeTickData(cachedData, incomingNum);
                } else {
                    LOGGER.warning("Tick ignored - no data in storage! id=" + id);
                }
            }
        }

        /**
         * Incoming data with a request id is a snapshot or a pan response, without one it is a tick.
         * 
         * @param time
         * @return always true
         */
        public boolean handleIncoming(TimeSeriesInfo time) {
            // The first incoming message binds the server id; ticks carry no request id, so they
            // match by server id only.
            if (this.id.updateServerId(time.getTitle(), time.getPeriod())) {
                LOGGER.log("bind to server id: " + this);
            }

            if (time.getTitle() != null) {
                TimeSeriesId panChild = this.manager.findPanChild(time.getTitle());
                if (panChild != null) {
                    handlePan(time, panChild.getKey());
                } else {
                    handleSnapshot(time);
                }
            } else {
                handleTick(time);
            }

            return true;
        }

        public final void cacheError(String errorTitle) {
            manager.cacheErrorKey(id, errorTitle);
        }

        public DataCallback getProcessor() {
            return handler;
        }

        /**
         * Replaces both ids of this processor's id.
         */
        public void updateServerId(String reqId, String serverId) {
            this.id.setIds(reqId, serverId);
        }

        /**
         * Limits the bars to the requested number, at least 1500 when panning is enabled.
         * 
         * @param d
         */
        public final void limitBars(TimeSeriesData d) {
            // Never more bars than requested (all received bars if no number was requested); e.g.
            // 800 received, 200 requested with panning gives a limit of 1500.
            int bars = this.id.getNumber() > 0 ? Math.min(d.getBarCount(), this.id.getNumber()) : d.getBarCount();
            d.setBarLimit(ChartData.panEnabled ? Math.max(bars, 1500) : bars);
            d.applyBarLimit();
        }

        @Override
        public String toString() {
            return "TimeSeriesReplayProcessor: #" + System.identityHashCode(this) + " " + this.handler.hashCode() + " "
                    + this.id;
        }
    }

    /**
     * Re-sends the chart request of the given processor and moves all processors that share its request id to the
     * new request id.
     * 
     * @param proc
     */
    public final void resubscribe(TimeSeriesReplayProcessor proc) {

        // Only a registered processor resubscribes; setKeyDataFromRequest replaces currentId, so
        // globalReqId is the new request id.
        if (processors.contains(proc)) {
            TimeSeriesId id = proc.getId();
            String reqId = id.getReqId();
            TimeSeriesRequest req = TimeSeriesRequest.build(id.getKey(), id.getWidget(), id.getNumber());
            setKeyDataFromRequest(req, id.getNumber(), id.getWidget(), id.getKey());
            String globalReqId;
            synchronized (lock) {
                globalReqId = this.currentId.getReqId();
            }

            // Processors on the old request id are moved to the new one and their server id is
            // cleared until a response binds it.
            for (TimeSeriesReplayProcessor p : processors) {
                if (CoreUtils.stringsEqual(p.getId().getReqId(), reqId)) {
                    p.updateServerId(globalReqId, null);
                    LOGGER.log("resubscribe " + p + " new req id:" + globalReqId, true);
                }
            }

            final TimeSeriesCommand command = new TimeSeriesCommand(listener);
            waitingForData = true;
            getConnection().sendMessage(req, command);
        }
    }

    /**
     * Set key data with the request id of the given request
     * 
     * @param req
     * @param number
     * @param widget
     * @param key
     */
    public final void setKeyDataFromRequest(ApiMessage req, int number, SourceWidget widget, TimeSeriesKey key) {
        String reqId = FieldTags.REQUEST_ID.getValue(req);
        setKeyData(reqId, number, widget, key);
    }

    public final void setKeyData(String reqId, int number, SourceWidget widget, TimeSeriesKey key) {
        synchronized (lock) {

            TimeSeriesId pan = null;
            // A pan without a current id is treated like a normal request and replaces the data.
            if (key.getPan().isPan()) {
                // A pan request is bound to the existing global id instead of replacing it
                if (this.currentId != null) {
                    pan = new TimeSeriesId(number, key, widget, reqId);
                }
            }

            if (pan != null) {
                this.currentId.setPan(pan);
            } else {
                this.currentId = new TimeSeriesId(number, key, widget, reqId);
                // A new non-pan request drops all data and tick numbers, so ticks of the old
                // request start over without a gap check.
                this.data = null;
                this.tickData = null;
                this.tickNum = null;
                this.replayTick = null;
            }

            LOGGER.log("setKeyData reqId:" + reqId + " key:" + key, true);
        }

    }

    /**
     * Returns the pan id of the current id if the pan's request id matches.
     * 
     * @param serverId
     * @return
     */
    public final TimeSeriesId findPanChild(String serverId) {
        TimeSeriesId pan = null;
        synchronized (lock) {
            if (this.currentId != null && this.currentId.isPanServerId(serverId)) {
                pan = this.currentId.getPan();
            }
        }

        return pan;
    }

    /** True if the tick number is the stored tick that hasn't been replayed yet */
    public boolean isTickInPanRange(Long num) {
        // Null never counts; equal to tickNum but not replayTick means stored and not yet
        // replayed.
        return num != null && CoreUtils.objectsEqual(num, tickNum) && !CoreUtils.objectsEqual(num, replayTick);
    }

    /**
     * Stores the response as current data together with a copy for the processors and sets the server id of the
     * current id.
     * 
     * @param d
     * @param id
     * @param status
     */
    public final void applyResponse(TimeSeriesData d, TimeSeriesId id, RequestStatus status) {
        TimeSeriesData newResponse = new TimeSeriesData(d, status);

        // Passing true lets a backfill-worthy response go into the LRU cache for later requests of
        // the same key.
        setData(id, d, newResponse, true);

        synchronized (lock) {
            if (this.currentId != null) {
                this.currentId.updateServerId(id.getReqId(), id.getServerId());
                LOGGER.log("Server id set:" + id.getServerId(), true);
            } else {
                LOGGER.warning("Server id not set!" + id.getServerId());
            }
        }
    }

    /**
     * Remembers the error for the key of the given id.
     * 
     * @param id
     * @param errorTitle
     */
    public final void cacheErrorKey(TimeSeriesId id, String errorTitle) {
        errorCache.put(id.getKey(), errorTitle);
    }

    /**
     * Requests the chart of a contract with a key built from it.
     */
    public void requestContractChart(ContractDescriptor contract, String interval, Boolean option, SourceWidget widget,
            DataCallback processor) {
        requestChart(new TimeSeriesKey(contract, "%c/%t", interval, option), -1, widget, processor);
    }

    /**
     * Subscribe (if it's necessary) on data identified by the given {@link TimeSeriesKey}.<br>
     * Cached data or a cached error is handed to the processor at once; otherwise data is requested and the incoming
     * data is handled via the processor.
     * 
     * @param key
     * @param num
     * @param widget
     * @param processor
     */
    public void requestChart(TimeSeriesKey key, int num, SourceWidget widget, DataCallback processor) {
        // Checked before any state changes, since setKeyData below replaces the current id.
        boolean keyMatches = isKeyMatching(key, num, widget);

        final boolean isPan = key.getPan().isPan();

        TimeSeriesData cachedData;
        if ((cachedData = (TimeSeriesData) dataCache.get(key)) != null) {
            processor.onData(key, cachedData);
            LOGGER.log("cached data returned to processor " + key + " " + processor, true);
        } // get cached error
        else if (errorCache.get(key) != null) {
            processor.onError(key, null, errorCache.get(key));
            LOGGER.log("cached error '" + errorCache.get(key) + "' returned to processor " + key + " " + processor, true);
        }

        boolean sub = false;
        TimeSeriesRequest req = null;

        final TimeSeriesReplayProcessor procToAdd;

        synchronized (lock) {
            // A subscribe is only needed if the current id comes from a real request
            sub = this.currentId != null && !CoreUtils.stringsEqual(this.currentId.getReqId(), "cachedData");

            // A matching non-pan request reuses the running one; only a processor is added.
            if (keyMatches && !isPan) {
                // the same request is already running
                sub = false;
            } else if (cachedData != null) {
                // Now set the data as global data
                setKeyData("cachedData", num, widget, key);

                setData(this.currentId, cachedData, cachedData, false);
            } else {
                sub = false;

                // Only one request waits at a time; a pan during a wait is refused at once with an
                // error.
                if (isPan && waitingForData) {
                    MessageUtils.logWarning("ignoring pan - waitingForData");
                    processor.onError(key, null, "...");
                    return;
                }

                MessageUtils.logDebug("requesting " + num + " chart bars; isPan=" + isPan + "; " + key);

                req = TimeSeriesRequest.buildWithDate(key, widget, num, calculatePanStartTime(key));
                setKeyDataFromRequest(req, num, widget, key);
            }

            // addProcessor copies currentId, so it must run after setKeyData under the same lock.
            procToAdd = addProcessor(processor);
        }

        // Without cached data, the current tick data is handed to the new processor
        if (cachedData == null && procToAdd != null) {
            procToAdd.pushCachedData();
        }

        // Cached data replaced a live request
        if (sub) {
            sendSubscribe(false);
        }

        if (req != null) {
            final TimeSeriesCommand command = new TimeSeriesCommand(this.listener);
            // Set before sending, so a fast response clears the flag instead of leaving it set.
            waitingForData = true;
            getConnection().sendMessage(req, command);
        }

        LOGGER.log("Subscribe response processors count:" + processors.size(), true);
    }

    /**
     * Store incoming tick data as current data, a tick copy for the processors and the tick number.
     */
    public final void storeTickData(TimeSeriesData newTickData, Long num) {
        synchronized (lock) {
            this.data = newTickData;
            this.tickData = new TimeSeriesData(newTickData, RequestStatus.TICK);
            this.tickNum = num;
            LOGGER.log("tick" + this.tickNum);
        }
    }

    public final Long getLastTickNum() {
        return this.tickNum;
    }

    public final TimeSeriesData getTickData() {
        return tickData;
    }

    public final void sendSubscribe(boolean unsubscribe) {
        final TimeSeriesRequest req = TimeSeriesRequest.newRequest();
        TimeSeriesCommand cmd = new TimeSeriesCommand(this.listener);
        getConnection().sendMessage(req, cmd);

        if (unsubscribe) {
            clear(false, false);
        }
    }

    /**
     * Removes the processor; when the last one is gone the server subscription is sent and current data is cleared.
     * 
     * @param procToRemove
     */
    public void unsubscribe(DataCallback procToRemove) {

        boolean remove = removeProcessor(procToRemove);
        if (remove) {
            sendSubscribe(true);
        }
    }

    public final boolean removeProcessor(DataCallback procToRemove) {
        TimeSeriesReplayProcessor curr = null;
        for (Iterator it = this.processors.iterator(); it.hasNext();) {
            TimeSeriesReplayProcessor proc = (TimeSeriesReplayProcessor) it.next();
            if (CoreUtils.objectsEqual(proc.getProcessor(), procToRemove)) {
                curr = proc;
                break;
            }
        }

        if (curr != null) {
            this.processors.remove(curr);

            LOGGER.log("processor removed unsubscribe " + curr + " total proc:" + processors.size(), true);
        }

        // True when no processors remain, even if the callback wasn't found.
        return processors.size() == 0;
    }

    public final TimeSeriesReplayProcessor addProcessor(DataCallback processor) {
        // A processor with the same callback is replaced by the new one
        TimeSeriesReplayProcessor curr = null;
        for (Iterator it = this.processors.iterator(); it.hasNext();) {
            TimeSeriesReplayProcessor proc = (TimeSeriesReplayProcessor) it.next();
            if (CoreUtils.objectsEqual(proc.getProcessor(), processor)) {
                curr = proc;
                break;
            }
        }
        if (curr != null) {
            this.processors.remove(curr);
        }

        // currentId must be set here; each processor keeps its own copy so later id changes don't
        // alter it.
        final TimeSeriesId copy = this.currentId.copy();
        TimeSeriesReplayProcessor replayProc = new TimeSeriesReplayProcessor(copy, this, processor);

        for (TimeSeriesReplayProcessor p : processors) {
            if (copy.matchesKey(p.getId())) {
                // Processors with the same key take over the new ids
                p.updateServerId(copy.getReqId(), copy.getServerId());
            }
        }

        this.processors.add(replayProc);

        LOGGER.log("Added processor for " + replayProc, true);

        return replayProc;
    }

    /**
     * Only initial data without annotations and pan is considered, depending on the intervals of the current key
     * 
     * @param data
     * @return
     */
    public boolean needsBackfill(TimeSeriesData data) {
        boolean needsBackfill;
        if (data.hasAnnotations() || data.getKey().getPan().isPan()) {
            needsBackfill = false;
        } else {
            TimeSeriesKey key = null;
            synchronized (lock) {
                key = this.currentId == null ? null : this.currentId.getKey();
            }

            if (key == null) {
                return false;
            }

            String interval = key.getLabel();
            String intervalOnPine = key.getIntervalLabel();

            // Backfill for intervals above 50400 s without a label, or labels of at least 25200 s.
            needsBackfill = (CoreUtils.isNotBlank(interval) && (intervalOnPine == null || "l".equals(intervalOnPine))
                    && AppLimits.intervalSeconds(interval) > 50400L)
                    || (CoreUtils.isNotBlank(intervalOnPine) && AppLimits.labelSeconds(intervalOnPine) >= 25200L);
        }

        return needsBackfill;
    }

    /**
     * Returns the start time for a backward pan request, or null if the key is no pan, there is no global key or no
     * data to pan from.
     * 
     * @param key
     * @return
     */
    public final String calculatePanStartTime(TimeSeriesKey key) {

        String ret;
        TimeSeriesPan pan;
        if (key != null && (pan = key.getPan()).isPan()) {
            TimeSeriesId id;
            synchronized (lock) {
                id = this.currentId;
            }

            if (id == null) {
                MessageUtils.logError("Pan ignored due to global key is null: " + key);
                return null;
            } else {
                ChartData uiCopy = getTickData();

                ret = null;
                if (uiCopy != null) {
                    if (pan.isBackward()) {
                        // Only a backward pan gets a start time, the start of the current data; a
                        // forward pan sends none.
                        ret = uiCopy.getCurrentStartTime().getFixDateStr();
                    }
                } else {
                    // No data to pan from
                    MessageUtils.logWarning("calculatePanStartTimeIfNecessary() error: uiCopy is null; key=" + key);
                }
            }
        } else {
            ret = null;
        }

        return ret;
    }

    public void reset() {
        clear(false, true);
    }

    public final void clear(boolean clearAll, boolean clearCaches) {
        if (clearCaches) {
            dataCache.clear();

            errorCache.clear();
        }

        // Clearing with more than one processor left is logged as an error unless all were meant
        // to be removed.
        if (!clearAll && this.processors.size() > 1) {
            LOGGER.err("non zero on clear" + this.processors);
        }

        this.processors.clear();

        synchronized (lock) {
            this.data = null;
            this.tickData = null;
            this.currentId = null;
            this.tickNum = null;
            this.replayTick = null;
            LOGGER.log("Clear", true);
        }
    }

    public final TimeSeriesData getData() {
        return data;
    }

    public void setData(TimeSeriesId id, TimeSeriesData data, TimeSeriesData uiData, boolean pan) {
        this.data = data;
        this.tickData = uiData;

        // Only responses, never cached data set again, enter the cache.
        if (pan && needsBackfill(data)) {
            this.dataCache.put(id.getKey(), data);
        }
    }

    /**
     * Checks that the given id matches the current id or its pan
     * 
     * @param id
     * @return
     */
    public boolean isCurrentKey(TimeSeriesId id) {
        synchronized (lock) {
            return this.currentId != null && this.currentId.matchesKey(id);
        }
    }

    /**
     * Checks whether the given ids belong to the current request or its pan
     * 
     * @param reqId
     * @param serverId
     * @return
     */
    public boolean hasKey(String reqId, String serverId) {
        synchronized (lock) {
            return this.currentId != null && this.currentId.matchesIds(reqId, serverId);
        }
    }

    /**
     * True if the current request (or its pan) has the given key, number and widget
     * 
     * @param key
     * @param number
     * @param widget
     * @return
     */
    public boolean isKeyMatching(TimeSeriesKey key, int number, SourceWidget widget) {

        synchronized (lock) {
            return this.currentId != null && this.currentId.matches(key, number, widget);
        }
    }

    /** Removes cached data and all processors */
    public void clearAll() {
        clear(true, true);
    }
}
