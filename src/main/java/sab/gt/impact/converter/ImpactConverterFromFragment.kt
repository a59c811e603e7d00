/*
 * Lists the balances the user can convert from, as the FROM step of the currency converter.
 * adapter() and refreshAdapter() pass the subscription's supported and unsupported balances and
 * its header currency to FromAdapter. A tapped balance is stored on the host activity's
 * subscription, which then loads the next workflow fragment. FromAdapter puts a top row before the
 * lists: a header, or an empty-state row naming the header currency. A second header comes before
 * the unsupported balances, and FromAdapter maps row positions back to list indices.
 */
package sab.gt.impact.converter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.compat.AndroidResources
import app.currency.CashBalance
import app.shared.ui.component.LinkTextView
import app.shared.util.BaseUIUtil
import app.shared.util.LinksUtils
import flags.FlagImageLoader
import sab.gt.app.R
import utils.NumberUtils

class ImpactConverterFromFragment : ImpactConverterSelectorFragment<ImpactConverterFromFragment.FromAdapter>() {

    /**
     * Created in adapter(); refreshAdapter updates this same instance, so it must not run before
     * adapter() has.
     */
    private lateinit var m_adapter: FromAdapter

    override fun title(): String {
        return AndroidResources.getString(R.string.IMPACT_CONVERT_FROM_WHICH)
    }

    override fun type(): ImpactConverterBaseFragment.Type {
        return ImpactConverterBaseFragment.Type.FROM
    }

    override fun adapter(subscription: ImpactCurrencyConverterSubscription): FromAdapter {
        m_adapter = FromAdapter(
            context,
            subscription.fromCurrenciesSupported(),
            subscription.fromCurrenciesUnsupported()
        )
        m_adapter.setHeaderCurrency(subscription.headerCurrency)
        // Item holders created later get this listener in onCreateViewHolder.
        m_adapter.selectorListener = m_clickListener
        return m_adapter
    }

    override fun layoutManager(): RecyclerView.LayoutManager {
        return LinearLayoutManager(context)
    }

    /**
     * Does nothing unless hosted by ImpactCurrencyConverterActivity; the choice is stored on its
     * subscription before the next workflow fragment is loaded.
     */
    override fun onCurrencySelected(currency: CashBalance) {
        if (activity is ImpactCurrencyConverterActivity) {
            (activity as ImpactCurrencyConverterActivity).subscription.selectCurrency(currency)
            (activity as ImpactCurrencyConverterActivity).loadWorkflowElementFragment()
        }
    }

    override fun refreshAdapter(subscription: ImpactCurrencyConverterSubscription) {
        m_adapter.setItems(
            subscription.fromCurrenciesSupported(),
            subscription.fromCurrenciesUnsupported()
        )
        m_adapter.setHeaderCurrency(subscription.headerCurrency)
        // The lists and the header currency are read only during binding, so every row is rebound
        // after both are replaced.
        m_adapter.notifyDataSetChanged()
    }
    class FromAdapter constructor(context: Context?, supported: Collection<CashBalance>, unsupported: Collection<CashBalance>) :
        ConverterListAdapter(context, supported, unsupported) {

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): ItemViewHolder {
            // Only TYPE_ITEM holders get the selector listener.
            return when (viewType) {
                TYPE_SUPPORTED_HEADER -> {
                    ItemViewHolder(
                        inflater.inflate(
                            R.layout.impact_converter_header_supported,
                            parent,
                            false
                        )
                    )
                }

                TYPE_UNSUPPORTED_HEADER -> {
                    val v = inflater.inflate(
                        R.layout.impact_converter_header_unsupported,
                        parent,
                        false
                    )
                    // the label is set in onBindViewHolder, for the header currency of each bind
                    ItemViewHolder(v)
                }

                TYPE_EMPTY_OF_SUPPORTED -> {
                    val view =
                        inflater.inflate(
                            R.layout.impact_converter_from_no_supported,
                            parent,
                            false
                        )
                    FlagViewHolder(view)
                }

                TYPE_ITEM -> {
                    val view =
                        inflater.inflate(R.layout.impact_converter_from_item, parent, false)
                    BalanceViewHolder(view).also { it.setListener(selectorListener) }
                }

                else -> throw IllegalArgumentException("ImpactConverterFromFragment.onCreateViewHolder() is called with an unknown viewType = $viewType")
            }
        }

