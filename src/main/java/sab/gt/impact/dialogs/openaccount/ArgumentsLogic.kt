/*
 * Builds the list of selling points shown in the account-opening sheets. Each Argument constant
 * pairs an icon and a text resource with its own visibility rule over two flags: whether the user
 * is pro and whether the build is non-standard. ArgumentsAdapter reads both flags once when it is
 * built and keeps the matching constants in declaration order. setupList attaches a fresh adapter
 * to a view tree and hides one view for pro users.
 */
package sab.gt.impact.dialogs.openaccount

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import control.Control
import control.AllowedFeatures as ContractStateHost

import res.Drawables
import res.LayoutIds
import res.StringIds2
import res.ViewIds

internal abstract class ArgumentsLogic {

    /**
     * Every constant must implement isVisible. IMPACT and AWARD_WINNING take opposite values of
     * isNonStandard, so exactly one of them shows, and NO_MINIMUM_BALANCES always shows.
     */
    enum class Argument(internal val iconId: Int, internal val textId: Int) {

        ZERO_COMMISSIONS(Drawables.P2, StringIds2.ud) {
            override fun isVisible(isPro: Boolean, isNonStandard: Boolean) = !isPro
        },
        TRADE_IN_135_MARKETS(Drawables.e1, StringIds2.qd) {
            override fun isVisible(isPro: Boolean, isNonStandard: Boolean) = isPro
        },
        NO_MINIMUM_BALANCES(Drawables.c2, StringIds2.vc) {
            override fun isVisible(isPro: Boolean, isNonStandard: Boolean) = true
        },
        FRACTIONAL_SHARES(Drawables.u1, StringIds2.pd) {
            override fun isVisible(isPro: Boolean, isNonStandard: Boolean) = !isPro
        },
        IMPACT(Drawables.b0, StringIds2.sc) {
            override fun isVisible(isPro: Boolean, isNonStandard: Boolean) = !isNonStandard
        },
        AWARD_WINNING(Drawables.Y0, StringIds2.Nb) {
            override fun isVisible(isPro: Boolean, isNonStandard: Boolean) = isNonStandard
        };

        internal abstract fun isVisible(isPro: Boolean, isNonStandard: Boolean): Boolean
    }

    class ArgumentsAdapter(val inflater: LayoutInflater) : RecyclerView.Adapter<ArgumentsAdapter.ArgumentViewHolder>() {

        /**
         * Fixed in init. With isPro true and isNonStandard false it holds TRADE_IN_135_MARKETS,
         * NO_MINIMUM_BALANCES and IMPACT; with isPro false and isNonStandard true it holds
         * ZERO_COMMISSIONS, NO_MINIMUM_BALANCES, FRACTIONAL_SHARES and AWARD_WINNING.
         */
        val items: List<Argument>

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ArgumentViewHolder {
            return ArgumentViewHolder(inflater)
        }

        override fun onBindViewHolder(viewHolder: ArgumentViewHolder, position: Int) = items[position].run {
            viewHolder.icon.setImageResource(iconId)
            viewHolder.text.setText(textId)
        }

        override fun getItemCount() = items.size

        class ArgumentViewHolder(inflater: LayoutInflater) : RecyclerView.ViewHolder(inflater.inflate(LayoutIds.y0, null)) {
            val icon: ImageView = itemView.findViewById(ViewIds.fc)
            val text: TextView = itemView.findViewById(ViewIds.fl)
        }

        /**
         * The flags are read only here, so a later change to the pro state or build type shows up
         * only when a new adapter is created.
         */
        init {
            val isPro = Control.instance().cacheManager.isPro
            val isNonStandard = ContractStateHost.isNonStandardBuild()
            items = Argument.values().filter { it.isVisible(isPro, isNonStandard) }
        }
    }

    companion object ArgumentsBinder {

        fun setupList(rootView: View) {
            if (Control.instance().cacheManager.isPro) {
                rootView.findViewById<View>(ViewIds.ta).visibility = View.GONE
            }
            val recyclerView = rootView.findViewById<RecyclerView>(ViewIds.z3)
            val inflater = LayoutInflater.from(rootView.context)
            recyclerView.adapter = ArgumentsAdapter(inflater)
        }
    }
}
