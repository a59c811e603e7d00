package app.pdf;

import java.util.List;

import control.Control;
import fix.tag.FieldTags;
import pdf.PdfChartUserChanges;
import pdf.PdfProbabilityBasis;
import text.CoreUtils;
import utils.MessageUtils;
import fix.message.ActionContext;

/**
 * The Class PdfManager. Handles communication between PDF UI and server.
 */
public class PdfManager {
    /** The m_symbol. */
    public String m_symbol;

    /** The expiry. */
    public String m_expiry;

    /** The cached market data. */
    public PdfMarketData m_cachedMarketData;

    /** The m_strategy header. */
    public PdfStrategyRow m_strategyHeader;

    /** The m_details header. */
    public PdfStrategyRow m_detailsHeader;

    /** The lock. */
    public final Object lock = new Object();

    /** The handler. */
    public final PdfMessageHandler handler;

    /** The listener. */
    public volatile PdfListener selfListener;

    /**
     * Instantiates a new PDF manager.
     */
    public PdfManager() {
        // The handler holds a back reference and forwards every server reply into route().
        handler = new PdfMessageHandler(this); 
    }

    /**
     * Clear state.
     * 
     * @param initial the initial
     */
    public final void clearState(boolean initial) {
        // When initial is false, the learned header rows are kept, so later strategy replies can
        // still be parsed without a fresh header.
        synchronized (lock) {
            m_symbol = null;
            m_expiry = null;
            m_cachedMarketData = null;
            if (initial) {
                m_strategyHeader = m_detailsHeader = null;
            }
        }
    }

    /**
     * Request chart.
     * 
     * @param interest the interest
     */
    public void requestChart(final PdfChartUserChanges interest) {
        String symbol;
        synchronized (lock) {
            symbol = m_symbol;
            // On a reset, cached values are cleared under the lock before the request goes out, so
            // stale loss and action values are not merged into the new stream.
            if (interest.isReset() && (m_cachedMarketData != null)) {
                m_cachedMarketData.clear();
            }
        }
        // The symbol is copied under the lock. The send happens outside the lock, so network I/O
        // never holds it.
        if (symbol == null || CoreUtils.isEmpty(interest.getValue())) {
            reportError("Unable to request market pdf due to missing underlying"); //$NON-NLS-1$
            return;
        }
        controller().sendMessage(PdfChartRequest.forChart(interest.getValue()), handler);
    }

    /**
     * Request market data.
     * 
     * @param expiry the expiry
     * @param resetMarketData the reset market data
     */
    public void requestMarketData(final String expiry,boolean resetMarketData) {
        String symbol;
        synchronized (lock) {
        	// The expiry is recorded before sending, so that isMismatch filters replies for any
        	// previous expiry.
        	m_expiry = expiry;
            symbol = m_symbol;
            if (m_cachedMarketData != null) {
                m_cachedMarketData.clear();
            }
        }
        if (symbol == null) {
            reportError("Unable to request market pdf due to missing underlying"); //$NON-NLS-1$
            return;
        }
        controller().sendMessage(PdfMarketRequest.forMarket(symbol, expiry,resetMarketData), handler);
    }

    /**
     * Request strategies.
     * 
     * @param resultDetails the result details
     * @param resultType the result type
     * @param probabilityBasis the probability basis
     * @param includeFees the include fees
     * @param type the strategy type
     */
    public void requestStrategies(final boolean resultDetails, final int resultType,
            final PdfProbabilityBasis probabilityBasis, final boolean includeFees, final PdfScannerType type) {
        final PdfStrategiesRequest message = PdfStrategiesRequest.forStrategies(resultDetails, resultType,
        		probabilityBasis, includeFees, type);
        controller().sendMessage( message, handler);
    }

    /**
     * Request contract change.
     * 
     * @param symbol the underlying symbol
     */
    public void requestUnderlying(final String symbol) {
        synchronized (lock) {
            // clearState re-enters the same lock, which Java monitors permit. Headers survive
            // because initial is false.
            clearState(false);
            this.m_symbol = symbol;
        }
        controller().sendMessage(PdfUnderlyingRequest.forUnderlying(symbol), handler);
    }

