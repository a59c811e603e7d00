package sab.gt.impact.account.details

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.activity.base.BaseFragment
import app.shared.activity.base.BaseSubscription

/**
 * Lists the current account's details (header, then each section's rows, with "show more" for a
 * section's rows beyond its visible count). The data comes from AccountDetailsSubscription.
 */
class AccountDetailsFragment : BaseFragment<AccountDetailsSubscription>() {

    private var adapter: AccountDetailsAdapter? = null
    private var model: AccountDetailsModel? = null
    private val expandedSections = HashSet<Int>()

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): AccountDetailsSubscription {
        return AccountDetailsSubscription(key)
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        getOrCreateSubscription()
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return RecyclerView(inflater.context).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            layoutManager = LinearLayoutManager(inflater.context)
        }
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)
        model = subscription?.getCurrentModel()
        val detailsAdapter = AccountDetailsAdapter(this, buildItems())
        adapter = detailsAdapter
        // the base fragment hands on its root, which wraps the list made in onCreateViewGuarded
        (view as? RecyclerView ?: (view as ViewGroup).getChildAt(0) as RecyclerView).adapter = detailsAdapter
    }

    /** Shows a newly received model; sections keep their expanded state. */
    fun updateModel(model: AccountDetailsModel?) {
        this.model = model
        val detailsAdapter = adapter ?: return
        detailsAdapter.items = buildItems()
        detailsAdapter.notifyDataSetChanged()
    }

    fun onAccountChanged() {
        adapter?.notifyHeaderChanged()
    }

    /**
     * Shows (expanded) or hides the hidden rows of a section; showMorePosition is the adapter
     * position of that section's "show more" row.
     */
    fun toggleHiddenEntries(expanded: Boolean, sectionIndex: Int, showMorePosition: Int) {
        val detailsAdapter = adapter ?: return
        val section = model?.sections?.getOrNull(sectionIndex) ?: return
        if (expanded) expandedSections.add(sectionIndex) else expandedSections.remove(sectionIndex)
        detailsAdapter.items = buildItems()
        val hiddenCount = section.rows.size - section.visibleCount
        if (expanded) {
            detailsAdapter.notifyItemRangeInserted(showMorePosition, hiddenCount)
            detailsAdapter.notifyItemChanged(showMorePosition - 1)
        } else {
            detailsAdapter.notifyItemRangeRemoved(showMorePosition - hiddenCount, hiddenCount)
            detailsAdapter.notifyItemChanged(showMorePosition - hiddenCount - 1)
        }
    }

    private fun buildItems(): List<AccountDetailsItem> {
        val items = ArrayList<AccountDetailsItem>()
        items.add(AccountDetailsItem.HeaderItem())
        val current = model ?: return items
        current.sections.forEachIndexed { index, section ->
            items.add(AccountDetailsItem.SectionHeaderItem(section.title))
            val expanded = expandedSections.contains(index)
            val shown = if (expanded) section.rows else section.rows.take(section.visibleCount)
            shown.forEachIndexed { rowIndex, row ->
                items.add(
                    AccountDetailsItem.DataRowItem(
                        row.name, row.value, row.styles, current.baseCurrency, row.annotate,
                        rowIndex == shown.size - 1
                    )
                )
            }
            if (section.hasHiddenRows) {
                items.add(AccountDetailsItem.ShowMoreItem(index, expanded))
            }
        }
        return items
    }
}
