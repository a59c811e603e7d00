/*
 * Shows the confirmation screen after a currency conversion. When attached, it copies the host
 * converter activity's subscription and the source and target balances. Once its view exists it
 * shows the converted amounts and loads both currency flags. A flag-loader listener is registered
 * when the view is created and removed when it is destroyed, so every loader event redraws the
 * flags while the views exist. Its buttons either close the activity or close it and open a fresh
 * converter.
 */
package sab.gt.impact.converter

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.compat.AndroidResources
import app.currency.CashBalance
import flags.FlagImageLoader
import org.json.JSONException
import ixrivik.IxriVik
import app.activity.base.BaseFragmentActivity
import sab.gt.app.R
import app.shared.activity.base.BaseSubscription

class ImpactConverterPostTradeFragment : ImpactConverterBaseFragment() {

    override fun title(): String = ""

    override fun type(): Type = Type.POST

    override fun toolbarBehavior(): BaseFragmentActivity.ToolbarBehavior = BaseFragmentActivity.ToolbarBehavior.NONE

    /**
     * No subscription of its own is created, because all figures come from the host activity's
     * subscription.
     */
    override fun createSubscription(key: BaseSubscription.SubscriptionKey
                                    , vararg extraData: Any) = BaseSubscription.NULL_SUBSCRIPTION

    override fun onAttachGuarded(context: Context?) {
        super.onAttachGuarded(context)

        val activity = baseActivity

        // All three fields are set only when the host is the converter activity; otherwise the
        // lateinit subscription is never assigned and reading it in onViewCreatedGuarded throws.
        if (activity is ImpactCurrencyConverterActivity) {
            m_subscription = activity.subscription
            m_fromCurrency = m_subscription.fromCurrency()
            m_toCurrency = m_subscription.toCurrency()
        }
    }

    /**
     * There is nothing to refresh, since the shown values are captured once at attach time.
     */
    override fun refreshData() {
        // do nothing
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
    }

    override fun onCreateViewGuarded(inflater   : LayoutInflater
                                     , container: ViewGroup?
                                     , savedInstanceState: Bundle?) : View {

        return inflater.inflate(R.layout.impact_converter_post_trade_fragment, container, false)
    }

    @Throws(JSONException::class)
    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)

        m_fromCurrencyFlag = view.findViewById<ImageView>(R.id.from_currency_flag)
        m_toCurrencyFlag   = view.findViewById<ImageView>(R.id.to_currency_flag)

        m_description = view.findViewById<TextView>(R.id.description)
        m_secondaryAction = view.findViewById<View>(R.id.secondary_action)

        val finishConversionView = view.findViewById<View>(R.id.finish_conversion)
        finishConversionView.setOnClickListener { activity?.finish() }
        m_finishConversion = finishConversionView

        // Registered before preloading so that a download finishing right away still triggers
        // setFlags.
        FlagImageLoader.getInstance().addListener(m_imageDownloadCallback)

        var unsigned = m_fromCurrency?.symbol
        if (unsigned != null) {
            FlagImageLoader.getInstance().preload(FlagImageLoader.toImageFileName(unsigned))
        }

        unsigned = m_toCurrency?.symbol
        if (unsigned != null) {
            FlagImageLoader.getInstance().preload(FlagImageLoader.toImageFileName(unsigned))
        }

        // This draws any flag that is already available now; flags still loading appear when the
        // listener fires.
        setFlags()

        val format = ImpactConverterFragment.getNumberFormat()

        // Both amounts go through the converter's shared number format, each followed by its
        // currency symbol.
        m_description.text = AndroidResources.getFormattedString(R.string.YOU_CONVERTER_X_TO_Y,
                format.format(m_subscription.amountFrom) + " " + m_fromCurrency?.symbol,
                format.format(m_subscription.amountTo  ) + " " + m_toCurrency  ?.symbol)

        // This finishes the current activity and then starts a new converter from it, so the user
        // can begin another conversion.
        m_secondaryAction.setOnClickListener {
            val attachedActivity = activity

            if (attachedActivity != null) {
                attachedActivity.finish()
                ImpactCurrencyConverterActivity.startActivity(attachedActivity)
            }
        }

        val hostActivity = baseActivity

        if (hostActivity is ImpactCurrencyConverterActivity) {
            // The navigation view of each toolbar is hidden, leaving the finish button as the way
            // out.
            for (toolbar in hostActivity.twsToolbars) {
                toolbar.navigationView?.visibility = View.GONE
            }
        }
    }

    override fun onResumeGuarded() {
        super.onResumeGuarded()

        // The cast is nullable, so a detached fragment skips hiding the account selector.
        val theActivity = activity as ImpactCurrencyConverterActivity?

        if (theActivity != null) {
            theActivity.hideAccountSelector()
        }
    }

    override fun onDestroyViewGuarded() {
        // The listener is removed before super so loader events can no longer call setFlags on
        // views being torn down.
        FlagImageLoader.getInstance().removeListener(m_imageDownloadCallback)
        super.onDestroyViewGuarded()
    }

    /**
     * Both callback arguments are ignored; any load event redraws both flags.
     */
    private val m_imageDownloadCallback = IxriVik.LoaderListener { path, success -> setFlags() }

    /**
     * Each currency with a symbol asks the loader for its flag image and sets the result on the
     * matching view. A currency that is null or has no symbol leaves its view as it is.
     */
    private fun setFlags() {
        var ref      : String? = null

        with (m_fromCurrency) {
            ref = this?.symbol

            if (ref != null) {
                with (FlagImageLoader.getInstance()) {
                    // The image view's hash code is passed as the request key, one per view, for
                    // the from flag and the to flag.
                    getImage(FlagImageLoader.toImageFileName(ref!!), m_fromCurrencyFlag.hashCode()) {
                        drawable -> m_fromCurrencyFlag.setImageBitmap(drawable)
                    }
                }
            }
        }

        with (m_toCurrency) {
            ref = this?.symbol

            if (ref != null) {
                with (FlagImageLoader.getInstance()) {
                    getImage(FlagImageLoader.toImageFileName(ref!!), m_toCurrencyFlag.hashCode()) {
                        drawable -> m_toCurrencyFlag.setImageBitmap(drawable)
                    }
                }
            }
        }
    }

    /**
     * This is assigned in onAttachGuarded and must be set before onViewCreatedGuarded reads the
     * amounts.
     */
    private lateinit var m_subscription : ImpactCurrencyConverterSubscription

    private var m_fromCurrency : CashBalance? = null
    private var m_toCurrency   : CashBalance? = null

    private lateinit var m_fromCurrencyFlag : ImageView
    private lateinit var m_toCurrencyFlag   : ImageView

    private lateinit var m_description      : TextView

    private lateinit var m_secondaryAction : View
    private lateinit var m_finishConversion: View
}