    /**
     * Reset underlying.
     */
    public void resetUnderlying() {
        // An empty symbol is stored as the current symbol and sent to the server.
        requestUnderlying(""); //$NON-NLS-1$
    }

    /**
     * Checks if is missmatch.
     * 
     * @param message the message
     * @param exp the exp
     * @param messageType the message type
     * 
     * @return true, if is missmatch
     */
    public final boolean isMismatch(final ActionContext message, final String exp, final String messageType) {
        // A non-blank exp, which route passes as the reply type, bypasses filtering entirely. This
        // lets error replies always reach their handler.
        if (CoreUtils.isNotBlank(exp)) {
            return false;
        }
        final PdfMessage data = new PdfMessage( message.getStore());
        final String messageSymbol = FieldTags.USER_SYMBOL.get(message.getStore());
        final String symbol;
        final String expiry;
        synchronized (lock) {
            symbol = m_symbol;
            expiry = m_expiry;
        }
        // filter out messages for wrong symbols
        boolean symbolMismatch = !(MessageUtils.equalsIgnoreCaseSafe(symbol, data.getSymbol())
                || (MessageUtils.equalsIgnoreCaseSafe(symbol, messageSymbol)));
        // Risk replies skip the expiry comparison. All other replies must carry the current
        // expiry.
        boolean filterMessageType = symbolMismatch || 
        		!(isRiskMessage(messageType) || MessageUtils.equalsIgnoreCaseSafe(expiry, data.getExpiry()));
        if (filterMessageType) {
            MessageUtils.logError("PDF incoming message will be ignored due to symbol/exp missmatch: symbol=" + //$NON-NLS-1$
                    String.valueOf(symbol) + " expiry=" + String.valueOf(expiry) + " msg:" + data.getSymbol() + " " + //$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$
                    String.valueOf(messageSymbol));
        }
        return filterMessageType;
    }

    /**
     * Handle empty message.
     * 
     * @param message the message
     * @param commandCode the command code
     * @param type the type
     * 
     * @return true, if the message carried an error
     */
    public final boolean handleEmptyMessage(final ActionContext message, final String commandCode, final String type) {
        // A non-blank type is treated as an error marker. The listener is told, and callers stop
        // normal handling when this returns true.
        final boolean hasError = CoreUtils.isNotBlank(type);
        if (hasError) {
            notifyMessageError(message, commandCode, type);
        }
        return hasError;
    }

    /**
     * Clear.
     */
    public void clear() {
        clearState(true);
    }

    /**
     * Dispatch.
     * 
     * @param commandCode the command code
     * @param type the type
     * @param msg the msg
     */
    public void dispatch(final String commandCode, final String type, final ActionContext msg) {
        route(msg, type,commandCode);
    }

    /**
     * Sets the listener.
     * 
     * @param listener the listener
     */
    public void setListener(final PdfListener listener) {
        selfListener = listener;
    }

    /**
     * Report error.
     * 
     * @param error the error
     */
    public final void reportError(final String error) {
        MessageUtils.logError(error);
        // The volatile listener is read once into a local, so a concurrent setListener(null)
        // cannot cause a null dereference between the check and the call.
        final PdfListener listener = selfListener;
        if (listener != null) {
            // Local errors carry a null symbol, code -1, major=true and no context.
            listener.onError(null, error, -1, true, null);
        }
    }

    /**
     * Notify performance data.
     * 
     * @param message the message
     */
    public final void notifyPerformance(final PdfPerformanceDetailsReply message) {
        final PdfListener listener = selfListener;
        if (listener != null) {
            listener.onPerformance(message);
        }
    }

