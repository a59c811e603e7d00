/*
 * Shows performance details for one contract id in a bottom sheet whose web view takes 80 percent
 * of the screen height. show and showDialog put the id into the arguments under the web fragment's
 * CONID key, and onViewCreated reads it back and adds a PerformanceDetailsWebAppFragment into the
 * layout's fragment holder.
 */
package sab.gt.activity.performancedetails

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import sab.gt.app.R
import app.shared.ui.TwsBottomSheetDialogFragment

class PerformanceDetailsBottomSheetDialogFragment : TwsBottomSheetDialogFragment() {
    
    companion object {
        const val TAG = "PERFORMANCE_DETAILS_BOTTOM_SHEET"
        const val HEIGHT_RATIO = 0.8f
        
        @JvmStatic
        fun show(conid: String, fragmentManager: FragmentManager) = 
            showDialog(conidExStr = conid, fragmentManager = fragmentManager)
            
        fun showDialog(conidExStr: String, fragmentManager: FragmentManager) {
            val bundle = Bundle().apply {
                putString(PerformanceDetailsWebAppFragment.CONID, conidExStr)
            }
            PerformanceDetailsBottomSheetDialogFragment().apply {
                arguments = bundle
            }.show(fragmentManager, TAG)
        }
    }
    
    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, b: Bundle?): View {
        return inflater.inflate(R.layout.single_fragment, container, false)
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // After recreation the child fragment manager restores the existing child, so adding here
        // again would stack a second web fragment.
        if (savedInstanceState != null) {
            return
        }
        
        // Without an id in the arguments, no child is added and the sheet stays empty.
        arguments?.getString(PerformanceDetailsWebAppFragment.CONID)?.let {
            childFragmentManager
                .beginTransaction()
                .add(
                    R.id.fragment_holder,
                    PerformanceDetailsWebAppFragment.create(it, HEIGHT_RATIO),
                    "PERFORMANCE_DETAILS_BOTTOM_SHEET_DIALOG_WEB_APP_FRAGMENT_TAG"
                )
                .commit()
        }
    }
}
