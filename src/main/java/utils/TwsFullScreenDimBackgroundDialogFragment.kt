/*
 * Full-screen dialog fragment whose only job is to dim the screen with a background colour that
 * depends on the theme. showIn adds at most one instance per fragment manager. onCreate picks a
 * dark or light fullscreen theme, and onViewCreated paints the view.
 */
package utils

import android.os.Bundle
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import app.compat.AndroidResources
import res.ColorRes
import app.shared.util.ThemeUtils

class TwsFullScreenDimBackgroundDialogFragment : DialogFragment() {

    companion object {
        const val TAG = "TwsFullScreenDimBackgroundDialogFragment"
        fun showIn( manager: FragmentManager? ) {
            // A null manager is ignored, and an existing fragment with TAG blocks a second copy.
            manager ?: return
            if ( manager.findFragmentByTag( TAG ) == null )
                TwsFullScreenDimBackgroundDialogFragment().show( manager, TAG )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate( savedInstanceState )
        val context = requireContext()
        // The style must be set in onCreate, before the dialog is built.
        setStyle(
            STYLE_NORMAL,
            if ( ThemeUtils.isDarkMode( context )) {
                android.R.style.Theme_Black_NoTitleBar_Fullscreen
            } else {
                android.R.style.Theme_Light_NoTitleBar_Fullscreen
            }
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val context = view.context
        val colorResId =
            if ( ThemeUtils.isDarkMode( context )) ColorRes.dimBackgroundDark else ColorRes.dimBackgroundLight
        view.setBackgroundColor( AndroidResources.getColor( colorResId ))
    }
}
