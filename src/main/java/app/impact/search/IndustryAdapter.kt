/*
 * Shows a selectable list of industries in a RecyclerView, each row holding the industry's name
 * and an icon picked from its icon code. setIndustries replaces the list as a whole, and selection
 * state comes from SelectionAdapter: each bind applies the selected state before it fills the row.
 * Industries are matched by id alone, so position lookups and selectIndustryByCode treat two
 * entries with the same id as the same industry.
 */
package app.impact.search

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.shared.ui.SelectionAdapter
import sab.gt.app.R

class IndustryAdapter(context: Context, maxSelection: Int) :
    SelectionAdapter<IndustryAdapter.Industry>(maxSelection, 1) {
    private val inflater: LayoutInflater =
        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    private var industries = ArrayList<Industry>()

    /**
     * Equality and hashCode use only id, so entries that differ only in name or icon are equal;
     * indexOfIndustry relies on this through ArrayList.indexOf.
     */
    class Industry(
        val id: String,
        val name: String,
        val icon: String
    ) {
        override fun equals(obj: Any?): Boolean {
            if (this === obj) return true
            if (obj !is Industry) return false
            return id == obj.id
        }

        override fun hashCode(): Int {
            return id.hashCode()
        }
    }

    override fun getItemCount(): Int {
        return industries.size
    }

    override fun getItemAt(pos: Int): Industry {
        return industries[pos]
    }

    override fun getItemPosition(item: Industry?): Int {
        return indexOfIndustry(item)
    }

    /**
     * The row is inflated without attaching it to the parent, because RecyclerView attaches it
     * itself. The holder is given this adapter, which it passes on to SelectionViewHolder.
     */
    override fun onCreateViewHolder(viewgroup: ViewGroup, i: Int): IndustryViewHolder {
        return IndustryViewHolder(
            inflater.inflate(R.layout.industry_recycler_view_item, viewgroup, false)!!, this
        )
    }

    /**
     * Keeps the given list itself rather than a copy, so later changes the caller makes to it show
     * up in the adapter. Every row is then redrawn.
     */
    fun setIndustries(list: ArrayList<Industry>) {
        industries = list
        notifyDataSetChanged()
    }

    /**
     * The base class binds the selected state first, then the name and icon of the item at i are
     * filled in.
     */
    fun bindHolder(industryViewHolder: IndustryViewHolder, i: Int) {
        super.bindSelectedState(industryViewHolder, i)
        industryViewHolder.bind(
            getItemAt(i)
        )
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindHolder(holder as IndustryViewHolder, position)
    }

    /**
     * Returns -1 when the industry is null or not in the list, since indexOf then finds no equal
     * element.
     */
    fun indexOfIndustry(industry: Industry?): Int {
        return industries.indexOf(industry)
    }

    /**
     * Selects the first industry whose id equals code. A null or unknown code leaves the selection
     * unchanged.
     */
    fun selectIndustryByCode(code: String?) {
        for (industry in industries) {
            if (industry.id == code) {
                setSelectedItem(industry)
                break
            }
        }
    }

    /**
     * The row layout must contain both view ids: the findViewById results are assigned to non-null
     * fields, so a missing view makes construction fail.
     */
    class IndustryViewHolder(itemView: View, adapter: SelectionAdapter<*>?) :
        SelectionAdapter.SelectionViewHolder(itemView, adapter) {
        private val nameTextView: TextView = itemView.findViewById(R.id.text)
        private val iconView: ImageView = itemView.findViewById(R.id.image)

        fun bind(industry: Industry) {
            nameTextView.text = industry.name
            iconView.setImageResource(getIconResource(industry.icon))
        }

        /**
         * Matches the icon code exactly, with case counting. For example, "ind_Energy" gives
         * ic_ind_energy, while "ind_energy" falls to the else branch and returns 0, a value no
         * drawable resource has.
         */
        fun getIconResource(iconName: String): Int {
            when (iconName) {
                CBOE_IND_CODE_BASICMATERIALS -> {
                    return R.drawable.ic_ind_basicmaterials
                }

                CBOE_IND_CODE_CONSUMERGOODS -> {
                    return R.drawable.ic_ind_consumergoods
                }

                CBOE_IND_CODE_CONSUMERSERVICES -> {
                    return R.drawable.ic_ind_consumerservices
                }

                CBOE_IND_CODE_CONSUMERSTAPLES -> {
                    return R.drawable.ic_ind_consumerstaples
                }

                CBOE_IND_CODE_ENERGY -> {
                    return R.drawable.ic_ind_energy
                }

                CBOE_IND_CODE_FINANCIALS -> {
                    return R.drawable.ic_ind_financials
                }

                CBOE_IND_CODE_HEALTHCARE -> {
                    return R.drawable.ic_ind_healthcare
                }

                CBOE_IND_CODE_INDUSTRIALS -> {
                    return R.drawable.ic_ind_industrials
                }

                CBOE_IND_CODE_INFRASTRUCTURE -> {
                    return R.drawable.ic_ind_infrastructure
                }

                CBOE_IND_CODE_REAL_ESTATE -> {
                    return R.drawable.ic_ind_real_estate
                }

                CBOE_IND_CODE_SIMILAR -> {
                    return R.drawable.ic_ind_similar
                }

                CBOE_IND_CODE_TECH -> {
                    return R.drawable.ic_ind_tech
                }

                CBOE_IND_CODE_TELECOM -> {
                    return R.drawable.ic_ind_telecom
                }

                CBOE_IND_CODE_UTILITIES -> {
                    return R.drawable.ic_ind_utilities
                }

                else -> {
                    return 0
                }
            }
        }
    }

    /**
     * Icon codes expected in the industry data; each one maps to a single drawable in
     * getIconResource.
     */
    companion object {
        private const val CBOE_IND_CODE_BASICMATERIALS = "ind_BasicMaterials"
        private const val CBOE_IND_CODE_CONSUMERGOODS = "ind_ConsumerGoods"
        private const val CBOE_IND_CODE_CONSUMERSERVICES = "ind_ConsumerServices"
        private const val CBOE_IND_CODE_CONSUMERSTAPLES = "ind_ConsumerStaples"
        private const val CBOE_IND_CODE_ENERGY = "ind_Energy"
        private const val CBOE_IND_CODE_FINANCIALS = "ind_Financials"
        private const val CBOE_IND_CODE_HEALTHCARE = "ind_Healthcare"
        private const val CBOE_IND_CODE_INDUSTRIALS = "ind_Industrials"
        private const val CBOE_IND_CODE_INFRASTRUCTURE = "ind_Infrastructure"
        private const val CBOE_IND_CODE_REAL_ESTATE = "real_estate"
        private const val CBOE_IND_CODE_SIMILAR = "ind_similar"
        private const val CBOE_IND_CODE_TECH = "ind_Tech"
        private const val CBOE_IND_CODE_TELECOM = "ind_Telecom"
        private const val CBOE_IND_CODE_UTILITIES = "ind_Utilities"
    }
}
