/*
 * Shows contract search results in a RecyclerView list. addItems turns a list of option chains
 * into one leading FlagRow followed by one ContractGroupItem per chain, and submitItems swaps the
 * whole list in and redraws it. Each row's viewType picks its holder: a header for type 5 and a
 * contract row for type 0. Contract rows show a symbol, a company name, a logo and, for
 * highlighted entries, a watchlist toggle. Taps on a row or on that toggle go through
 * notifyDerivativeClicked to the owning activity, carrying the chain, its first derivative's
 * contract and the watchlist action decided at bind time.
 */
package app.contract4

import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.config.AppServices
import app.contract2.ContractDescriptor
import app.contract2.OptionChain
import l10n.L10n
import app.typeahead.ContractGroupItem
import app.typeahead.ContractListItem
import app.typeahead.DerivativeItem
import app.user.WatchlistUtils
import app.shared.fenlemex.WatchlistToCcpStorageMgr
import sab.gt.shared.activity.quotes.QuotePageType
import app.watchlist.QuotePersistentItem
import contract.ContractDetails
import contract.ContractSelector.QuickAddToWatchlist
import contract.OptionsWizardMode
import resources.ResourceStrings
import app.trade.activity.selectcontract.BaseQueryContractActivity
import app.trade.activity.selectcontract.SelectContractAdapter.ContractSelectListener
import sab.gt.app.R
import sab.gt.shared.logos.CompanyLogoLoader
import app.shared.persistent.QuotePagePersistentItem
import app.shared.ui.ViewHolderAdapter
import app.shared.util.BaseUIUtil
import app.shared.util.OrderPolicy
import app.shared.util.ThemeUtils
import utils.MessageUtils
import java.util.regex.Pattern

