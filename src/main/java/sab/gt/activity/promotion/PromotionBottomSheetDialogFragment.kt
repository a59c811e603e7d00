/*
 * Bottom sheet that hosts a promotion web page inside its fragment_holder. show copies the
 * app-open parameters into the sheet's arguments. When the view is created, push_type becomes the
 * relative path and campaign_params the query of a WebAppParams on the promo base URL, with SSO
 * authentication skipped. A PromotionWebAppFragment carrying those params is then added as a
 * child.
 */
package sab.gt.activity.promotion

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import sab.gt.app.R
import shared.app.AppStartupParamsMgr
import app.shared.ui.TwsBottomSheetDialogFragment
import app.shared.util.LinksUtils
import app.shared.web.WebAppParams

class PromotionBottomSheetDialogFragment : TwsBottomSheetDialogFragment() {

    override fun onCreateViewGuarded(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?,
    ): View =
        inflater.inflate(R.layout.single_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A web app fragment restored into fragment_holder is reused, so none is added twice.
        if (childFragmentManager.findFragmentById(R.id.fragment_holder) != null) return
        val params = WebAppParams()
        params.setBaseUrl(LinksUtils.getPromoUrl())
        // getString gives null for a missing key, and null values are passed on unchanged.
        params.setRelUrl(requireArguments().getString("push_type"))
        params.setUriQuery(mapOf("campaign_params" to requireArguments().getString("campaign_params")))
        params.setSkipSsoAuthentication(true)
        val fragment = PromotionWebAppFragment()
        // The params are handed to the child as a Parcelable in its arguments.
        fragment.arguments = Bundle().apply { putParcelable("sab.gt.activity.webapp.url.data", params) }
        childFragmentManager.beginTransaction()
            .add(R.id.fragment_holder, fragment)
            .commit()
    }

    companion object {
        private const val PROMOTION_TAG = "promotion"

        @JvmStatic
        fun show(manager: FragmentManager) {
            // @JvmStatic lets Java callers reach this as a static method. It adds nothing beyond
            // showWithAppOpenParams.
            showWithAppOpenParams(manager)
        }

        fun showWithAppOpenParams(fragmentManager: FragmentManager) {
            val arguments = Bundle()
            // Each app-open parameter becomes a string argument. If the map is empty, push_type
            // and campaign_params later read as null.
            for ((key, value) in AppStartupParamsMgr.instance().appOpenParams())
                arguments.putString(key, value)
            val fragment = PromotionBottomSheetDialogFragment()
            fragment.setArguments(arguments)
            // The sheet is shown under the fixed "promotion" tag.
            fragment.show(fragmentManager, PROMOTION_TAG)
        }
    }
}
