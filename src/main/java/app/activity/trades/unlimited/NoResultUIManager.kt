/*
 * Drives the trades screen's empty-state panel from four LiveData sources. observe wraps them in
 * CombinedNoResultLiveData, which builds a fresh NoResultValue snapshot whenever any source emits.
 * onChanged then maps that snapshot's request state and counts onto the panel's image, message,
 * action button and three optional hint or link views. The click setters only attach listeners, so
 * they can be called before or after observe. Every branch that shows the panel sets all four
 * child visibilities, because views keep whatever an earlier emission left them with.
 */
package app.activity.trades.unlimited

import android.content.res.Resources
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.AttrRes
import androidx.annotation.IdRes
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import api.LinkItem
import sab.gt.app.R
import utils.BaseLogger

internal class NoResultUIManager(
    container: View,
    @IdRes rootViewId: Int,
    @IdRes emptyImageId: Int,
    @IdRes messageTextId: Int,
    @IdRes actionButtonId: Int,
    @IdRes accountLinkViewId: Int,
    @IdRes ssoHintViewId: Int,
    @IdRes filtersHintViewId: Int,
) {
    /**
     * Snapshot passed to onChanged; hasAccountLink is true only when the link LiveData holds a
     * non-null item.
     */
    class NoResultValue(
        val requestState: UnlimitedTradesSubscription.RequestState,
        val allTradesCount: Int,
        val filteredTradesCount: Int,
        val hasAccountLink: Boolean,
    )

    /**
     * Mediator that emits a new NoResultValue each time any of the four sources changes;
     * MediatorLiveData only listens to its sources while it has an active observer.
     */
    class CombinedNoResultLiveData(
        val requestState: LiveData<UnlimitedTradesSubscription.RequestState>,
        val allTradesNum: LiveData<Int>,
        val filteredTrades: LiveData<out List<Any>>,
        val accountManagementLink: LiveData<LinkItem>,
    ) : MediatorLiveData<NoResultValue>() {

        private fun recombine() {
            // Precondition: requestState and allTradesNum must both hold values before any source
            // emits, since either !! throws NullPointerException otherwise; the filtered list and
            // link may be unset.
            val state = requestState.value!!
            val allTrades = allTradesNum.value!!
            // A missing filtered list is reported as Int.MIN_VALUE
            val filteredCount = filteredTrades.value?.size ?: Int.MIN_VALUE
            // Only the link's presence is kept; the LinkItem itself is not passed on.
            val linkItem = accountManagementLink.value
            value = NoResultValue(state, allTrades, filteredCount, linkItem != null)
        }

        /**
         * Every emission from any source, even a repeat of the same value, produces a new snapshot
         * and a full onChanged pass.
         */
        init {
            addSource(requestState) { recombine() }
            addSource(allTradesNum) { recombine() }
            addSource(filteredTrades) { recombine() }
            addSource(accountManagementLink) { recombine() }
        }
    }

    private val logger = BaseLogger("NoResultUIManager")
    /**
     * Children are looked up inside rootView, not container, so their ids must be in the panel's
     * own subtree; a missing id throws during construction.
     */
    private val rootView: View = container.requireViewById(rootViewId)
    private val emptyImage: ImageView = rootView.requireViewById(emptyImageId)
    private val messageText: TextView = rootView.requireViewById(messageTextId)
    private val actionButton: Button = rootView.requireViewById(actionButtonId)
    private val accountLinkView: View = rootView.requireViewById(accountLinkViewId)
    private val ssoHintView: View = rootView.requireViewById(ssoHintViewId)
    private val filtersHintView: View = rootView.requireViewById(filtersHintViewId)

    fun observe(
        lifecycleOwner: LifecycleOwner,
        requestStateToObserve: LiveData<UnlimitedTradesSubscription.RequestState>,
        allTradesNumToObserve: LiveData<Int>,
        filteredTradesToObserve: LiveData<out List<Any>>,
        accountManagementLinkToObserve: LiveData<LinkItem>,
    ) {
        // A new mediator is built per call, so calling observe twice attaches two independent
        // mediators that both drive the same views.
        val combinedLiveData =
            CombinedNoResultLiveData(
                requestStateToObserve,
                allTradesNumToObserve,
                filteredTradesToObserve,
                accountManagementLinkToObserve
            )

        combinedLiveData.observe(lifecycleOwner, ::onChanged)
    }

    fun setActionClickListener(listener: View.OnClickListener) {
        actionButton.setOnClickListener(listener)
    }

    fun setAccountLinkClickListener(listener: View.OnClickListener) {
        accountLinkView.setOnClickListener(listener)
    }

    fun setSsoHintClickListener(listener: View.OnClickListener) {
        ssoHintView.setOnClickListener(listener)
    }

    fun setFiltersHintClickListener(listener: View.OnClickListener) {
        filtersHintView.setOnClickListener(listener)
    }

    /**
     * In-progress states only hide the whole panel and leave the children as they were.
     */
    private fun onChanged(value: NoResultValue) {
        when (value.requestState) {
            UnlimitedTradesSubscription.RequestState.IN_PROGRESS_SHORT,
            UnlimitedTradesSubscription.RequestState.IN_PROGRESS_LONG -> {
                logger.log("onChanged(RequestState.IN_PROGRESS_SHORT/LONG)")
                rootView.visibility = View.GONE
            }

            UnlimitedTradesSubscription.RequestState.FAILED_BACKEND -> {
                logger.log("onChanged(RequestState.FAILED)")
                rootView.visibility = View.VISIBLE
                loadEmptyImage(R.attr.ic_search_refresh)
                messageText.setText(R.string.REQUEST_FOR_TRADES_FAILED)
                actionButton.setText(R.string.RETRY)
                actionButton.visibility = View.VISIBLE
                accountLinkView.visibility = if (value.hasAccountLink) View.VISIBLE else View.GONE
                ssoHintView.visibility = View.GONE
                filtersHintView.visibility = View.GONE
            }

            // Renders the same retry panel as FAILED_BACKEND and differs only in showing
            // ssoHintView.
            UnlimitedTradesSubscription.RequestState.FAILED_SSO -> {
                logger.log("onChanged(RequestState.SSO_FAILED)")
                rootView.visibility = View.VISIBLE
                loadEmptyImage(R.attr.ic_search_refresh)
                messageText.setText(R.string.REQUEST_FOR_TRADES_FAILED)
                actionButton.setText(R.string.RETRY)
                actionButton.visibility = View.VISIBLE
                accountLinkView.visibility = if (value.hasAccountLink) View.VISIBLE else View.GONE
                ssoHintView.visibility = View.VISIBLE
                filtersHintView.visibility = View.GONE
            }

            UnlimitedTradesSubscription.RequestState.SUCCEEDED -> {
                logger.log("onChanged(RequestState.SUCCEEDED)")

                // A zero or negative total takes precedence over filtering: allTradesCount 0 with
                // filteredTradesCount 0 shows the date-range message, not the filters one.
                if (value.allTradesCount <= 0) {
                    rootView.visibility = View.VISIBLE
                    loadEmptyImage(R.attr.no_results)
                    messageText.setText(R.string.NO_TRADES_TO_SHOW_FOR_SELECTED_DATE_RANGE)
                    actionButton.visibility = View.GONE
                    accountLinkView.visibility = if (value.hasAccountLink) View.VISIBLE else View.GONE
                    ssoHintView.visibility = View.GONE
                    filtersHintView.visibility = View.GONE
                    return
                }

                // Example: allTradesCount 12 with filteredTradesCount 3 hides the panel so the
                // results show; a filtered count of 0, or the unset MIN_VALUE, falls through to
                // the filters message.
                if (value.filteredTradesCount > 0) {
                    rootView.visibility = View.GONE
                    return
                }

                rootView.visibility = View.VISIBLE
                loadEmptyImage(R.attr.no_results)
                messageText.setText(R.string.NO_TRADES_TO_SHOW_FOR_SELECTED_FILTERS)
                actionButton.visibility = View.GONE
                accountLinkView.visibility = if (value.hasAccountLink) View.VISIBLE else View.GONE
                ssoHintView.visibility = View.GONE
                filtersHintView.visibility = View.VISIBLE
            }

            // Unlike the other shown states, this one hides the account link whatever
            // hasAccountLink says.
            UnlimitedTradesSubscription.RequestState.MIDNIGHT -> {
                logger.log("onChanged(RequestState.MIDNIGHT)")
                rootView.visibility = View.VISIBLE
                loadEmptyImage(R.attr.ic_search_refresh)
                messageText.setText(R.string.TRADES_V2_MIDNIGHT_MESSAGE)
                actionButton.setText(R.string.TRADES_V2_MIDNIGHT_ACTION)
                actionButton.visibility = View.VISIBLE
                accountLinkView.visibility = View.GONE
                ssoHintView.visibility = View.GONE
                filtersHintView.visibility = View.GONE
            }

            else -> Unit
        }
    }

    /**
     * Resolves a theme attribute through the image view's own context, so the active theme decides
     * the drawable. If the theme leaves the attribute undefined, getDrawable returns null and the
     * image is cleared. Lookup exceptions are logged and leave the previous image in place.
     */
    private fun loadEmptyImage(@AttrRes attributeId: Int) {
        try {
            val emptyImageContext = emptyImage.context
            val typedArray = emptyImageContext.obtainStyledAttributes(intArrayOf(attributeId))
            try {
                val drawable = typedArray.getDrawable(0)
                emptyImage.setImageDrawable(drawable)
            } catch (e: UnsupportedOperationException) {
                logger.err(
                    "Skip setting image from attributeId to m_emptyImage in Trades screen.",
                    e
                )
            } finally {
                // Runs on every path so the TypedArray is returned to the pool; it must not be
                // read after this.
                typedArray.recycle()
            }
        } catch (e: Resources.NotFoundException) {
            logger.err(
                "Skip setting image from attributeId to m_emptyImage in Trades screen.",
                e
            )
        }
    }
}