class ImpactSearchAdapter(
    private val activity: BaseQueryContractActivity,
    private val listener: ContractSelectListener
) : ViewHolderAdapter() {
    /**
     * Built once from the activity and shared by every holder this adapter creates.
     */
    private val inflater: LayoutInflater = LayoutInflater.from(activity)

    //region Implementation of the Adapter<BindableViewHolder> methods
    private var items: List<ContractListItem>? = null

    override fun getItemViewType(position: Int): Int {
        // The row's own viewType drives onCreateViewHolder, so every item type placed in the list
        // must report 5 or 0.
        return getItemAt(position).viewType
    }

    override fun getItemCount(): Int {
        return if (items == null) 0 else items!!.size
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): BindableViewHolder {
        // Any other view type throws, so a new item type needs its own branch here.
        return when (viewType) {
            5 -> {
                HeaderViewHolder(
                    parent,
                    inflater, this
                )
            }

            0 -> ContractViewHolder(
                parent,
                inflater,
                this
            )

            else -> throw IllegalArgumentException("onCreateViewHolder() called with unknown viewType = $viewType")
        }
    }

    override fun getItemPosition(item: Any?): Int {
        // Throws ClassCastException if item is not a ContractListItem, and returns -1 when the
        // item is not in the current list, as List.indexOf does.
        return indexOfItem(item as ContractListItem)
    }
    //endregion

    fun addItems(typeGroupObjects: List<OptionChain?>, filteringPattern: Pattern?, hasIvRank: Boolean) {
        // A fresh list is built and handed over whole, so each call replaces the earlier rows
        // instead of appending to them.
        val items = ArrayList<ContractListItem>()
        // The FlagRow carrying hasIvRank always comes first, so chains [A, B] become [FlagRow,
        // group A, group B], which is three rows.
        items.add(FlagRow(hasIvRank))
        for (p in typeGroupObjects) {
            // Null chains still get a group row; the pattern, hasIvRank, true and DO_NOT_ADD are
            // passed to ContractGroupItem unchanged.
            items.add(
                ContractGroupItem(
                    p,
                    filteringPattern,
                    hasIvRank,
                    true,
                    OptionsWizardMode.DO_NOT_ADD
                )
            )

            // For non-null chains whose hasOtherType() is true, a MARK_SMALL logo keyed by
            // priority is requested in the current theme's name; nothing here waits for or uses
            // the result.
            if (p != null && p.hasOtherType()) {
                CompanyLogoLoader.getInstance()
                    .requestLogo(
                        p.priority,
                        CompanyLogoLoader.CompanyLogoType.MARK_SMALL,
                        ThemeUtils.getThemeName(AppServices.getInstance().application)
                    )
            }
        }

        submitItems(items)
    }

    fun updateItems(
        itemsUp: List<OptionChain?>?, pattern: Pattern?, hasIvRank: Boolean,
        currentSelectedPos: IntArray?, isOptions: Boolean, hasScrollUpdate: Boolean
    ) {
        // A null list leaves the current rows in place; otherwise the rows are rebuilt from
        // scratch by addItems.
        if (itemsUp != null) {
            addItems(itemsUp, pattern, hasIvRank)
        }
    }


    fun submitItems(items: ArrayList<ContractListItem>) {
        this.items = items
        // notifyDataSetChanged rebinds every visible row, since no diff between the old and new
        // lists is computed.
        notifyDataSetChanged()
    }

    override fun getItemAt(position: Int): ContractListItem {
        // Precondition: submitItems has run and position lies in 0 until getItemCount().
        return items!![position]
    }

    fun indexOfItem(item: ContractListItem?): Int {
        return items!!.indexOf(item)
    }


    /**
     * True both before the first submitItems and after an empty list is submitted; a list built by
     * addItems always holds at least its FlagRow.
     */
    val isEmpty: Boolean
        get() = if (items == null) true else items!!.isEmpty()

    //region ViewHolders
    class ContractViewHolder(parent: ViewGroup, inflater: LayoutInflater, adapter: ImpactSearchAdapter) :
        BindableViewHolder(inflater.inflate(R.layout.impact_search_type_ahead_contract, parent, false), adapter) {
        val symbolView: TextView
        val descriptionView: TextView
        // Set during bind when the watchlist button is shown, and read by onWatchlistClicked; it
        // stays NONE until the first such bind.
        var watchlistAction: QuickAddToWatchlist = QuickAddToWatchlist.NONE
        val watchlistButton: ImageView
        val iconView: ImageView
        var extPositionView: TextView

        // Used to look up the bound item by adapterPosition at click time, because the holder can
        // be rebound to other rows.
        val adapter: ImpactSearchAdapter = adapter

        init {
            this.symbolView = this.itemView.findViewById<View>(R.id.SYMBOL) as TextView
            this.descriptionView = this.itemView.findViewById<View>(R.id.DESCRIPTION) as TextView
            this.watchlistButton = this.itemView.findViewById<View>(R.id.add_watchlist_button) as ImageView
            this.iconView = this.itemView.findViewById<View>(R.id.icon) as ImageView
            this.extPositionView = this.itemView.findViewById<View>(R.id.ext_pos_holder) as TextView
        }

        override fun onClicked() {
            // -1 is RecyclerView's NO_POSITION, meaning the holder has no current adapter row, so
            // the tap is ignored.
            if (this.adapterPosition != -1) {
                // Contract rows must hold a ContractGroupItem whose first child is a
                // DerivativeItem; that child's contract goes to the activity with no watchlist
                // change.
                val item = this.adapter.getItemAt(this.adapterPosition) as ContractGroupItem
                val chain = item.underlying
                val contract = (item.children[0] as DerivativeItem).contract
                (adapter as ImpactSearchAdapter).notifyDerivativeClicked(chain, contract, QuickAddToWatchlist.NONE)
            }
        }

        override fun bind(item: Any) {
            bind(item as ContractListItem?)
        }

        fun bind(item: ContractListItem?) {
            // ContractViewHolder is only created for view type 0, so its item is cast to
            // ContractGroupItem.
            val groupItem = item as ContractGroupItem
            val companyName = groupItem.companyName
            val symbol = groupItem.symbol
            val conid = groupItem.underlyingConid

            this.loadCompanyLogo(conid)

            var primaryDescription = groupItem.primaryDescription
            // With no primary description, the conid's string stands in, so the ContractDescriptor
            // built below still gets text; for example, conid 265598 gives "265598".
            if (primaryDescription == null) {
                primaryDescription = conid.toString()
            }

            // The result only chooses how the symbol is drawn below; it depends on the exchange,
            // contract id, extPosition, primary category and whether the descriptor has legs.
            val isContractTradable = OrderPolicy.checkEligibility(true, groupItem.exchange,
                groupItem.contractId, null,
                    groupItem.extPosition, groupItem.primaryCategory,
                ContractDescriptor(primaryDescription).hasLegs()
            )

            // Eligible rows show the exchange as a small second part beside the symbol, and other
            // rows show the bare symbol; both are wrapped for bidirectional text.
            if (isContractTradable) {
                symbolView.setText(
                    BaseUIUtil.bidiWrapDefault(
                        OrderPolicy.combineWithSmallSecondPart(
                            symbolView.context,
                            symbol, groupItem.exchange
                        )
                    )
                )
            } else {
                symbolView.setText(BaseUIUtil.bidiWrapDefault(symbol))
            }
            descriptionView.setText(companyName)

            BaseUIUtil.setStatusText(this.extPositionView, groupItem.extPosition)

            // The toggle needs three things: the first derivative is highlighted, at least one
            // watchlist page exists and the underlying is not single-selection. In any other case
            // it is hidden.
            val isHighlighted = (groupItem.children[0] as DerivativeItem).isHighlighted
            if (isHighlighted) {
                val watchlistBottom: QuotePagePersistentItem?

                // The user store's pages of the watchlist type.
                val watchlists = WatchlistToCcpStorageMgr.getWatchlistsOfType(QuotePageType.WATCHLIST)
                if (watchlists.isNotEmpty() && !groupItem.underlying.isSingleSelection()) {
                    watchlistButton.setVisibility(View.VISIBLE)

                    // Only the first watchlist page is checked against and toggled.
                    watchlistBottom = watchlists.first() as QuotePagePersistentItem
                    @Suppress("UNCHECKED_CAST")
                    val watchlistFilters = watchlistBottom.filters as List<QuotePersistentItem>
                    // The listener is set on every bind because recycled holders move between
                    // rows.
                    watchlistButton.setOnClickListener(View.OnClickListener { view: View? -> onWatchlistClicked(view) })

                    // The probe item uses the row's descriptor and exchange, and containsMatch
                    // compares it with the page's filters.
                    val q = QuotePersistentItem(
                        ContractDescriptor(primaryDescription)
                    )
                    q.setTradeClass(groupItem.exchange)
                    // A match means a tap will remove the contract, so the button shows a check
                    // and REMOVE; otherwise it shows an add icon and ADD, each with a matching
                    // content description.
                    if (WatchlistUtils.containsMatch(q, watchlistFilters)) {
                        watchlistButton.setImageResource(R.drawable.ic_select_checked)
                        this.watchlistAction = QuickAddToWatchlist.REMOVE

                        watchlistButton.setContentDescription(L10n.getString(R.string.REMOVE_FROM_WATCHLIST))
                    } else {
                        watchlistButton.setImageResource(R.drawable.ic_select_add)
                        this.watchlistAction = QuickAddToWatchlist.ADD

                        watchlistButton.setContentDescription(L10n.getString(R.string.IMPACT_ADD_TO_WATCHLIST))
                    }
                } else {
                    watchlistButton.setVisibility(View.GONE)
                }
            } else {
                watchlistButton.setVisibility(View.GONE)
            }
        }

        fun loadCompanyLogo(conid: Int?) {
            // without a conid the empty company logo is shown
            if (!MessageUtils.isNullOrZero(conid)) {
                // The logo is requested as MARK_SMALL, with the icon view's hash code passed as a
                // key; the callback hands the bitmap to setLogoBitmap.
                CompanyLogoLoader.getInstance().loadLogoForConid(
                    conid,
                    CompanyLogoLoader.CompanyLogoType.MARK_SMALL, this.iconView.hashCode()
                ) { bitmap: Bitmap? -> ContractViewHolder.Companion.setLogoBitmap(this, bitmap) }
            } else {
                // A null or zero conid shows the empty-company drawable at once, without calling
                // the loader.
                this.iconView.setImageResource(R.drawable.logo_empty_company)
            }
        }

        private fun onWatchlistClicked(view: View?) {
            // Same NO_POSITION guard as onClicked, so a tap on a holder with no current row is
            // dropped.
            if (this.adapterPosition != -1) {
                val item = this.adapter.getItemAt(this.adapterPosition) as ContractGroupItem
                val chain = item.underlying
                // The action sent is the one decided at the last bind, which is the state before
                // this tap; the announcement below uses it too, so ADD announces
                // X_ADDED_TO_WATCHLIST with the row's symbol.
                val contract = (item.children[0] as DerivativeItem).contract
                (adapter as ImpactSearchAdapter).notifyDerivativeClicked(chain, contract, watchlistAction)

                if (view != null) {
                    view.announceForAccessibility(
                        L10n.getFormattedString(
                            if (watchlistAction== QuickAddToWatchlist.ADD)
                                R.string.X_ADDED_TO_WATCHLIST
                            else R.string.X_REMOVED_FROM_WATCHLIST, item.symbol
                        )
                    )
                }
            }
        }

        companion object {
            private fun setLogoBitmap(mHolder: ContractViewHolder, bitmap: Bitmap?) {
                // A null bitmap shows the empty-company drawable, so once the callback runs the
                // icon does not keep a previous row's bitmap.
                if (bitmap != null) {
                    mHolder.iconView.setImageBitmap(bitmap)
                } else {
                    mHolder.iconView.setImageResource(R.drawable.logo_empty_company)
                }
            }
        }
    }

    class HeaderViewHolder(group: ViewGroup?, inflater: LayoutInflater, adapter: ImpactSearchAdapter) :
        BindableViewHolder(
        inflater.inflate(R.layout.impact_search_header, group, false),
        adapter
    ) {
        val stockTitleView: TextView
        val watchView: View

        init {
            this.stockTitleView = this.itemView.findViewById<View>(R.id.stock) as TextView
            this.watchView = this.itemView.findViewById<View>(R.id.watch)
        }

        override fun bind(item: Any) {
            bind(item as ContractListItem?)
        }

        fun bind(item: ContractListItem?) {
            // The title comes from ResourceStrings.resourceString and is the same on every bind.
            stockTitleView.setText(ResourceStrings.resourceString)
            // The header item is assumed to be a FlagRow, and its isFlag shows the watch view;
            // INVISIBLE rather than GONE keeps the view's space in the layout either way.
            this.watchView.setVisibility(if ((item != null) && (item as FlagRow).isFlag) View.VISIBLE else View.INVISIBLE)
        }
    }

    fun notifyDerivativeClicked(
        chain: OptionChain?,
        derivative: ContractDetails?, watchlistAction: QuickAddToWatchlist?
    ) {
        // Single route to the activity for both row taps (action NONE) and watchlist toggles.
        activity.onDerivativeClicked(chain, derivative, watchlistAction)
    }
    //endregion
}
