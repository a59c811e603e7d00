/*
 * Builds the splash view: standard builds inflate impact_splash_fragment, while non-standard
 * builds inflate global_trader_splash_fragment and pick which logo, if any, to show.
 */
package sab.gt.impact.splash

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import control.AllowedFeatures
import control.Control
import sab.gt.app.R
import sab.gt.app.TwsApp

class ImpactSplashFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        if (AllowedFeatures.isNonStandardBuild()) {
            val view: View = inflater.inflate(R.layout.global_trader_splash_fragment, container, false)
            try {
                val d = ContextCompat.getDrawable(TwsApp.getInstance(), R.drawable.gt_splashscreen)
                // When the splash drawable resolves, both logos are hidden and the view is
                // returned early; a null result or a thrown lookup falls through to the logo
                // choice below.
                if (d != null) {
                    view.findViewById<View>(R.id.logo).visibility = View.GONE
                    view.findViewById<View>(R.id.wl_logo).visibility = View.GONE
                    return view
                }
            } catch (e: Exception) {
                // drawable is missing
            }
            // Mobile builds show wl_logo and hide logo; other builds do the reverse, so exactly
            // one logo is visible.
            view.findViewById<View>(R.id.logo).visibility = if (Control.isMobileBuild()) View.GONE else View.VISIBLE
            view.findViewById<View>(R.id.wl_logo).visibility = if (Control.isMobileBuild()) View.VISIBLE else View.GONE
            return view
        } else {
            return inflater.inflate(R.layout.impact_splash_fragment, container, false)
        }
    }
}
