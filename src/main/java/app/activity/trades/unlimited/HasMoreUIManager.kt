/*
 * Shows or hides a banner that says whether more trades exist than the list holds, based on four
 * LiveData sources. observe wraps them in a private MediatorLiveData that works out a State
 * whenever any source changes and passes it to onChanged. onChanged then sets the visibility of
 * the container and the info view and fills the link text. Views are looked up once, in the
 * constructor.
 */
package app.activity.trades.unlimited

import android.text.Html
import android.view.View
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import api.LinkItem
import app.compat.AndroidResources
import sab.gt.app.R
import app.shared.ui.component.LinkTextView

/**
 * The statements callback is attached, with linkEnabled, only while the state is
 * OVERFLOWED_STATEMENTS.
 */
class HasMoreUIManager(
    screen: View,
    containerId: Int,
    linkTextId: Int,
    infoViewId: Int,
    private val m_statementsLinkClickCallback: Runnable,
    private val linkEnabled: Boolean
) {

    private val container: View = screen.requireViewById(containerId)
    /**
     * linkText and infoView are looked up inside the container rather than the whole screen, so
     * their ids must exist under containerId or requireViewById throws.
     */
    private val linkText: LinkTextView = container.requireViewById(linkTextId)
    private val infoView: View = container.requireViewById(infoViewId)

    fun setInfoClickListener(listener: View.OnClickListener?) {
        infoView.setOnClickListener(listener)
    }

    private fun onChanged(state: HasMoreLiveData.State) {
        container.visibility = if (state.isVisible) View.VISIBLE else View.GONE
        infoView.visibility = if(state.isInfoVisible) View.VISIBLE else View.GONE
        // Only the statements state parses HTML and strips underlines. Every other state clears
        // the click callback by passing null with enabled set to true.
        if (state == HasMoreLiveData.State.OVERFLOWED_STATEMENTS) {
            linkText.text =
                Html.fromHtml(AndroidResources.getString(state.textId), Html.FROM_HTML_MODE_LEGACY)
            linkText.stripUnderLines()
            linkText.linkClickCallback(this.m_statementsLinkClickCallback, linkEnabled)
        } else {
            // NO_MORE carries textId 0, which is no resource, so the text is cleared instead of
            // calling setText(0).
            if (state.textId == 0)
                linkText.text = null
            else
                linkText.setText(state.textId)
            linkText.linkClickCallback(null, true)
        }
    }

    fun observe(
        lifecycleOwner: LifecycleOwner,
        isTradeListOverflowedToObserver: LiveData<Boolean>,
        isTradeListIncompleteToObserve: LiveData<Boolean>,
        filtersToObserve: LiveData<out Set<*>?>,
        accountManagementLinkToObserve: LiveData<LinkItem>
    ) {
        // Each call builds a new mediator, so calling observe twice attaches two independent
        // observers.
        HasMoreLiveData(
            isTradeListOverflowedToObserver,
            isTradeListIncompleteToObserve,
            filtersToObserve,
            accountManagementLinkToObserve
        ).observe(lifecycleOwner) {
            onChanged(it)
        }
    }

    private class HasMoreLiveData(
        val overflowedSource: LiveData<Boolean>,
        val incompleteSource: LiveData<Boolean>,
        val filtersSource: LiveData<out Set<*>?>,
        val accountLinkSource: LiveData<LinkItem>,
    ) : MediatorLiveData<HasMoreLiveData.State>() {

        init {
            // The initial NO_MORE hides the banner until all the sources the state depends on have
            // delivered values.
            value = State.NO_MORE
            addSource(overflowedSource) { updateState() }
            addSource(incompleteSource) { updateState() }
            addSource(filtersSource) { updateState() }
            addSource(accountLinkSource) { updateState() }
        }

        private fun updateState() {
            val overflowed = overflowedSource.value
            val incomplete = incompleteSource.value
            val filters = filtersSource.value
            val filtersEmpty = filters?.isEmpty()
            // A missing account link only changes the result when the list has overflowed and no
            // filters are set.
            val hasAccountLink = accountLinkSource.value != null

            // The state is not recomputed until overflowed, incomplete and the filter set are all
            // non-null. A null filter set keeps the previous state.
            if (overflowed != null && incomplete != null && filtersEmpty != null) {
                // Do we have more trades for current filters
                val state = if (!overflowed) {
                    if (incomplete) {
                        // The trade list is incomplete
                        State.INCOMPLETE
                    } else {
                        // We have the complete list of trades
                        State.NO_MORE
                    }
                } else {
                    if (filtersEmpty) {
                        // Exceeded trade limit with no filters; use the statements link when available
                        if (hasAccountLink)
                            State.OVERFLOWED_STATEMENTS
                        else
                            State.OVERFLOWED
                    } else {
                        // Exceeded trade limit while filters are applied
                        State.OVERFLOWED_FILTERED
                    }
                }
                // Skipping equal states avoids re-running onChanged and its HTML parsing.
                if (state != this.value) {
                    value = state
                }
            }
        }

        /**
         * isVisible drives the container and isInfoVisible drives the info view, which only
         * INCOMPLETE shows.
         */
        enum class State(val isVisible: Boolean, val textId: Int, val isInfoVisible: Boolean) {
            OVERFLOWED(true, R.string.MORE_THAN_10000_TRADES_NO_LINK, false),
            OVERFLOWED_FILTERED(true, R.string.TRADE_COUNT_UNAVAILABLE, false),
            OVERFLOWED_STATEMENTS(true, R.string.MORE_THAN_10000_TRADES, false),
            INCOMPLETE(true, R.string.INCOMPLETE_TRADES, true),
            NO_MORE(false, 0, false),
        }
    }
}
