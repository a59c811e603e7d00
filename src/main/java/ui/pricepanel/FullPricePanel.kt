/*
 * Binds a market data Record to a price panel with a collapsed and an expanded view; the choice
 * between them is stored in user settings and toggled by the chevron buttons. updateFromRecord is
 * the main entry: it keeps the record for later popups, shows the title, timestamps and reload
 * controls by request state, and calls setSnapshot for the timestamp and reload state. It then
 * fills prices, sizes and exchange fields through the formatting defaults shared by PricePanel.
 * The exchange help popups read currentRecord when clicked, so they reflect the last record passed
 * in.
 */
package ui.pricepanel

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.bratalia.BboExchangesDialog
import app.bratalia.SnapshotDialog
import control.Control
import control.Record
import control.RequestStates
import sab.gt.app.R
import app.shared.persistent.UserPersistentStorage
import app.shared.util.BaseUIUtil
import text.CoreUtils
import utils.DateFormats

class FullPricePanel(pricePanelView: View) : PricePanel {
    private val panelView = pricePanelView

    // Collapsed snapshot display
    private val collapsedContainer: View = pricePanelView.findViewById(R.id.collapsedContainer)
    private val collapsedLastPriceField: TextView = collapsedContainer.findViewById(R.id.collapsedLastPriceField)
    private val collapsedReloadButton: ImageView = collapsedContainer.findViewById(R.id.collapsedVDRReloadButton)
    private val collapsedTimestamp: TextView = collapsedContainer.findViewById(R.id.collapsedVDRTimestamp)
    private val collapsedChevronButton: View = collapsedContainer.findViewById(R.id.collapsedChevronButton)

    // Expanded snapshot display
    private val expandedContainer: View = pricePanelView.findViewById(R.id.expandedContainer)
    private val expandedTopRow: View = expandedContainer.findViewById(R.id.expandedTopRow)
    private val expandedTitle: View = expandedTopRow.findViewById(R.id.expandedConsolidatedSnapshotTitle)
    private val expandedReloadButton: View = expandedTopRow.findViewById(R.id.expandedVDRReloadButton)
    private val expandedTimestamp: TextView = expandedTopRow.findViewById(R.id.expandedVDRTimestamp)
    private val expandedChevronButton: View = expandedTopRow.findViewById(R.id.expandedChevronButton)
    private val bidAskLastContainer: View = pricePanelView.findViewById(R.id.bidAskLastContainer)
    private val lastPriceField: TextView = bidAskLastContainer.findViewById(R.id.lastPriceField)
    private val askPriceField: TextView = bidAskLastContainer.findViewById(R.id.askPriceField)
    private val bidPriceField: TextView = bidAskLastContainer.findViewById(R.id.bidPriceField)
    private val lastSizeField: TextView = bidAskLastContainer.findViewById(R.id.lastSizeField)
    private val askSizeField: TextView = bidAskLastContainer.findViewById(R.id.askSizeField)
    private val bidSizeField: TextView = bidAskLastContainer.findViewById(R.id.bidSizeField)
    private val lastBboeField: TextView = bidAskLastContainer.findViewById(R.id.lastBBOEField)
    private val askBboeField: TextView = bidAskLastContainer.findViewById(R.id.askBBOEField)
    private val bidBboeField: TextView = bidAskLastContainer.findViewById(R.id.bidBBOEField)
    private val lastBboeHelpField: View = bidAskLastContainer.findViewById(R.id.lastBBOEhelpField)
    private val askBboeHelpField: View = bidAskLastContainer.findViewById(R.id.askBBOEhelpField)
    private val bidBboeHelpField: View = bidAskLastContainer.findViewById(R.id.bidBBOEhelpField)
    /**
     * Last record passed to updateFromRecord, read by the exchange click handlers and content
     * descriptions; null until the first non-null record arrives.
     */
    private var currentRecord: Record? = null