        override fun onBindViewHolder(
            holder: ItemViewHolder,
            position: Int
        ) {
            when (val type = getItemViewType(position)) {
                // The supported header has a fixed layout and needs no binding.
                TYPE_SUPPORTED_HEADER -> {

                }

                TYPE_UNSUPPORTED_HEADER -> {
                    // Rebuilt on every bind from the header currency's symbol; a null currency
                    // passes a null symbol to the format string. The HTML becomes a spannable,
                    // underlines are removed, and a link tap calls LinksUtils.openFaqByIndex.
                    holder.itemView.findViewById<LinkTextView>(R.id.unsupported_label).apply {
                        setText(
                            BaseUIUtil.htmlToSpanned(
                                AndroidResources.getFormattedString(
                                    R.string.IMPACT_UNSUPPORTED_LABEL_WITH_LINK,
                                    currency?.symbol
                                )
                            ),
                            TextView.BufferType.SPANNABLE
                        )
                        stripUnderLines()
                        linkClickCallback({ LinksUtils.openFaqByIndex("fxconv_pairs", R.string.FX_CONV_SUPPORTED_PAIRS) }, true)
                    }
                }

                TYPE_EMPTY_OF_SUPPORTED -> {
                    // With no header currency the row stays as inflated; otherwise it is bound
                    // with enableText false.
                    currency?.let {
                        holder.bind(it, false)
                    }
                }

                TYPE_ITEM -> {
                    // skip the header rows placed before this item
                    val correctPosition = position - if (position > supportedItems.size + 1) 2 else 1
                    super.onBindViewHolder(holder, correctPosition)
                }

                else -> throw IllegalArgumentException("ImpactConverterFromFragment.onBindViewHolder() is called with an unknown viewType = $type")
            }
        }

        /**
         * The top row is counted even with no supported items, because it then shows the
         * empty-state row.
         */
        override fun getItemCount(): Int {
            // items plus one header, or two when unsupported items exist
            return super.getItemCount() + (if (unsupportedItems.size > 0) 2 else 1)
        }

        override fun getItemViewType(position: Int): Int {
            when {
                // With no supported items, position 1 equals supportedItems.size + 1, so the
                // unsupported header directly follows the empty-state row and items start at
                // position 2.
                position == 0 -> return if (supportedItems.size > 0) TYPE_SUPPORTED_HEADER else TYPE_EMPTY_OF_SUPPORTED
                position == supportedItems.size + 1 -> return TYPE_UNSUPPORTED_HEADER
                else -> return TYPE_ITEM
            }
        }

        /**
         * Empty-state row, showing the flag of the bound balance and a message naming its symbol.
         */
        class FlagViewHolder constructor(itemView: View) : ItemViewHolder(itemView) {
            private val flag: ImageView = itemView.findViewById(R.id.flag)
            private val text: TextView = itemView.findViewById(R.id.text)

            /**
             * The message is set even for a null item, using a null symbol; the flag is requested
             * only when both the item and its symbol are non-null.
             */
            override fun bind(item: CashBalance?, enableText: Boolean) {
                super.bind(item, enableText)
                item?.let {
                    it.symbol?.apply {
                        FlagImageLoader.getInstance()
                            .getImage(FlagImageLoader.toImageFileName(this), flag.hashCode()) { result ->
                                flag.setImageBitmap(result)
                            }
                    }
                }
                text.text = AndroidResources.getFormattedString(
                    R.string.IMPACT_YOU_DONT_HAVE_ANY_CURRENCIES,
                    item?.symbol
                )
            }
        }

        class BalanceViewHolder constructor(itemView: View) : ConverterItemViewHolder(itemView) {
            private val balance: TextView = itemView.findViewById(R.id.balance)

            /**
             * Here enableText only changes the amount's enabled state; a null item blanks the
             * amount.
             */
            override fun bind(item: CashBalance?, enableText: Boolean) {
                super.bind(item, enableText)
                if (item != null) {
                    balance.text = NumberUtils.DEFAULT_FORMAT.format(item.amount)
                    balance.isEnabled = enableText
                } else {
                    balance.text = ""
                }
            }
        }

        companion object {
            /**
             * Private to this adapter; onCreateViewHolder and onBindViewHolder throw
             * IllegalArgumentException for any other value.
             */
            private const val TYPE_SUPPORTED_HEADER = 0
            private const val TYPE_UNSUPPORTED_HEADER = 1
            private const val TYPE_EMPTY_OF_SUPPORTED = 2
            private const val TYPE_ITEM = 3
        }

        /**
         * Set through setHeaderCurrency and read only while binding the unsupported header and the
         * empty-state row, so a change shows only after those rows are rebound.
         */
        private var currency: CashBalance? = null

        fun setHeaderCurrency(currency: CashBalance?) {
            this.currency = currency
        }
    }

}