    /**
     * Notify error.
     * 
     * @param m the m
     * @param type the type
     * @param message the message
     */
    public final void notifyMessageError(final ActionContext m, final String type, final String message) {
        MessageUtils.logError(message);
        final PdfListener listener = selfListener;
        if (listener != null) {
            // The ERROR_CODE tag is read only when a context exists. Otherwise the code passed on
            // is null.
            listener.onError(type, message,
                    m == null ? null : Integer.valueOf(FieldTags.ERROR_CODE.getInt(m.getStore())), false, m);
        }
    }

    /**
     * Dispatch.
     * 
     * @param message the message
     */
    public void dispatchById(ActionContext message) {
        // Tag 35 is passed in the command code position and type is null, so isMismatch applies
        // full symbol and expiry filtering.
        route(message, message.getString(35),null);
    }

    /**
     * Handle contract change.
     * 
     * @param message the message
     * @param commandCode the command code
     * @param type the type
     */
    public final void handleContractChange(final ActionContext message, final String commandCode, final String type) {
        // error reply: forget the symbol
        if (handleEmptyMessage(message, commandCode, type)) {
            // On an error reply the symbol is cleared, so later market requests report a missing
            // underlying instead of using a stale one.
            synchronized (lock) {
                m_symbol = null;
            }
            return;
        }
        final PdfContractChangeReply m = new PdfContractChangeReply(message.getStore());
        synchronized (lock) {
            // The symbol reported by the server replaces the requested one and becomes the
            // reference for filtering.
            m_symbol = m.getSymbol();
        }
        // selfListener is read once into a local, so a concurrent change cannot cause a null
        // dereference between the check and the call.
        final PdfListener listener = selfListener;
        if (listener != null) {
            listener.onContractChange(m);
        }
    }

    /**
     * Handle risk message.
     * 
     * @param message the message
     */
    public final void handleRisk(final ActionContext message) {
        final PdfRiskReply m = new PdfRiskReply(message.getStore());
        final PdfListener listener = selfListener;
        if (listener != null) {
            listener.onRiskReply(m);
        }
    }

    /**
     * Handle market data.
     * 
     * @param message the message
     * @param commandCode the command code
     * @param type the type
     */
    public final void handleMarketData(final ActionContext message, final String commandCode, final String type) {
        // handle possible error message
        handleEmptyMessage(message, commandCode, type);
        // Errors have already been reported above. Messages without ACTION are dropped whether or
        // not they were errors, and they never touch the cache.
        final String action = FieldTags.ACTION.get(message.getStore());
        if (action == null) {
            // no 'action' received yet - discarding message
            return;
        }
        PdfMarketData md = new PdfMarketData(message.getStore());
        PdfMarketData cache;
        synchronized (lock) {
            // The first message seeds the cache. Later messages merge only their non-null fields
            // into it.
            if (m_cachedMarketData == null) {
                m_cachedMarketData = md;
            } else {
                m_cachedMarketData.update(md);
            }
            // A copy is made under the lock, so the listener gets a snapshot that later updates
            // cannot change.
            cache = new PdfMarketData(m_cachedMarketData);
        }
        final PdfListener listener = selfListener;
        if (listener != null) {
            listener.onMarketData(cache);
        }
    }

    /**
     * Handle performance data.
     * 
     * @param message the message
     */
    public final void handlePerformance(final ActionContext message) {
        notifyPerformance(new PdfPerformanceDetailsReply(message.getStore()));
    }

    /**
     * Route.
     * 
     * @param message the message
     * @param commandCode the command code
     * @param type the type
     */
    public final void route(final ActionContext message, final String commandCode, final String type) {
        // General rules: we use symbol and expiration marker received with
        // replies and check it against locally stored data.
        if (isMismatch(message, type,commandCode)) {
            // Filtered messages are only logged and never reach any handler.
            return;
        }

        // Underlying and market/chart replies handle their own errors, so they are dispatched
        // before the generic error check below.
        if (isUnderlyingMessage(commandCode)) {
            // contract change simple reply
            handleContractChange(message, commandCode, type);
        } else if (isMarketMessage(commandCode) || isChartMessage(commandCode)) {
            handleMarketData(message, commandCode, type);
        } else if (handleEmptyMessage(message, commandCode, type)) {
            // error reply, already reported
        } else if (isStrategiesMessage(commandCode)) {
            // pdf strategies message
            handleStrategies(message);
        } else if (isScanMessage(commandCode)) {
            handlePerformance(message);
        } else if (isRiskMessage(commandCode)) {
            handleRisk(message);
        } else if (isDetailsMessage(commandCode)) {
            handleDetails(message);
        }
    }