    init {
        val settings = UserPersistentStorage.getInstance()

        // Without a settings store the panel starts collapsed.
        val isPanelExpanded = settings?.isImpactOrderEntryPricePanelExpanded() ?: false

        collapsedContainer.visibility = if (isPanelExpanded) View.GONE else View.VISIBLE
        expandedContainer.visibility = if (isPanelExpanded) View.VISIBLE else View.GONE

        // The new state is persisted before the views are swapped; if the store is unavailable the
        // click does nothing and the panel keeps its current state.
        collapsedChevronButton.setOnClickListener {
            // Show expanded snapshot state
            val settings = UserPersistentStorage.getInstance()
            if (settings != null) {
                settings.setImpactOrderEntryPricePanelExpanded(true)
                collapsedContainer.visibility = View.GONE
                expandedContainer.visibility = View.VISIBLE
            }
        }

        expandedChevronButton.setOnClickListener {
            // Show collapsed snapshot state
            val settings = UserPersistentStorage.getInstance()
            if (settings != null) {
                settings.setImpactOrderEntryPricePanelExpanded(false)
                collapsedContainer.visibility = View.VISIBLE
                expandedContainer.visibility = View.GONE
            }
        }

        // Each handler reads currentRecord at click time, so the popup names the exchanges of the
        // latest record; before any record both arguments are null.
        lastBboeHelpField.setOnClickListener { BaseUIUtil.showPopupText(it, BboExchangesDialog.formatExchangeNames(currentRecord?.bboExchange, currentRecord?.lastExchange())) }
        lastBboeField.setOnClickListener { BaseUIUtil.showPopupText(it, BboExchangesDialog.formatExchangeNames(currentRecord?.bboExchange, currentRecord?.lastExchange())) }
        askBboeHelpField.setOnClickListener { BaseUIUtil.showPopupText(it, BboExchangesDialog.formatExchangeNames(currentRecord?.bboExchange, currentRecord?.askExchange())) }
        askBboeField.setOnClickListener { BaseUIUtil.showPopupText(it, BboExchangesDialog.formatExchangeNames(currentRecord?.bboExchange, currentRecord?.askExchange())) }
        bidBboeHelpField.setOnClickListener { BaseUIUtil.showPopupText(it, BboExchangesDialog.formatExchangeNames(currentRecord?.bboExchange, currentRecord?.bidExchange())) }
        bidBboeField.setOnClickListener { BaseUIUtil.showPopupText(it, BboExchangesDialog.formatExchangeNames(currentRecord?.bboExchange, currentRecord?.bidExchange())) }
    }

    /**
     * The full panel has no label, so this does nothing.
     */
    override fun setLabel(text: String?) = Unit
    /**
     * Snapshot-only is tested first, so a state that satisfies both checks takes the
     * timestamp-label path; a state matching neither leaves the views untouched.
     */
    override fun setSnapshot(snapshot: Record) {
        when {
            RequestStates.isSnapshotOnly(snapshot.requestState) -> updateTimestampLabels(snapshot)
            RequestStates.isProfessional(snapshot.requestState) -> updateSnapshotState(snapshot)
        }
    }

    /**
     * The same listener goes on both reload buttons, so a reload works from either layout.
     */
    override fun setInfoClickListener(listener: View.OnClickListener) {
        collapsedReloadButton.setOnClickListener(listener)
        expandedReloadButton.setOnClickListener(listener)
    }

    /**
     * The comparison is strict: with a timeout of 30, a passedFromSnapshot of 30 is not stale and
     * 31 is.
     */
    fun isStale(record: Record): Boolean = record.passedFromSnapshot > Control.getInstance().loginTimeout

