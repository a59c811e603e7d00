/*
 * Shows a currency flag and a description in the symbol header cell of a portfolio row.
 * updateIconVisibility decides whether a flag appears. When it does, it registers imageListener,
 * asks the shared flag loader for the file and loads the bitmap at once. When the loader later
 * reports the file, the listener loads the bitmap again. onLogoDecoded sets the image and
 * unregisters the listener. bindDescription uses a base-currency request for total-value rows and
 * the currency's display name for all other rows.
 */
package app.partition.ui

import android.graphics.Bitmap
import android.view.View
import android.widget.TextView
import app.compat.AndroidResources
import app.currency.AvailableCurrenciesManager
import app.files.ImageLoader
import flags.FlagImageLoader
import contract.Currency
import portfolio.PortfolioItem
import ixrivik.IxriVik
import sab.gt.app.R
import app.shared.ui.table.ColumnBase
import app.shared.util.BaseUIUtil
import app.shared.util.ContractUiUtils

class CurrencyLogoColumn(tag: String?, gravity: Int, val isEnabledFlagFeature: Boolean) : SymbolHeaderCell(tag, gravity)
{
    inner class LogoViewHolder(itemView: View) : SymbolHeaderCell.ViewHolder(itemView)
    {
        /**
         * Loads the flag again once the loader reports the file.
         */
        val imageListener: IxriVik.LoaderListener = object : IxriVik.LoaderListener
        {
            override fun onFileReady(url: String?, name: String?)
            {
                loadLogo(url!!)
            }
        }
        
        override fun updateIconVisibility(pRow: PortfolioItem)
        {
            val currency = pRow.position?.currency
            
            if (addInfoLayout != null) {
                BaseUIUtil.setVisibleOrGone(addInfoLayout, true)
            }
            BaseUIUtil.setVisibleOrGone(currencyFlag, false)
            
            val isTotalValue = Currency.isTotalValue(currency)
            if (addInfoLayout != null) {
                BaseUIUtil.setVisibleOrGone(addInfoLayout, false)
            }
            // The flag shows only for a row that is not a total value while the feature is on. In
            // every other case its drawable is cleared, so the view holds no earlier flag.
            BaseUIUtil.setVisibleOrGone(currencyFlag, !isTotalValue && isEnabledFlagFeature)
            if (isTotalValue || !isEnabledFlagFeature) {
                currencyFlag?.setImageDrawable(null)
            } else {
                val fil: ImageLoader = FlagImageLoader.getInstance()
                fil.addListener(imageListener)
                fil.requestImage(FlagImageLoader.toImageFileName(currency))
                // currency!! throws if the currency is null at this point.
                loadLogo(currency!!)
            }
        }
        
        /**
         * Turns the currency into the flag file name and asks the loader for it, passing the flag
         * view's hash code, or 0 when there is no flag view. The result goes to onLogoDecoded.
         */
        fun loadLogo(currency: String)
        {
            val fil: ImageLoader = FlagImageLoader.getInstance()
            
            fil.getImage(FlagImageLoader.toImageFileName(currency), currencyFlag?.hashCode() ?: 0) { bitmap ->
                onLogoDecoded(bitmap)
            }
        }
        
        /**
         * The bitmap may be null. Removing the listener stops later file-ready reports from
         * reloading this flag.
         */
        fun onLogoDecoded(bitmap: Bitmap?)
        {
            currencyFlag?.setImageBitmap(bitmap)
            FlagImageLoader.getInstance().removeListener(imageListener)
        }
        
        override fun getDisplayText(pRow: PortfolioItem): CharSequence
        {
            return BaseUIUtil.getTotalValueLabel(super.getDisplayText(pRow).toString())
        }
        
        /**
         * For total-value rows the text appears only once the base-currency request answers. The
         * result list is not read, only the manager's base currency. A failure leaves the
         * description unchanged.
         */
        override fun bindDescription(pRow: PortfolioItem, descriptionTf: TextView)
        {
            val currency = pRow.position?.currency
            
            if (Currency.isTotalValue(currency)) {
                AvailableCurrenciesManager.instance.requestBaseCurrencyPairs(object : AvailableCurrenciesManager.AvailableCurrenciesListener()
                {
                    override fun onFailure(error: String?)
                    {}
                    
                    override fun onResult(result: Any?)
                    {
                        onCurrenciesLoaded(result as List<*>?)
                    }
                    
                    fun onCurrenciesLoaded(list: List<*>?)
                    {
                        showDescriptionOnUi(AndroidResources.getFormattedString(R.string.IMPACT_BASE_CURRENCY_PORTFOLIO, AvailableCurrenciesManager.instance.getBaseCurrency()), descriptionTf, true)
                    }
                })
            } else {
                showDescriptionOnUi(ContractUiUtils.getCurrencyDisplayName(currency), descriptionTf, true)
            }
        }
    }
    
    override fun createCell(root: View): ColumnBase
    {
        return LogoViewHolder(root)
    }
}
