/*
 * Provides the selector screen for the currency to convert into, shown as a grid of currency
 * tiles. The base fragment asks this class for an adapter and a layout manager. The adapter is
 * built from the subscription's supported and unsupported target lists, and refreshAdapter reuses
 * it. When both lists are empty, the adapter exposes a single text item, and the span lookup
 * stretches that item over the whole row. Choosing a tile writes the currency into the activity's
 * subscription and lets the activity pick the next workflow step.
 */
package sab.gt.impact.converter

import account.Account
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.compat.AndroidResources
import control.Control
import app.currency.CashBalance
import kotlin.math.max
import sab.gt.app.R
import app.shared.util.BaseUIUtil

class ImpactConverterToFragment : ImpactConverterSelectorFragment<ImpactConverterToFragment.ToCurrencyAdapter>() {
  
  // attributes
  private lateinit var m_adapter: ToCurrencyAdapter
  
  // methods
  override fun adapter(subs: ImpactCurrencyConverterSubscription): ToCurrencyAdapter {
    // Kept in a field because the span lookup and refreshAdapter reuse this same adapter;
    // adapter() has to run before the grid lays out, or the lateinit field is still unset when
    // getSpanSize reads it.
    m_adapter = ToCurrencyAdapter(context, subs.toCurrenciesSupported(), subs.toCurrenciesUnsupported())
    m_adapter.selectorListener = m_clickListener
    return m_adapter
  }
  
  override fun layoutManager(): RecyclerView.LayoutManager {
    // declare the number of columns to show on screen
    val spanCount = if (BaseUIUtil.isPortraitOrientation(context)) 2 else 3
    val layoutManager = GridLayoutManager(context, spanCount)
    // if there are no currencies, the recyclerview contains only the text item,
    // which then takes the whole row instead of a single slot
    layoutManager.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
      override fun getSpanSize(position: Int): Int {
        return when {
          // Returning the full span count (2 in portrait, 3 in landscape) for the lone text item
          // fills the row; every currency tile takes one column.
          !m_adapter.hasCurrencies() -> if (BaseUIUtil.isPortraitOrientation(context)) 2 else 3
          else -> 1
        }
      }
    })
    return layoutManager
  }
  
  override fun onCurrencySelected(currency: CashBalance) {
    // Acts only when hosted by ImpactCurrencyConverterActivity. After the To currency is stored,
    // loadWorkflowElementFragment shows the From selector if no source currency is set yet, and
    // otherwise the converter.
    if (activity is ImpactCurrencyConverterActivity) {
      (activity as ImpactCurrencyConverterActivity).getSubscription().setToCurrency(currency)
      (activity as ImpactCurrencyConverterActivity).loadWorkflowElementFragment()
    }
  }
  
  override fun refreshAdapter(subs: ImpactCurrencyConverterSubscription) {
    // Replaces both lists on the existing adapter and then redraws every item, since the
    // empty-state text item may appear or disappear.
    m_adapter.setItems(subs.toCurrenciesSupported(), subs.toCurrenciesUnsupported())
    m_adapter.notifyDataSetChanged()
  }
  
  override fun title(): String = AndroidResources.getString(R.string.IMPACT_CURRENCY_I_WANT)
  
  override fun type(): ImpactConverterBaseFragment.Type = ImpactConverterBaseFragment.Type.TO
  
  // classes
  class ToCurrencyAdapter(
      val context: Context?,
      supported: Collection<CashBalance>,
      unsupported: Collection<CashBalance>
  ) : ConverterListAdapter(context, supported, unsupported) {
  
    // methods
    fun hasCurrencies(): Boolean = supportedItems.size > 0 || unsupportedItems.size > 0
    
    /**
     * Example: with 0 supported and 0 unsupported currencies the base count is 0, so this reports
     * 1 and position 0 becomes the text item.
     */
    override fun getItemCount(): Int {
      //if there are no items, there is always the "no currencies" text which should be seen
      return max(super.getItemCount(), 1)
    }
  
    override fun getItemViewType(position: Int): Int {
      //the first item is the text item when there are no currencies at all
      return if(position == 0 && !hasCurrencies()) ITEM_TYPE_TEXT else ITEM_TYPE_CURRENCY_ITEM
    }
  
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ConverterListAdapter.ItemViewHolder {
      val viewHolder: ConverterListAdapter.ItemViewHolder
      if (viewType == ITEM_TYPE_CURRENCY_ITEM) {
        val view = inflater.inflate(R.layout.impact_converter_to_item, parent, false)
        //get the height for the item from width and column numbers and set it in the layout params of the view
        val spanCount = if (BaseUIUtil.isPortraitOrientation(context)) 2 else 3
        val margin = AndroidResources.getDimensionPixels(R.dimen.impact_m)
        // The height is one column width minus the impact_m margin, so tiles are roughly square;
        // for example, a parent 1080 px wide in portrait with a 24 px margin gives 540 - 24 = 516
        // px.
        val height = (parent.measuredWidth / spanCount) - margin
        view.layoutParams.height = height
  
        viewHolder = ConverterListAdapter.ConverterItemViewHolder(view)
        viewHolder.setListener(selectorListener)
      } else if (viewType == ITEM_TYPE_TEXT) {
        val view = inflater.inflate(R.layout.impact_converter_to_no_supported, parent, false)
        viewHolder = NoCurrencyViewHolder(view)
      } else {
        // Only the two types returned by getItemViewType are expected, so any other value fails
        // fast.
        throw IllegalArgumentException("ImpactConverterToFragment.onCreateViewHolder() is called with an unknown viewType = $viewType")
      }
      return viewHolder
    }
    
    // classes
    class NoCurrencyViewHolder(itemView: View): ConverterListAdapter.ItemViewHolder(itemView) {
      
      // attributes
      val text = itemView.findViewById(R.id.text) as TextView
      
      //methods
      override fun bind(currency: CashBalance?, enabled: Boolean) {
        // The currency argument is ignored; the text depends only on the current account, which
        // must be non-null here or the !! throws.
        val account = Control.instance().currentAccount!!
        // Group allocations and accounts that are not account-type get a blank item; all other
        // accounts get the no-currency message.
        text.text = when {
          Account.isGroupAllocation(account) ||
              !Account.isAccountTypeAccount(account) -> ""
          else -> AndroidResources.getString(R.string.IMPACT_CONVERTER_NO_CURRENCY)
        }
      }
      
    }
    
    companion object {
      private const val ITEM_TYPE_CURRENCY_ITEM = 0
      private const val ITEM_TYPE_TEXT = 1
    }
  
  }
  
}
