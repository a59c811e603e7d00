/*
 * Inflates the portfolio list title into the given ViewStub and exposes its info icon. The title
 * text depends on whether the current account is a swap account. A ViewStub inflates only once, so
 * each stub supports one instance.
 */
package app.partition.ui

import android.view.View
import android.view.ViewStub
import android.widget.ImageView
import android.widget.TextView
import control.Control
import sab.gt.app.R

class PortfolioListTitle(container: ViewStub)
{
    val infoIcon: ImageView
    
    init
    {
        container.layoutResource = R.layout.impact_portfolio_list_title
        val inflate = container.inflate()
        (inflate.findViewById<View>(R.id.list_title) as TextView).setText(if (Control.getInstance().currentAccount().isSwapAccount()) R.string.IMPACT_SWAP_HOLDINGS else R.string.IMPACT_PORTFOLIO_LISTTITLE_MULTIACCOUNT)
        infoIcon = inflate.findViewById<View>(R.id.info_icon) as ImageView
    }
}