    /**
     * A null record leaves the panel unchanged.
     */
    override fun updateFromRecord(record: Record?) {
        record?.let {
            /**
             * The comparison uses equals, so a record equal to the stored one keeps the earlier
             * instance as currentRecord.
             */
            if (currentRecord != record) {
                currentRecord = record
            }

            val isSnapshotOnly = RequestStates.isSnapshotOnly(record.requestState)
            val isProfessional = RequestStates.isProfessional(record.requestState)
            val isTitleVisible = isSnapshotOnly || isProfessional

            BaseUIUtil.setShown(isTitleVisible, expandedTitle)
            /**
             * setShown must run before setSnapshot. It hides the timestamps and reload buttons
             * unless the record is professional, and for a snapshot-only record
             * updateTimestampLabels may then show them again when stale. Reversing the order would
             * hide them again.
             */
            BaseUIUtil.setShown(isProfessional, expandedReloadButton, expandedTimestamp, collapsedTimestamp, collapsedReloadButton)
            if (isTitleVisible) {
                setSnapshot(record)
            }

            /**
             * The record currency is used as the quote identifier, so ask and bid get the same
             * currency formatting as the last price.
             */
            val quoteIdentifier = record.currency

            /**
             * Formatted once and written to both views, so the collapsed and expanded last prices
             * match.
             */
            val lastPrice = formatPrice(record)
            collapsedLastPriceField.text = lastPrice
            lastPriceField.text = lastPrice
            askPriceField.text = formatQuote(record.askPrice, quoteIdentifier)
            bidPriceField.text = formatQuote(record.bidPrice, quoteIdentifier)

            /**
             * Sizes use the multiplier form, for example "100" becomes " x 100", or empty text
             * when the size is missing.
             */
            lastSizeField.text = formatQuantity(record.lastSize)
            askSizeField.text = formatQuantity(record.askSize)
            bidSizeField.text = formatQuantity(record.bidSize)

            val lastBboeValue = record.lastExchange()
            lastBboeField.text = lastBboeValue
            /**
             * The content description carries the exchange names for accessibility; it reads
             * currentRecord, which equals record after the step above.
             */
            lastBboeHelpField.contentDescription = BboExchangesDialog.formatExchangeNames(currentRecord?.bboExchange, lastBboeValue)

            val askBboeValue = record.askExchange()
            askBboeField.text = askBboeValue
            askBboeHelpField.contentDescription = BboExchangesDialog.formatExchangeNames(currentRecord?.bboExchange, askBboeValue)

            val bidBboeValue = record.bidExchange()
            bidBboeField.text = bidBboeValue
            bidBboeHelpField.contentDescription = BboExchangesDialog.formatExchangeNames(currentRecord?.bboExchange, bidBboeValue)

            /**
             * Each exchange field and its help icon are shown or hidden together; an empty
             * exchange hides both.
             */
            val lastBboeNotEmpty = !CoreUtils.isEmpty(lastBboeValue)
            BaseUIUtil.setVisibleAll(lastBboeNotEmpty, lastBboeHelpField, lastBboeField)

            val askBboeNotEmpty = !CoreUtils.isEmpty(askBboeValue)
            BaseUIUtil.setVisibleAll(askBboeNotEmpty, askBboeHelpField, askBboeField)

            val bidBboeNotEmpty = !CoreUtils.isEmpty(bidBboeValue)
            BaseUIUtil.setVisibleAll(bidBboeNotEmpty, bidBboeHelpField, bidBboeField)
        }
    }

    /**
     * Handles snapshot-only records: the timestamps and reload buttons appear only once the
     * snapshot has aged past the login timeout, and a fresh snapshot clears and hides them.
     */
    private fun updateTimestampLabels(record: Record) {
        if (isStale(record)) {
            // Reload is offered only while no snapshot request is outstanding, so a pending
            // request hides the buttons but keeps the timestamp visible.
            val enableReloadButton = !record.snapshotRequestSent.get()
            collapsedReloadButton.visibility = if (enableReloadButton) View.VISIBLE else View.GONE
            expandedReloadButton.visibility = if (enableReloadButton) View.VISIBLE else View.GONE

            val timestamp = record.snapshotTimestamp

            collapsedTimestamp.visibility = View.VISIBLE
            expandedTimestamp.visibility = View.VISIBLE

            // A missing timestamp shows "--" instead of a time.
            if (CoreUtils.isNotEmpty(timestamp)) {
                val localFormattedTime = SnapshotDialog.formatTimestamp(timestamp, DateFormats.getLocalizedTimeFormat())
                collapsedTimestamp.text = localFormattedTime
                expandedTimestamp.text = localFormattedTime
            } else {
                collapsedTimestamp.text = "--"
                expandedTimestamp.text = "--"
            }
        } else {
            collapsedTimestamp.text = ""
            expandedTimestamp.text = ""

            collapsedTimestamp.visibility = View.GONE
            expandedTimestamp.visibility = View.GONE
            collapsedReloadButton.visibility = View.GONE
            expandedReloadButton.visibility = View.GONE
        }
    }

    /**
     * Handles professional records. Visibility was already set by updateFromRecord, so only the
     * enabled state and the timestamp text change here.
     */
    private fun updateSnapshotState(record: Record) {
        val enableReloadButton = !record.snapshotRequestSent.get()
        collapsedReloadButton.isEnabled = enableReloadButton
        expandedReloadButton.isEnabled = enableReloadButton

        // While a request is pending the buttons are disabled and the timestamps show
        // DISABLED_TEXT; otherwise they show the local time or "--".
        if (enableReloadButton) {
            val timestamp = record.snapshotTimestamp
            if (CoreUtils.isNotEmpty(timestamp)) {
                val localFormattedTime = SnapshotDialog.formatTimestamp(timestamp, DateFormats.getLocalizedTimeFormat())
                collapsedTimestamp.text = localFormattedTime
                expandedTimestamp.text = localFormattedTime
            } else {
                collapsedTimestamp.text = "--"
                expandedTimestamp.text = "--"
            }
        } else {
            collapsedTimestamp.text = SnapshotDialog.DISABLED_TEXT
            expandedTimestamp.text = SnapshotDialog.DISABLED_TEXT
        }
    }
}
