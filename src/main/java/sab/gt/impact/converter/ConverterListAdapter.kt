/*
 * Shows currencies in one scrolling list where supported entries take the first positions and
 * unsupported ones follow, drawn disabled. setItems copies and sorts both inputs and requests
 * their flag images. bindItem turns a position into an item and an enabled flag, then hands both
 * to the holder's bind, which subclasses may override. A flag-loader listener posts
 * notifyDataSetChanged to the main thread so that rows rebind and ask for their images again.
 * Subclasses create the holders, and selectorListener has to be assigned before anything reads it.
 */
package sab.gt.impact.converter

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.converter.CurrencyAdapter
import app.currency.CashBalance
import flags.FlagImageLoader
import ixrivik.IxriVik
import sab.gt.app.R
import sab.gt.impact.converter.ImpactConverterSelectorFragment.ClickListener
import app.shared.util.BaseUIUtil
import text.CoreUtils
import java.util.Collections

/**
 * Lists currencies with supported ones first, then unsupported ones shown disabled. Each list is
 * sorted by CurrencyAdapter.currencyOrder, and flags are redrawn when the flag loader reports a
 * file change.
 */
abstract class ConverterListAdapter(
    context: Context?,
    supported: Collection<CashBalance?>,
    unsupported: Collection<CashBalance?>
) :
    RecyclerView.Adapter<ConverterListAdapter.ItemViewHolder>() {
    /**
     * Always assigned by setItems, which init calls, so the lists exist once construction ends.
     */
    lateinit var m_itemListSupported: ArrayList<CashBalance?>
    lateinit var m_itemListUnsupported: ArrayList<CashBalance?>
    val inflater: LayoutInflater

    /**
     * Returns whichever list is current; setItems swaps in new list objects, so a reference kept
     * from an earlier call still points at the old list.
     */
    val supportedItems: List<CashBalance?>
        get() = m_itemListSupported
    val unsupportedItems: List<CashBalance?>
        get() = m_itemListUnsupported

    // Must be set before it is read.
    lateinit var selectorListener: ClickListener
    /**
     * Loader callbacks are posted here so that the adapter is notified on the main thread,
     * whichever thread the callback comes from.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private val changeListener =
        IxriVik.LoaderListener { fileName: String?, relativePath: String? ->
            scheduleRefresh(
                this,
                fileName,
                relativePath
            )
        }

    /**
     * setItems runs before the listener is registered, so a refresh never finds the lists
     * uninitialized.
     */
    init {
        inflater = LayoutInflater.from(context)
        setItems(supported, unsupported)
        FlagImageLoader.getInstance().addListener(changeListener)
    }

    /**
     * Works on copies, so later changes to the caller's collections cannot reorder the adapter. It
     * does not notify by itself; a caller that uses it after construction must notify. Every entry
     * must be non-null, because the preload loops dereference each one with !!.
     */
    fun setItems(
        supported: Collection<CashBalance?>,
        unsupported: Collection<CashBalance?>
    ) {
        this.m_itemListSupported = ArrayList<CashBalance?>(
            supported
        )
        this.m_itemListUnsupported = ArrayList<CashBalance?>(
            unsupported
        )
        // Sorting happens before binding, so positions follow currencyOrder rather than the input
        // order.
        @Suppress("UNCHECKED_CAST")
        val order = CurrencyAdapter.currencyOrder as Comparator<in CashBalance?>
        Collections.sort(this.m_itemListSupported, order)
        Collections.sort(this.m_itemListUnsupported, order)
        // Requests each flag under the file name that toImageFileName derives from the symbol,
        // which is the same name bind later passes to getImage.
        for (currency in this.m_itemListSupported) {
            FlagImageLoader.getInstance().preload(FlagImageLoader.toImageFileName(currency!!.getSymbol()))
        }
        for (currency in this.m_itemListUnsupported) {
            FlagImageLoader.getInstance().preload(FlagImageLoader.toImageFileName(currency!!.getSymbol()))
        }
    }

    /**
     * With 3 supported and 2 unsupported items, positions 0 to 2 are supported and enabled,
     * position 3 maps to unsupported index 0, position 4 to index 1, and position 5 or beyond
     * binds null.
     */
    open fun bindItem(holder: ItemViewHolder, position: Int) {
        val item: CashBalance?
        val enabled: Boolean

        if (position < m_itemListSupported!!.size) {
            item = m_itemListSupported!!.get(position)
            enabled = true
        } else if (position < m_itemListSupported!!.size + m_itemListUnsupported!!.size) {
            item = m_itemListUnsupported!!.get(position - m_itemListSupported!!.size)
            enabled = false
        } else {
            item = null
            enabled = false
        }
        holder.bind(item, enabled)
    }

    /**
     * Covers both lists, so the disabled entries scroll below the supported ones.
     */
    override fun getItemCount(): Int {
        return m_itemListSupported!!.size + m_itemListUnsupported!!.size
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        bindItem(holder, position)
    }

    /**
     * The base bind does nothing, so a holder that does not override it shows no data.
     */
    open class ItemViewHolder : RecyclerView.ViewHolder {
        constructor(view: View) : super(view)

        open fun bind(item: CashBalance?, enabled: Boolean) {
        }
    }

    open class ConverterItemViewHolder(itemView: View) : ItemViewHolder(itemView), View.OnClickListener {
        /**
         * These ids must exist in the inflated layout; otherwise assigning null to a non-null
         * property throws while the holder is built.
         */
        val flagView: ImageView = itemView.findViewById<ImageView>(R.id.flag)
        val shortNameView: TextView = itemView.findViewById<TextView>(R.id.short_name)
        val longNameView: TextView = itemView.findViewById<TextView>(R.id.long_name)

        private var listener: ClickListener? = null
        private var item: CashBalance? = null
        private var enabled = true

        init {
            itemView.setOnClickListener(this)
        }

        private fun applyFlag(picture: Bitmap?) {
            flagView.setImageBitmap(picture)
        }

        /**
         * Stores the item and its enabled state for onClick, hides the long name when it is blank,
         * and dims the flag to 0.4 alpha on disabled rows. A null item clears both texts and the
         * flag.
         */
        override fun bind(item: CashBalance?, enabled: Boolean) {
            itemView.setEnabled(enabled)
            this.item = item
            this.enabled = enabled
            if (item != null) {
                shortNameView.setText(item.getSymbol())
                val longName = item.getDisplayName()
                longNameView.setText(longName)
                BaseUIUtil.setVisibleOrGone(longNameView, CoreUtils.isNotBlank(longName))

                val pngName = FlagImageLoader.toImageFileName(item.getSymbol())

                FlagImageLoader.getInstance().getImage(pngName, flagView.hashCode()) {
                    picture: Bitmap? -> this.applyFlag(picture)
                }
                if (enabled) {
                    flagView.setAlpha(1.0f)
                } else {
                    flagView.setAlpha(.4f)
                }
            } else {
                shortNameView.setText("")
                longNameView.setText("")
                flagView.setImageDrawable(null)
            }
            shortNameView.setEnabled(enabled)
            longNameView.setEnabled(enabled)
        }

        fun setListener(listener: ClickListener) {
            this.listener = listener
        }

        /**
         * Clicks are ignored on disabled rows and before setListener is called; a row bound past
         * the end of both lists passes null.
         */
        override fun onClick(view: View) {
            if (listener != null && enabled) {
                listener!!.onCurrencyPicked(item)
            }
        }
    }

    companion object {
        /**
         * Every change the loader reports refreshes the whole list, whatever file it names.
         */
        private fun scheduleRefresh(adapter: ConverterListAdapter, fileName: String?, relativePath: String?) {
            adapter.mainHandler.post(Runnable {
                refreshData(adapter)
            })
        }

        private fun refreshData(adapter: ConverterListAdapter) {
            adapter.notifyDataSetChanged()
        }
    }
}
