/*
 * Backs the add-to-watchlists sheet by building one selectable item per watchlist page from the
 * user config, judging for the quotes to add whether each page has room or already holds them.
 * Items, snackbar messages and update feedback go out as flows that the fragment collects.
 * pagesByLocalId maps each item's local id back to its page, so findPageByLocalId can resolve
 * ticked items before saveSelection syncs and applies the changes. The name validator creates a
 * watchlist and prepends it to the items once storage confirms the save.
 */
package sab.gt.fragment.addtowatchlists

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import app.compat.AndroidResources
import app.config.AppServices
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import app.quotes.QuotePage
import app.activity.quotes.QuotesSubscription
import sab.gt.app.R
import sab.gt.shared.activity.quotes.QuotePageType
import app.shared.fenlemex.WatchlistToCcpStorageMgr
import app.shared.persistent.QuotePagePersistentItem
import app.shared.ui.SelectableItem
import app.shared.util.BaseUIUtil
import app.shared.util.InputValidator
import app.user.WatchlistUtils
import utils.StringCallback
import app.watchlist.QuotePersistentItem

class AddToWatchlistsViewModel(savedStateHandle: SavedStateHandle) :
    ViewModel() {

    companion object {
        /**
         * Starts the local ids given to new watchlists and to pages that have no id of their own.
         */
        private const val PREFIX = "ATWVM"
    }

    data class SnackBarModel(val isSuccess: Boolean, val text: String)

    data class WatchlistUpdateFeedbackModel(
        val addedCnt: Int,
        val removedCnt: Int,
        val lastUpdatedWatchlistTitle: String,
        val indexOnWatchlistsScreen: Int
    )

    /**
     * Filled by addQuotesAndRefresh and by each created watchlist, and also the source of the
     * names checked for duplicates.
     */
    private val pagesByLocalId = mutableMapOf<String, QuotePagePersistentItem>()
    private val mutableItems = MutableStateFlow<List<SelectableItem>>(listOf())
    /**
     * One slot of extra buffer lets tryEmit succeed from callbacks without suspending; a value
     * emitted while nothing collects is not replayed later.
     */
    private val mutableSnackBar = MutableSharedFlow<SnackBarModel>(extraBufferCapacity = 1)
    private val mutableFeedback =
        MutableSharedFlow<WatchlistUpdateFeedbackModel>(extraBufferCapacity = 1)
    /**
     * Quotes to add or remove; they accumulate over every addQuotesAndRefresh call and are read
     * both when pages are built and when selections are applied.
     */
    val quotesToAdd: ArrayList<QuotePersistentItem> = arrayListOf()

    val items: StateFlow<List<SelectableItem>> = mutableItems
    val snackBar: SharedFlow<SnackBarModel> = mutableSnackBar
    val feedback: SharedFlow<WatchlistUpdateFeedbackModel> = mutableFeedback

    fun getNameValidator(): InputValidator {
        return InputValidator {
            validateAndCreateWatchlist(it)
        }
    }

    init {
        // Quote strings come from the saved state; if the key is absent the sheet starts with no
        // quotes but still lists the watchlists.
        addQuotesAndRefresh(savedStateHandle.get<List<String>>("QUOTE_PERSISTENT_ITEM_STRING")?.map {
            QuotePersistentItem(it)
        } ?: emptyList())
    }

    fun findPageByLocalId(localId: String): QuotePagePersistentItem? =
        pagesByLocalId[localId]

    private fun validateAndCreateWatchlist(name: String?): Boolean {
        if (name.isNullOrBlank()) {
            mutableSnackBar.tryEmit(
                SnackBarModel(
                    false,
                    AndroidResources.getString(R.string.FAILED_YOUR_WATCHLIST_NAME_IS_EMPTY)
                )
            )
            return false
        }
        // The comparison is exact, so a name that differs only in case passes.
        val namesUsed: MutableList<String> = pagesByLocalId.values.map { it.name }.toMutableList()
        if (namesUsed.contains(name)) {
            mutableSnackBar.tryEmit(
                SnackBarModel(
                    false,
                    AndroidResources.getString(R.string.PAGE_NAME_ALREADY_USED)
                )
            )
            return false
        }
        // The true returned below only means the save was started; its outcome arrives through
        // this callback.
        WatchlistToCcpStorageMgr.saveWatchlistByName(
            name, object : StringCallback<Any> {
                // Any storage failure is reported with the name-in-use text, and the reason is not
                // shown.
                override fun onFailure(reason: String) {
                    mutableSnackBar.tryEmit(
                        SnackBarModel(
                            false, AndroidResources.getString(
                                R.string.PAGE_NAME_ALREADY_USED
                            )
                        )
                    )
                }

                override fun onResult(result: Any?) {
                    val quotePage = QuotePage(
                        name, false, WatchlistUtils.DEFAULT_WATCHLIST_NAME
                    )
                    val pagePersistentItem =
                        QuotePagePersistentItem(
                            quotePage
                        )
                    // With three pages stored, the id is PREFIX followed by 3.
                    val localId = PREFIX + pagesByLocalId.size
                    pagesByLocalId[localId] = pagePersistentItem
                    val newList =
                        listOf<SelectableItem>(
                            SelectableItem(
                                localId,
                                name,
                                true,
                                true
                            )
                        ) + items.value
                    mutableItems.value = newList
                    val message = String.format(
                        AndroidResources.getString(
                            R.string.WATCHLIST_HAS_BEEN_ADDED_TO_YOUR_TABS_
                        ), name
                    )
                    mutableSnackBar.tryEmit(SnackBarModel(true, message))
                    // Pages are reloaded only when the quotes subscription service is a
                    // QuotesSubscription.
                    val qc = AppServices.instance().quotesSubscription()
                    if (qc is QuotesSubscription) {
                        (qc as QuotesSubscription?)?.reloadPages(false)
                    }
                }
            })
        return true
    }

    fun saveSelection(
        selected: List<QuotePagePersistentItem>,
        unselected: List<QuotePagePersistentItem>
    ) {
        // Local changes wait until the selected pages have synced, then run on the UI or platform
        // thread.
        WatchlistToCcpStorageMgr.startSync(selected) {
            BaseUIUtil.runOnUiOrPlatform {
                applySelectionChanges(selected, unselected)
            }
        }
    }

    private fun applySelectionChanges(
        selection: List<QuotePagePersistentItem>,
        unselection: List<QuotePagePersistentItem>
    ) {
        // A -1 from the watchlist helpers means the page did not change, so it is not counted. The
        // title and index come from the last page that changed, and removals are processed after
        // additions. Example: two selected pages both change and one unselected page returns -1,
        // which gives 2 added, 0 removed and the second selected page's title.
        var lastUpdatedWatchlistTitle = ""
        var addedWatchlists = 0
        var removedWatchlists = 0
        var indexOnWatchlistsScreen = -1
        selection.forEach { pagePersistentItem ->
            val watchlistPage = WatchlistUtils.findWatchlist(pagePersistentItem)
            watchlistPage?.let {
                val currentIndexOnWatchlistsScreen =
                    WatchlistUtils.addItemsToWatchlist(watchlistPage, quotesToAdd)
                if (currentIndexOnWatchlistsScreen != -1) {
                    lastUpdatedWatchlistTitle = watchlistPage.name
                    indexOnWatchlistsScreen = currentIndexOnWatchlistsScreen
                    addedWatchlists++
                }
            }
        }

        unselection.forEach { pagePersistentItem ->
            val watchlistPage = WatchlistUtils.findWatchlist(pagePersistentItem)
            watchlistPage?.let {
                val currentIndexOnWatchlistsScreen =
                    WatchlistUtils.removeItems(watchlistPage, quotesToAdd)
                if (currentIndexOnWatchlistsScreen != -1) {
                    lastUpdatedWatchlistTitle = pagePersistentItem.name
                    indexOnWatchlistsScreen = currentIndexOnWatchlistsScreen
                    removedWatchlists++
                }
            }
        }

        // This is emitted even when both counts are zero, in which case the title is empty and the
        // index is -1.
        mutableFeedback.tryEmit(
            WatchlistUpdateFeedbackModel(
                addedWatchlists,
                removedWatchlists,
                lastUpdatedWatchlistTitle,
                indexOnWatchlistsScreen
            )
        )
    }

    /**
     * Entries for ids that are already mapped are replaced and older ones are kept, while the item
     * list is replaced as a whole.
     */
    fun addQuotesAndRefresh(quotesToAdd: List<QuotePersistentItem>) {
        this.quotesToAdd.addAll(quotesToAdd)
        buildWatchlistItems().let { watchListItems ->
            pagesByLocalId.putAll(watchListItems.entries.map { entry ->
                entry.key.localId to entry.value
            })
            mutableItems.value = watchListItems.keys.toList()
        }
    }

    fun buildWatchlistItems(): Map<SelectableItem, QuotePagePersistentItem> {
        // Pages without an id get a generated local one
        var generatedIdIndex = 0
        // Only watchlist pages are offered. The id counter restarts on each call, so id-less pages
        // get the same local ids every time as long as their order holds.
        return (WatchlistUtils.getUserConfig().quotePages as List<QuotePagePersistentItem>).filter { it.pageType == QuotePageType.WATCHLIST }
            .associate { page ->
                val localId = page.id.takeIf { !it.isNullOrEmpty() }
                    ?: PREFIX + generatedIdIndex++
                if (quotesToAdd.size == 1) {
                    // For a single quote, a page is offered if it has a free row or already holds
                    // the quote, and it starts ticked only in the latter case.
                    val alreadyContained = WatchlistUtils.containsMatch(
                        quotesToAdd.first(), page.filters as List<QuotePersistentItem>
                    )
                    SelectableItem(
                        localId,
                        page.name,
                        page.filters.size < QuotePage.maxRows || alreadyContained,
                        alreadyContained
                    ) to page
                } else {
                    // For several quotes, only the ones not already present need rows, and no page
                    // starts ticked. For example, a page two rows short of QuotePage.maxRows
                    // accepts three quotes only if at least one of them is already in it.
                    val missingCount = quotesToAdd.count {
                        !WatchlistUtils.containsMatch(it, page.filters as List<QuotePersistentItem>)
                    }
                    SelectableItem(
                        localId,
                        page.name,
                        page.filters.size + missingCount <= QuotePage.maxRows,
                        false
                    ) to page
                }
            }
    }
}
