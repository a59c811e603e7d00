/*
 * Shows performance details for the contract id in its arguments, either at normal size or inside
 * a bottom sheet with a height ratio. A positive HEIGHT_RATIO argument selects the scrolling
 * layout, sizes the web view to that share of the screen height and reaches the subscription as a
 * boolean. A zero or absent ratio keeps the section layout and its default sizing.
 */
package sab.gt.activity.performancedetails

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import org.json.JSONException
import app.performance.PerformanceDetailsSubscription
import app.activity.base.FragmentDelegate
import app.activity.webdriver.WebDrivenFragment
import sab.gt.activity.melneno.restapiwebapp.RestWebAppFragment
import sab.gt.app.R
import app.shared.activity.base.BaseSubscription
import app.shared.util.BaseUIUtil
import app.shared.web.WebAppParams
import kotlin.math.roundToInt
import webdriver.WebAppType

class PerformanceDetailsWebAppFragment : RestWebAppFragment<PerformanceDetailsSubscription>() {
    
    /**
     * Zero until onCreateGuarded reads the arguments; onCreateViewGuarded and
     * newSubscriptionInstance rely on it afterwards.
     */
    var heightRatio = 0f
    
    @Throws(JSONException::class)
    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)
        // A missing argument gives 0, the same as a null ratio passed to newInstance.
        heightRatio = requireArguments().getFloat(HEIGHT_RATIO, 0f)
        retainInstance = true
    }
    
    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, b: Bundle?): View {
        val view = super.onCreateViewGuarded(inflater, container, b)
        
        if (heightRatio <= 0f) {
            return view
        }
        
        // Size the web view to a share of the screen height
        val webView = view.findViewById<View>(R.id.tws_web_view)
        // A layout without tws_web_view keeps its own height.
        if (webView != null) {
            val layoutParams = webView.layoutParams
            // Example: a screen height of 2000 and a ratio of 0.8 give 1600.
            layoutParams.height = (BaseUIUtil.getScreenHeight(activity) * heightRatio).roundToInt()
            webView.layoutParams = layoutParams
        }
        
        return view
    }
    
    override fun createFragmentLogic(): FragmentDelegate {
        return object : FragmentDelegate(this) {
            /**
             * The delegate reports that this fragment cannot save its state.
             */
            override fun canSaveState() = false
        }
    }
    
    override fun newSubscriptionInstance(
        key: BaseSubscription.SubscriptionKey,
        params: WebAppParams?
    ): PerformanceDetailsSubscription {
        // The !! throws if the fragment was created without a contract id; the boolean tells the
        // subscription whether the bottom-sheet sizing applies.
        return PerformanceDetailsSubscription(
            key,
            params,
            requireArguments().getString(CONID)!!,
            heightRatio > 0,
        )
    }
    
    override fun getWebDrivenLayout(): Int {
        return if (heightRatio > 0) {
            R.layout.scrolling_web_driven_layout
        } else {
            R.layout.web_driven_layout_section
        }
    }
    
    override fun loggerName() = "PerformanceDetailsWebAppFragment"
    
    override fun webAppContainerType(): WebDrivenFragment.WebAppContainerType =
        WebDrivenFragment.WebAppContainerType.BOTTOM_SHEET
    
    override fun webappType(): WebAppType = WebAppType.IServer
    
    companion object {
        const val CONID = "CONIDEX"
        const val HEIGHT_RATIO = "HEIGHT_RATIO"
        
        @JvmStatic
        fun create(
            conidEx: String, 
            heightRatio: Float?
        ): PerformanceDetailsWebAppFragment {
            return newInstance(conidEx, heightRatio)
        }
        
        fun newInstance(
            conidEx: String, 
            heightRatio: Float?
        ): PerformanceDetailsWebAppFragment {
            return PerformanceDetailsWebAppFragment().apply {
                arguments = Bundle().apply {
                    putString(CONID, conidEx)
                    // A null ratio leaves the key absent, so the fragment reads 0 and uses the
                    // section layout.
                    heightRatio?.let {
                        putFloat(HEIGHT_RATIO, it)
                    }
                }
            }
        }
    }
}
