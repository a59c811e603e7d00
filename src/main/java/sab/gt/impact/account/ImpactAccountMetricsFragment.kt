/*
 * Shows an account's net liquidation value, daily P&L and unrealized P&L, each with a value and a
 * percent, fed by a PortfolioTotalsPresenter. createSubscription builds that presenter from a
 * subscription key, and onViewCreatedGuarded reaches it through getOrCreateSubscription.
 * onViewCreatedGuarded binds the views, makes a tap open AccountDetailsActivity, sets the screen
 * reader order, and then collects totalsFlow while the view is started. Each emitted state goes to
 * render, which writes the texts, picks colors and shows or hides the annotation icon, so the
 * views must be bound before the first state arrives.
 */
package sab.gt.impact.account

import account.AccountAnnotateData

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.VisibleForTesting
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import impact.metrics.ImpactAccountMetricsViewState
import impact.metrics.PortfolioTotalsPresenter

import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

import org.json.JSONException

import app.activity.base.BaseFragment
import sab.gt.app.R
import sab.gt.impact.account.details.AccountDetailsActivity
import app.shared.activity.base.BaseSubscription
import app.shared.ui.AnnotationButtonBinder
import app.shared.util.AccessibilityUtils
import app.shared.util.BaseUIUtil

class ImpactAccountMetricsFragment : BaseFragment<PortfolioTotalsPresenter>() {

    companion object {
        /**
         * These ids are passed to AccessibilityUtils.setOrderedDelegate in this order; the
         * annotationIcon id is not among them.
         */
        private val IDS_ORDER_FOR_SCREEN_READER = listOf<Int>(
            R.id.title,
            R.id.netLiqValue,
            R.id.dailyPnLLabel,
            R.id.dailyPnLValue,
            R.id.dailyPnLPercent,
            R.id.totalPnLLabel,
            R.id.unrealizedPnLValue,
            R.id.unrealizedPnLPercent
        )
    }

    /**
     * These views are assigned in onViewCreatedGuarded and read by render, so render must not run
     * before that method.
     */
    private lateinit var ivNetLiqAnnotation: ImageView
    private lateinit var netLiqValue: TextView
    private lateinit var dailyPnLValue: TextView
    private lateinit var dailyPnLPercent: TextView
    private lateinit var unrealizedPnLValue: TextView
    private lateinit var unrealizedPnLPercent: TextView

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
    }

    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(
            R.layout.impact_portfolio_account_data, container, false
        )
        return view
    }

    /**
     * A new presenter is made from the key alone; extraData is ignored.
     */
    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): PortfolioTotalsPresenter {
        return PortfolioTotalsPresenter(key)
    }

    @Throws(JSONException::class)
    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)
        ivNetLiqAnnotation = view.findViewById(R.id.annotationIcon)
        netLiqValue = view.findViewById(R.id.netLiqValue)

        dailyPnLValue = view.findViewById(R.id.dailyPnLValue)
        dailyPnLPercent = view.findViewById(R.id.dailyPnLPercent)

        unrealizedPnLValue = view.findViewById(R.id.unrealizedPnLValue)
        unrealizedPnLPercent = view.findViewById(R.id.unrealizedPnLPercent)

        // A tap anywhere on the root opens account details; when the fragment has no activity, the
        // tap does nothing.
        view.setOnClickListener {
            val currentActivity = activity
            if (currentActivity != null) {
                startActivity(Intent(currentActivity, AccountDetailsActivity::class.java))
            }
        }
        AccessibilityUtils.setOrderedDelegate(view, IDS_ORDER_FOR_SCREEN_READER)

       // Render the latest totals while the view is at least started
       viewLifecycleOwner.lifecycleScope.launch {
           // The block is cancelled when the view stops and relaunched when it starts again, so
           // totalsFlow is collected afresh each time.
           viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED){
               getOrCreateSubscription().totalsFlow().collectLatest{
                   render(it)
               }
           }
       }
    }

    /**
     * Trims the value and wraps it in parentheses, adding "%" only when the value does not already
     * end with one: " -1.2 " gives "(-1.2%)", "3.4%" gives "(3.4%)", and blank input gives "".
     */
    private fun formatValueWithPercentAndParenthesis(value: String): String{
        val cleanValue = value.trim()

        if (cleanValue.isEmpty()) return ""

        return if(cleanValue.last() == '%') "($cleanValue)" else "($cleanValue%)"
    }

    @VisibleForTesting
    internal fun render(state: ImpactAccountMetricsViewState) {
        // A detached fragment has no context, so render returns before touching any view.
        val localContext = context ?: return

        netLiqValue.text = state.netLiqValue

        // The icon is shown only when annotate data exists, and it is bound only in that case;
        // hiding it does not undo an earlier binding.
        ivNetLiqAnnotation.isVisible = state.netLiqAnnotateData != null
        val netLiqAnnotation: AccountAnnotateData? = state.netLiqAnnotateData
        if(netLiqAnnotation != null){
            AnnotationButtonBinder.bind(
                netLiqAnnotation,
                ivNetLiqAnnotation,
                ivNetLiqAnnotation,
                "Portfolio",
                null
            )
        }

        dailyPnLValue.text = state.dailyPnlValue
        // The color comes from the raw string, and the percent color also uses its unformatted
        // value rather than the parenthesised text.
        dailyPnLValue.setTextColor(BaseUIUtil.getValueTextColorRes(state.dailyPnlValue, localContext))
        dailyPnLPercent.text = formatValueWithPercentAndParenthesis(state.dailyPnlPercentValue  )
        dailyPnLPercent.setTextColor(BaseUIUtil.getValueTextColorRes(state.dailyPnlPercentValue, localContext))

        // Unrealized P&L follows the same value, percent and color pattern as daily P&L.
        unrealizedPnLValue.text = state.unrealizedPnlValue
        unrealizedPnLValue.setTextColor(BaseUIUtil.getValueTextColorRes(state.unrealizedPnlValue, localContext))
        unrealizedPnLPercent.text = formatValueWithPercentAndParenthesis(state.unrealizedPnlPercent)
        unrealizedPnLPercent.setTextColor(BaseUIUtil.getValueTextColorRes(state.unrealizedPnlPercent, localContext))

    }
}
