/*
 * Builds a read-only receipt for one carbon offset transaction from two JSON strings in the
 * fragment arguments: the transaction itself and the carbon library, whose factors map a category
 * to a title and a divisor. Every view is filled once in onCreateViewGuarded, and the subscription
 * is the null one, so no live data updates the screen. A title coloured by status is always shown;
 * the category icon and the two description lines appear only for a category other than OTHER that
 * has a factor in the library. A table of account, date, time, price, amount, fee and total
 * follows, with one inflated row per addRow call.
 */
package sab.gt.activity.cynefen

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import cynefen.CarbonLibraryService.CarbonLibrary
import cynefen.CarbonLibraryService.TransactionItem

import app.compat.AndroidResources

import control.Control

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.util.Locale

import app.root.TransactionStatusStyles

import app.activity.base.BaseActivity
import app.activity.base.SharedBaseFragment
import sab.gt.app.R
import app.shared.activity.base.ActivityStateMask
import app.shared.activity.base.BaseSubscription
import app.shared.activity.base.BaseSubscription.SubscriptionKey
import app.shared.columnchooser.IconRegistry
import sab.gt.shared.orderstrades.TransactionStatus
import app.shared.util.BaseUIUtil

import text.CoreUtils

class ImpactCarbonTransactionReceiptFragment : SharedBaseFragment<BaseSubscription>() {

    override fun activityStateMask(): ActivityStateMask? =
        if(activity is BaseActivity<*>) (activity as BaseActivity<*>).states() else null
    override fun activitySupportsWideScreen(): Boolean = false
    override fun loggerName(): String = "ImpactCarbonTransactionReceiptFragment"
    override fun notifyRootContainerIfNeeded() {}
    override fun onCreateGuarded(savedInstanceState: Bundle?) {}
    override fun createSubscription(key: SubscriptionKey, vararg extraData: Any): BaseSubscription {
        return BaseSubscription.NULL_SUBSCRIPTION
    }

    companion object {
        /**
         * Both formats use the default locale and are shared by every instance of the fragment.
         */
        private val DATE_FORMAT = SimpleDateFormat("MMM dd, yyyy")
        private val TIME_FORMAT = SimpleDateFormat("h:mm a")
    }

    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val layout = inflater.inflate(
            R.layout.impact_carbon_transaction_receipt, container, false
        )
        val args = requireArguments()
        // Both extras must be present, since a missing one makes the !! throw while the view is
        // being created.
        val transactionData = args.getString("impact.carbon.transaction.receipt.data")!!
        val libraryData = args.getString("impact.carbon.transaction.receipt.library")!!
        val transaction = TransactionItem(transactionData)
        val library = CarbonLibrary(libraryData)
        val carbonFactor = library.factors[transaction.category]
        // The status code must map to a known TransactionStatus, otherwise this throws.
        val statusEnum = TransactionStatus.fromCode(transaction.status)!!
        // The lowercased status name is placed in the title and is also the substring that
        // colorSubstring tints with the status icon colour.
        val status = statusEnum.displayName.lowercase(Locale.getDefault())
        val title = AndroidResources.getFormattedString(
            R.string.CARBON_OFFSET_TRANSACTION_RECEIPT_OTHER_CATEGORY_TITLE,
            transaction.tons, status
        )
        val styledTitle = TransactionStatusStyles.colorSubstring(requireContext(), title!!, status, statusEnum.iconColor)
        if(transaction.category != "OTHER" && carbonFactor != null) {
            val carbonText = AndroidResources.getString(carbonFactor.titleResId!!)

            // Tons are divided by the factor's divisor to three decimal places. For example, 5
            // tons with a divisor of 2 gives 2.500, which the description shows as x2 because
            // toBigInteger drops the fraction.
            val carbonCount = BigDecimal(transaction.tons.toString()).divide(
                BigDecimal(carbonFactor.divisor.toString()), 3, RoundingMode.HALF_DOWN)

            layout.findViewById<TextView>(R.id.ct_title).text = styledTitle

            val image = layout.findViewById<ImageView>(R.id.ct_category_icon)
            val drawable = IconRegistry.getDrawable(image.context, transaction.category)
            // When the category has no registered icon, the image is hidden instead of being left
            // blank.
            if(drawable != null) {
                image.setImageDrawable(drawable)
            } else {
                image.visibility = View.GONE
            }

            // In a right-to-left layout the count is written first, so that it reads correctly
            // once the text is mirrored.
            layout.findViewById<TextView>(R.id.ct_description_1).text =
                if(BaseUIUtil.isRtlLayout()) "(${carbonCount.toBigInteger()}x) $carbonText"
                else "$carbonText (x${carbonCount.toBigInteger()})"
            layout.findViewById<TextView>(R.id.ct_description_2).text =
                AndroidResources.getFormattedString(
                    R.string.AMOUNT_WITH_CURRENCY_AND_TONS,
                    transaction.amount, transaction.tons
                )
        } else {
            // For OTHER or an unknown category only the title is kept; the icon and both
            // description lines are hidden.
            layout.findViewById<TextView>(R.id.ct_title).text = styledTitle
            layout.findViewById<ImageView>(R.id.ct_category_icon).visibility = View.GONE
            layout.findViewById<TextView>(R.id.ct_description_1).visibility = View.GONE
            layout.findViewById<TextView>(R.id.ct_description_2).visibility = View.GONE
        }

        getOrCreateSubscription()

        val image = layout.findViewById<ImageView>(R.id.ct_status_icon)
        image.setImageResource(statusEnum.iconResource)
        image.setColorFilter(
            BaseUIUtil.getViewThemeColor(
                image, statusEnum.iconColor
            )
        )

        val table = layout.findViewById<LinearLayout>(R.id.ct_data_table)
        // The account comes from Control's current account, not from the transaction, and it may
        // be null, which leaves the cell empty.
        addRow(AndroidResources.getString(R.string.ACCOUNT), Control.instance().currentAccount?.accountId, table, inflater)
        addRow(AndroidResources.getString(R.string.DATE), DATE_FORMAT.format(transaction.date), table, inflater)
        addRow(AndroidResources.getString(R.string.TIME), TIME_FORMAT.format(transaction.date), table, inflater)
        addRow(AndroidResources.getString(R.string.PRICE_PER_TON), CoreUtils.sanitize(transaction.price), table, inflater)
        // The tons value is turned into text and passed through sanitize before it is formatted
        // into the tons string.
        addRow(AndroidResources.getString(R.string.AMOUNT), AndroidResources.getFormattedString(R.string.X_TONS, CoreUtils.sanitize(transaction.tons.toString())), table, inflater)
        addRow(AndroidResources.getString(R.string.FEE), CoreUtils.sanitize(transaction.fee), table, inflater)
        addRow(AndroidResources.getString(R.string.TOTAL_COST), CoreUtils.sanitize(transaction.totalCost), table, inflater)

        return layout
    }

    /**
     * Inflates one label/value row into the table; a null value shows as empty text.
     */
    private fun addRow(label: String, value: String?, layout: LinearLayout, inflater: LayoutInflater) {
        val row = inflater.inflate(R.layout.impact_carbon_transaction_data_row, layout, false)
        row.findViewById<TextView>(R.id.ct_label).text = label
        row.findViewById<TextView>(R.id.ct_value).text = value
        layout.addView(row)
    }
}
