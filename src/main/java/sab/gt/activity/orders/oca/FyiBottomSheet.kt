/*
 * A bottom sheet that shows a title and an HTML body, both taken from string resources. show()
 * puts the two resource ids into the fragment's arguments Bundle and shows the sheet.
 * onCreateViewGuarded inflates the layout, then onViewCreated reads the ids back and fills the two
 * text views. Because the ids travel in the arguments, the sheet can still fill its views after
 * the system recreates the fragment.
 */
package sab.gt.activity.orders.oca

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.fragment.app.FragmentManager
import app.compat.AndroidResources
import sab.gt.app.R
import app.shared.ui.TwsBottomSheetDialogFragment
import app.shared.util.BaseUIUtil

class FyiBottomSheet : TwsBottomSheetDialogFragment() {
	companion object {
		private const val TAG = "FyiBottomSheet"
		private const val TITLE_RES = "TITLE_RES"
		private const val BODY_RES = "BODY_RES"

		fun show(fragmentManager: FragmentManager, @StringRes titleRes: Int, @StringRes bodyRes: Int) {
			val sheet = FyiBottomSheet().apply {
				arguments = Bundle().apply {
					putInt(TITLE_RES, titleRes)
					putInt(BODY_RES, bodyRes)
				}
			}
			sheet.show(fragmentManager, TAG)
		}
	}

	override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
		return inflater.inflate(R.layout.oca_fyi_bottom_sheet, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		// If arguments is null, neither text view is set, so both keep whatever the layout gives
		// them.
		arguments?.let { args ->
			view.findViewById<TextView>(R.id.tvTitle).text = AndroidResources.getString(args.getInt(TITLE_RES))
			// The body string goes through BaseUIUtil.linkifyHtml before display.
			view.findViewById<TextView>(R.id.tvBody).text = BaseUIUtil.linkifyHtml(getString(args.getInt(BODY_RES)))
		}
	}
}
