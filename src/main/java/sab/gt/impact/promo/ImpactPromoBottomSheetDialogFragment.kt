package sab.gt.impact.promo

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import sab.gt.app.R
import app.shared.ui.TwsBottomSheetDialogFragment

/**
 * [TwsBottomSheetDialogFragment] that hosts an [ImpactPromoWebAppFragment] for the given promo type.
 */
class ImpactPromoBottomSheetDialogFragment : TwsBottomSheetDialogFragment() {

    companion object {
        const val TAG = "promo"

        /**
         * The promo type goes into the arguments so it survives fragment recreation; onViewCreated
         * passes the same bundle to the child.
         */
        @JvmStatic
        fun newInstance(webAppType: ImpactPromoWebAppType) =
            ImpactPromoBottomSheetDialogFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(ImpactPromoWebAppFragment.PROMO_TYPE, webAppType)
                }
            }
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.scrollable_single_fragment, container, false)
    }

    /**
     * The child is added only when fragment_holder has none, so a restored web app fragment is
     * reused when the view is recreated.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (childFragmentManager.findFragmentById(R.id.fragment_holder) == null) {
            val webAppFragment: Fragment = ImpactPromoWebAppFragment()
            webAppFragment.arguments = arguments
            childFragmentManager
                .beginTransaction()
                .add(R.id.fragment_holder, webAppFragment)
                .commit()
        }
    }
}
