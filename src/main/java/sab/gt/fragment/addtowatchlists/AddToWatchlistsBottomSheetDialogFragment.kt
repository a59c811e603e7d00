/*
 * A bottom sheet that lets the user choose which watchlists one or more quotes belong to, then
 * saves the choice. The companion show() serializes the quotes into the fragment arguments, and
 * onCreate passes those arguments to SavedStateViewModelFactory to build the view model.
 * onViewCreated sets up the list, starts flow collection through collector objects that receive
 * this fragment, and wires the buttons. Save splits the adapter rows into pages to add and pages
 * to remove and hands both to viewModel.saveSelection. Snackbar and feedback flows are collected
 * for the view's lifetime, and their messages appear through showSnackBar on the anchor view or a
 * coordinator layout.
 */
package sab.gt.fragment.addtowatchlists

import app.selectable.WatchlistAdapter
import android.os.Bundle
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import app.compat.AndroidResources
import app.contract2.ContractDescription2
import kotlinx.coroutines.launch
import app.quotes.QuotesPageTracker
import app.root.UiHelper
import app.activity.base.BaseActivity
import sab.gt.activity.fenlemex.TitleLengthFilter
import sab.gt.app.R
import app.shared.persistent.QuotePagePersistentItem
import app.shared.ui.SelectableItem
import app.shared.ui.TwsBottomSheetDialogFragment
import app.shared.util.BaseUIUtil
import app.user.WatchlistUtils
import app.watchlist.QuotePersistentItem

class AddToWatchlistsBottomSheetDialogFragment : TwsBottomSheetDialogFragment() {
    /**
     * Assigned in onCreateViewGuarded; it is also the parent view for the page-limit snackbar in
     * openNewWatchListPopup.
     */
    internal lateinit var content: View
    private lateinit var recyclerView: RecyclerView
    private lateinit var newWatchlistButton: View
    private lateinit var saveButton: View
    private lateinit var titleText: View
    private lateinit var divider: View

    internal lateinit var adapter: WatchlistAdapter
    internal lateinit var viewModel: AddToWatchlistsViewModel
    /**
     * Set only by the companion show() and never stored in arguments, so a fragment re-created by
     * the system has a null anchor and falls back to a coordinator layout in showSnackBar.
     */
    private var anchor: View? = null

