/*
 * Binds a partitioned-portfolio subsection row that can offer an invest button, a go-to-invest
 * panel, a partition logo and a position-count subtitle. bindRow first lets the base holder bind.
 * It then styles the background and decides through isInvestActionShown and isInvestVisible which
 * invest controls appear. Last, it fills the logo and subtitle from PartitionDataCache by the
 * subsection's conid. The invest button's click reaches openInvestments, which relies on investRow
 * having been stored by bindRow.
 */
package app.partition.ui

import android.graphics.Bitmap
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import app.compat.AndroidResources
import app.files.ImageLoader
import app.ia.IAPortfolioUtils
import app.logo.IAPartitionLogoLoader
import app.logo.PartitionDataCache
import app.partitioned.CymeRexRow
import app.root.UiHelper
import cymerex.ui.SubsectionViewHolder
import sab.gt.app.R
import sab.gt.shared.activity.partitions.CymeRexRowType
import text.CoreUtils

open class ImpactPositionHolder(rowView: View) : SubsectionViewHolder(rowView)
{
    var investButton: Button? = null
    var investRow: CymeRexRow.SubsectionRow? = null
    var investPanel: View? = null
    var logoView: ImageView? = null
    var subtitleView: TextView? = null
    
    companion object
    {
        fun onInvestClick(thisClicked: ImpactPositionHolder, view: View)
        {
            thisClicked.openInvestments()
        }
        
        fun onGoToIaClick(thisClicked: View, view: View)
        {
            IAPortfolioUtils.openInvestActivity(thisClicked.context)
        }
        
        // Hides the logo view when decoding yields no bitmap, so a failed load takes no space.
        // logoView!! throws if the layout had no logo view.
        fun onLogoLoaded(thisApply: ImpactPositionHolder, bitmap: Bitmap?)
        {
            thisApply.logoView!!.setImageBitmap(bitmap)
            thisApply.logoView!!.visibility = if (bitmap != null) View.VISIBLE else View.GONE
        }
    }
    
    init
    {
        investButton = itemView.findViewById(R.id.ia_invest)
        investButton?.setOnClickListener(View.OnClickListener { view -> onInvestClick(this, view) })
        // The go-to-invest view is optional in the layout. Its click opens the invest screen from
        // that view's context.
        val goToIa = itemView.findViewById<View?>(R.id.go_to_ia)
        if (goToIa != null) {
            goToIa.setOnClickListener(View.OnClickListener { view -> onGoToIaClick(goToIa, view) })
        }
        investPanel = itemView.findViewById<View?>(R.id.go_to_ia_panel)
        logoView = itemView.findViewById(R.id.ia_partition_logo)
        subtitleView = itemView.findViewById(R.id.ia_subsection_subtitle)
    }
    
    fun openInvestments()
    {
        // Reads the subsection stored by bindRow when the invest action was shown. The !! throws
        // if none was stored.
        IAPortfolioUtils.openInvest((investRow as CymeRexRow.GroupRow?)!!.conid())
    }
    
    /**
     * Returns true only when the subsection is expanded and not last in its group. On top of that,
     * either the loader is initialized and the partition id is one of two fixed ids, or the
     * subsection's divider offers investing.
     */
    fun isInvestVisible(subsection: CymeRexRow.SubsectionRow?): Boolean
    {
        if (subsection != null && subsection.isExpanded() && !subsection.isLastInGroup()) {
            if (IAPortfolioUtils.initialized && (subsection.partitionId() == "DU54508.AllTop10Bottom101" || subsection.partitionId() == "DUC00074.Core")) {
                return true
            } else {
                val divider: CymeRexRow.PartitionDividerDataImpl? = subsection.divider()
                if (divider != null && divider.hasInvestOption()) {
                    return true
                }
            }
        }
        return false
    }
    
    override fun shouldTintImage(): Boolean
    {
        return false
    }
    
    override fun findRowView(root: View?, rowType: Int): View
    {
        return rowView
    }
    
    /**
     * Apart from two fixed partition ids while the loader is initialized, the action shows only
     * for a subsection that has a target whose value is exactly the string "0". A target of "25",
     * or no target at all, hides it.
     */
    fun isInvestActionShown(subsection: CymeRexRow.SubsectionRow?): Boolean
    {
        if ((IAPortfolioUtils.initialized && (subsection!!.partitionId() == "DU54508.AllTop10Bottom101" || subsection.partitionId() == "DUC00074.MrktCpTp10Bttm0"))
        ) {
            return true
        }
        
        if (subsection != null && subsection.hasTarget()) {
            return CoreUtils.stringsEqual(subsection.targetValue(), "0")
        } else {
            return false
        }
    }
    
    override fun bindRow(pRow: CymeRexRow, rowType: CymeRexRowType?): View
    {
        val view: View = super.bindRow(pRow, rowType)
        val subsection = pRow.subsection
        // A disabled subsection is styled as last. An expanded disabled row therefore gets the
        // plain row background instead of the section-bottom one.
        val isLast = subsection.isDisabled() || subsection.isLastInGroup()
        val isExpanded = subsection.isExpanded()
        
        rowView.setBackgroundResource(if (isExpanded && !isLast) R.drawable.impact_partitioned_portfolio_section_bottom else R.drawable.impact_partitioned_portfolio_row_bg)
        rowView.setEnabled(!subsection.isDisabled())
        
        val isInvestActionShown = isInvestActionShown(subsection)
        if (isInvestActionShown) {
            investButton!!.visibility = View.VISIBLE
            investRow = subsection
        } else {
            investButton!!.visibility = View.GONE
        }
        
        // The fixed row and the colored image give way to the invest button: when the button
        // shows, both of them are gone.
        UiHelper.setVisibleOrGone(fixedRow, !isInvestActionShown)
        UiHelper.setVisibleOrGone(coloredImage, !isInvestActionShown)
        
        if (isInvestVisible(subsection)) {
            investPanel!!.visibility = View.VISIBLE
        } else {
            investPanel!!.visibility = View.GONE
        }
        
        val conid = subsection.conid()
        // Logo and subtitle show only for a non-blank conid that has cached partition data; in
        // every other case both are hidden. The logo's final visibility is settled later by
        // onLogoLoaded.
        if (CoreUtils.isNotBlank(conid)) {
            val dataCache = PartitionDataCache
            val data = dataCache.getPartitionData(conid!!)
            if (data != null) {
                val loader: ImageLoader = IAPartitionLogoLoader.imageLoader
                loader.getImage(data.getIconUrl(), logoView?.hashCode() ?: 0) { bitmap -> onLogoLoaded(this, bitmap) }
                
                subtitleView!!.text = AndroidResources.getFormattedString(R.string.IMPACT_X_POSITIONS, data.getPositionCount())
                subtitleView!!.visibility = View.VISIBLE
            } else {
                logoView!!.visibility = View.GONE
                subtitleView!!.visibility = View.GONE
            }
        } else {
            logoView!!.visibility = View.GONE
            subtitleView!!.visibility = View.GONE
        }
        
        return view
    }
    
    /**
     * Drops everything up to and including the first ": " of the title.
     */
    override fun adjustTitle(name: String?): String
    {
        // For example, "Fund: Growth" becomes "Growth". A title with no ": ", or a null title,
        // goes to the base implementation.
        if (name != null) {
            val colonIdx = name.indexOf(": ")
            if (colonIdx != -1) {
                return name.substring(colonIdx + 2)
            }
        }
        
        return super.adjustTitle(name)
    }
}