    /**
     * Handle details.
     * 
     * @param ctx the ctx
     */
    public final void handleDetails(final ActionContext ctx) {
        // The header is learned from the first reply that contains it. Later replies are parsed
        // against the cached header.
        PdfStrategyRow h = m_detailsHeader;
        PdfStrategyDetailsReply r = new PdfStrategyDetailsReply(ctx, h);
        if (h == null) {
            // This synchronizes on the new reply object, not on lock, so it does not serialize
            // concurrent header updates.
            synchronized (r) {
                if (null == (m_detailsHeader = r.findHeader())) {
                    MessageUtils.logError("Failed to get PDF header row !!!");
                }
            }
        }
        MessageUtils.logDebug("PDF strategy details rows received:" + r);
        final PdfListener listener = selfListener;
        if (listener != null) {
            listener.onDetails(r);
        }
    }

    /**
     * Request scan data.
     * 
     * @param strategyNames the strategy names
     * @param type the type
     * @param resultDetails the result details
     */
    public void requestScan(final List strategyNames, final PdfScannerType type,final String resultDetails) {
        final PdfScanRequest message = PdfScanRequest.forScan(strategyNames, type, resultDetails);
        controller().sendMessage(message, handler);
    }
    public static Control controller(){
        return Control.getInstance();
    }
    public static boolean isUnderlyingMessage(final String commandCode) {
        return CoreUtils.stringsEqual("PU", commandCode); //$NON-NLS-1$
    }

    public static boolean isChartMessage(final String commandCode) {
        return CoreUtils.stringsEqual(PdfChartRequest.chartCommand, commandCode);
    }

    public static boolean isMarketMessage(final String commandCode) {
        return CoreUtils.stringsEqual("PM", commandCode); //$NON-NLS-1$
    }

    public static boolean isRiskMessage(final String commandCode) {
        return CoreUtils.stringsEqual(PdfRiskReply.riskCommand, commandCode);
    }

    public static boolean isScanMessage(final String commandCode) {
        return CoreUtils.stringsEqual("PP", commandCode); //$NON-NLS-1$
    }


    /**
     * Performance replies ("PP") are included here even though they use a scan code.
     */
    public static boolean isPdfMessage(final String commandCode) {
        return isUnderlyingMessage(commandCode) || isMarketMessage(commandCode) || isChartMessage(commandCode)
                || isStrategiesMessage(commandCode) || isScanMessage(commandCode) || isRiskMessage(commandCode)
                || isDetailsMessage(commandCode);
    }

    public static boolean isStrategiesMessage(final String commandCode) {
        return CoreUtils.stringsEqual(PdfStrategiesRequest.strategiesCommand, commandCode);
    }

    public static boolean isDetailsMessage(final String commandCode) {
        return CoreUtils.stringsEqual(PdfReplyBase.CODE, commandCode);
    }

    /**
     * Handle strategies.
     * 
     * @param message the message
     */
    public final void handleStrategies(final ActionContext message) {
        // The same header-caching scheme as handleDetails applies, but with a separate header for
        // strategy rows.
        PdfStrategyRow h = m_strategyHeader;
        PdfStrategiesReply r = new PdfStrategiesReply(message, h);
        if (h == null) {
            synchronized (r) {
                if (null == (m_strategyHeader = r.findHeader())) {
                    MessageUtils.logError("Failed to get PDF header row !!!");
                }
            }
        }
        MessageUtils.logDebug("PDF strategy rows received:" + r);
        final PdfListener listener = selfListener;
        if (listener != null) {
            listener.onStrategies(r);
        }
    }
}