    override fun loggerName(): String = "AddToWatchlistsBottomSheetDialogFragment"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The arguments become the SavedStateHandle defaults, which is how the view model can
        // reach the serialized quote list.
        viewModel =
            ViewModelProvider(
                this,
                SavedStateViewModelFactory(requireActivity().application, this, arguments)
            ).get(AddToWatchlistsViewModel::class.java)
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        content = inflater.inflate(R.layout.add_to_watchlist_bottom_sheet, container, false)
        newWatchlistButton = content.findViewById(R.id.new_watchlist) as View
        saveButton = content.findViewById(R.id.save_button) as View
        titleText = content.findViewById(R.id.title_textview) as View
        divider = content.findViewById(R.id.divider) as View
        return content
    }

    /**
     * A sheet opened with an anchor does not outlive a pause; dismissAllowingStateLoss lets the
     * dismissal go through even after the state has been saved.
     */
    override fun onPause() {
        super.onPause()
        if (anchor != null) {
            dismissAllowingStateLoss()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initRecyclerView runs first so that adapter is assigned before the collectors and the
        // save click listener can use it.
        initRecyclerView()
        collectFlows()
        initOnClickListeners()
    }

    private fun collectFlows() {
        viewLifecycleOwner.lifecycleScope.launch {
            // The items collector is started fresh each time the view reaches RESUMED and is
            // cancelled when it drops below that state.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                WatchlistItemsCollector(this@AddToWatchlistsBottomSheetDialogFragment).collectItems()
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            // Unlike the items collection, the snackbar and feedback flows are not gated by
            // RESUMED; they run until the view is destroyed.
            viewModel.snackBar.collect(SnackBarCollector(this@AddToWatchlistsBottomSheetDialogFragment))
        }

        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.feedback.collect(FeedbackCollector(this@AddToWatchlistsBottomSheetDialogFragment))
        }
    }

    private fun initOnClickListeners() {
        newWatchlistButton.setOnClickListener { openNewWatchListPopup() }
        saveButton.setOnClickListener {
            // Disabling first keeps a second tap from sending another save;
            // updateViewByListItemPresence(false) turns the button back on.
            saveButton.isEnabled = false
            // The whole list is passed, not only the rows that changed; updateWatchlists sorts
            // each row by its selection state.
            val deltas = adapter.currentList
            updateWatchlists(deltas)
        }
    }

    private fun initRecyclerView() {
        recyclerView = content.findViewById(R.id.recycler_view)
        adapter = WatchlistAdapter()
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(context)
    }

    /**
     * The description may come back empty, and both popup builders check for that before using it.
     */
    private fun makeDescription(item: QuotePersistentItem): String =
        ContractDescription2.buildDescription(item.conIdEx, item.secType, item.underlying, item.description1, item.description2, item.description4, item.category,  item.isHidden).toString()

    private fun openNewWatchListPopup() {
        // A new watchlist can only be created while the page count is below MAX_PAGES. Otherwise a
        // snackbar reports the limit.
        if (WatchlistUtils.getUserConfig().quotePages.size < QuotesPageTracker.MAX_PAGES) {
            val dialogInput = UiHelper.createEditTextDialog(
                R.layout.page_add_dialog,
                activity,
                103,
                AndroidResources.getString(R.string.NAME_YOUR_WATCHLIST),
                AndroidResources.getString(R.string.WATCHLIST_NAME),
                AndroidResources.getString(R.string.SAVE),
                AndroidResources.getString(R.string.SAVE),
                viewModel.getNameValidator()
            )
            // setFilters replaces any filters already on the field with just the title length
            // filter.
            dialogInput.editText.setFilters(
                arrayOf<InputFilter>(TitleLengthFilter(activity))
            )
            dialogInput.dialog.show()
        } else {
            // The fragment may be detached with no context, and then the limit message is only
            // logged.
            val context = this.context
            if (context != null) {
                BaseUIUtil.showSnackbarText(
                    context,
                    content,
                    AndroidResources.getFormattedString(
                        R.string.MAXIMUM_NUMBER_OF_PAGES_EXCEEDED,
                        QuotesPageTracker.MAX_PAGES
                    ),
                    false
                )
            } else {
                logger().err(".openNewWatchListPopup  Can't show snackbar. Context is absent")
            }
        }
    }

    private fun showSnackBar(
        message: String,
        actionName: String? = null,
        onButtonClickListener: View.OnClickListener? = null
    ) {
        // Parent lookup order: the anchor view, then the coordinator of the first resumed fragment
        // when the activity holds more than one fragment, else the activity's own coordinator,
        // else the BaseActivity content view. With no activity, parent is null and nothing is
        // shown.
        val parent: View? = activity?.run {
            anchor ?: run {
                // When no fragment is resumed, view is null and the fallback below is used.
                val view: View? = if (this.supportFragmentManager.fragments.size > 1) {
                    this.supportFragmentManager.fragments.firstOrNull { f -> f.isResumed } // find active fragment
                        ?.view?.findViewById<CoordinatorLayout>(R.id.coordinator)
                } else {
                    findViewById<CoordinatorLayout>(R.id.coordinator)
                }
                view ?: (this as BaseActivity<*>).contentView()
            }
        }
        parent?.let {
            val snackbar = Snackbar.make(
                it,
                message,
                Snackbar.LENGTH_SHORT
            )
            // An action button is added only when a listener is given.
            onButtonClickListener?.let {
                snackbar.setAction(
                    actionName,
                    onButtonClickListener
                )
            }
            snackbar.show()
        }
    }

    /**
     * Only the first quote supplies the description, so quotesToAdd must not be empty. Example:
     * one quote described as "X" that was added gives _ADDED_TO_ filled with "X" and the name. Two
     * quotes give ADDED_TO filled with the name only.
     */
    internal fun showUpdatedWatchlistPopup(added: Boolean, watchlistName: String?) {
        val quotesToAdd = viewModel.quotesToAdd
        val description: String = makeDescription(quotesToAdd.first())
        val text: String = if (quotesToAdd.size == 1 && description.isNotEmpty()) {
            String.format(
                if (added) {
                    AndroidResources.getString(R.string._ADDED_TO_)
                } else {
                    AndroidResources.getString(R.string._REMOVED_FROM_)
                },
                description,
                watchlistName
            )
        } else {
            String.format(
                if (added) {
                    AndroidResources.getString(R.string.ADDED_TO)
                } else {
                    AndroidResources.getString(R.string.REMOVED_FROM)
                },
                watchlistName
            )
        }
        showSnackBar(text)
    }

    /**
     * Picks the message by counts, then appends a space and the WATCHLISTS string. Example: one
     * described quote with addCount 2 and removeCount 1 gives _UPDATED_ON_ with the description
     * and 3. Both counts 0 fall through to the updated text with 0.
     */
    internal fun showUpdatedWatchlistsPopup(addCount: Int, removeCount: Int) {
        val updateCount: Int = addCount + removeCount
        val quotesToAdd = viewModel.quotesToAdd
        val description: String = makeDescription(quotesToAdd.first())
        val outText = (if (quotesToAdd.size == 1 && description.isNotEmpty()) {
            if (addCount > 0 && removeCount > 0) {
                String.format(
                    AndroidResources.getString(R.string._UPDATED_ON_),
                    description,
                    updateCount
                )
            } else {
                if (addCount > 0) {
                    // Here _ADDED_TO_ receives a count in its second slot, where
                    // showUpdatedWatchlistPopup passes a watchlist name.
                    String.format(
                        AndroidResources.getString(R.string._ADDED_TO_),
                        description,
                        updateCount
                    )
                } else {
                    if (removeCount > 0) {
                        String.format(
                            AndroidResources.getString(R.string._REMOVED_FROM_),
                            description,
                            updateCount
                        )
                    } else {
                        String.format(
                            AndroidResources.getString(R.string._UPDATED_ON_),
                            description,
                            updateCount
                        )
                    }
                }
            }
        } else {
            // With several quotes, or an empty description, the messages carry only the count.
            if (addCount > 0 && removeCount > 0) {
                String.format(AndroidResources.getString(R.string.UPDATED), updateCount)
            } else {
                if (addCount > 0) {
                    String.format(
                        AndroidResources.getString(R.string.ADDED_TO),
                        updateCount
                    )
                } else {
                    if (removeCount > 0) {
                        String.format(
                            AndroidResources.getString(R.string.REMOVED_FROM),
                            updateCount
                        )
                    } else {
                        String.format(AndroidResources.getString(R.string.UPDATED), updateCount)
                    }
                }
            }
        }) +
                " " +
                AndroidResources.getString(R.string.WATCHLISTS)
        showSnackBar(outText)
    }

    /**
     * An empty list hides the title and divider and disables save. A non-empty list shows them and
     * enables save.
     */
    internal fun updateViewByListItemPresence(isEmpty: Boolean) {
        if (isEmpty) {
            saveButton.isEnabled = false
            titleText.visibility = View.GONE
            divider.visibility = View.GONE
        } else {
            saveButton.isEnabled = true
            titleText.visibility = View.VISIBLE
            divider.visibility = View.VISIBLE
        }
    }

    /**
     * Every row whose localId resolves to a page lands in exactly one list: selected rows in add,
     * unselected rows in remove. Rows with no matching page are skipped.
     */
    private fun updateWatchlists(deltas: List<SelectableItem>) {
        val add: MutableList<QuotePagePersistentItem> = ArrayList()
        val remove: MutableList<QuotePagePersistentItem> = ArrayList()
        for (item in deltas) {
            val watchlist = viewModel.findPageByLocalId(item.localId)
            if (watchlist != null) {
                if (item.isSelected) {
                    add.add(watchlist)
                } else {
                    remove.add(watchlist)
                }
            }
        }
        viewModel.saveSelection(add, remove)
    }

    companion object {
        const val TAG =
            "ADD_TO_WATCHLISTS_BOTTOM_SHEET_DIALOG_FRAGMENT"
        const val QUOTE_PERSISTENT_ITEM_STRING =
            "QUOTE_PERSISTENT_ITEM_STRING"

        fun show(quote: QuotePersistentItem, fragmentManager: FragmentManager, anchor: View? = null) {
            // Single-quote form that wraps the quote in a one-element list.
            show(listOf(quote), fragmentManager, anchor)
        }

        fun show(quotes: List<QuotePersistentItem>, fragmentManager: FragmentManager, anchor: View? = null) {
            // A sheet already registered under TAG blocks a second one, so repeated calls show at
            // most one.
            if (fragmentManager.findFragmentByTag(TAG) == null) {
                AddToWatchlistsBottomSheetDialogFragment()
                    .apply {
                        arguments = Bundle().apply {
                            // Each quote is stored as its serialized string under
                            // QUOTE_PERSISTENT_ITEM_STRING, so the list survives fragment
                            // re-creation, unlike the anchor.
                            putStringArrayList(QUOTE_PERSISTENT_ITEM_STRING, ArrayList(quotes.map{ it.serialize() }))
                        }
                    }.apply {
                        this.anchor = anchor
                    }.show(fragmentManager, TAG)
            }
        }
    }
}
