package sab.gt.impact.app.unsupported

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.compat.AndroidResources
import app.shared.ui.TwsBottomSheetDialogFragment
import app.shared.util.BaseUIUtil
import sab.gt.app.R
import sab.gt.app.TwsApp

/**
 * Bottom sheet telling the user that something (an account, an order) is not supported in this
 * app and offering to open the full trading app of the same broker instead. Subclasses give the
 * layout and the texts; the texts go into the views @id/title, @id/subtitle and @id/message when
 * the layout has them.
 */
abstract class ImpactBaseUnsupportedBottomSheetDialog : TwsBottomSheetDialogFragment() {

    abstract fun layoutResId(): Int

    abstract fun title(): String?

    abstract fun subTitle(): String?

    abstract fun message(): String?

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(layoutResId(), container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setTextOrHide(view.findViewById(R.id.title), title())
        setTextOrHide(view.findViewById(R.id.subtitle), subTitle())
        setTextOrHide(view.findViewById(R.id.message), message())
    }

    private fun setTextOrHide(textView: TextView?, text: String?) {
        if (textView != null) {
            BaseUIUtil.setTextOrHide(textView, text)
        }
    }

    companion object {
        /** The broker's full trading app (this app's flavor list names both it and this app). */
        const val PARENT_PACKAGE = "sab.app"

        private fun packageManager(): PackageManager = TwsApp.getInstance().packageManager

        /** Whether the full trading app is installed and can be launched. */
        @JvmStatic
        fun hasParentATWSPackage(): Boolean =
            BaseUIUtil.canResolveIntent(packageManager().getLaunchIntentForPackage(PARENT_PACKAGE))

        /** "Open" followed by the installed app's name (the bare word when it is not installed). */
        @JvmStatic
        fun openATWSText(): String {
            val open = AndroidResources.getString(R.string.OPEN)
            val label = try {
                val pm = packageManager()
                pm.getApplicationInfo(PARENT_PACKAGE, 0).loadLabel(pm).toString()
            } catch (e: PackageManager.NameNotFoundException) {
                null
            }
            return if (label.isNullOrEmpty()) open else "$open $label"
        }

        /** Starts the full trading app, or its store page when it is not installed. */
        @JvmStatic
        fun openATWSorGooglePlay(activity: Activity?) {
            if (activity == null) {
                return
            }
            val launch = activity.packageManager.getLaunchIntentForPackage(PARENT_PACKAGE)
            val intent = if (BaseUIUtil.canResolveIntent(launch)) {
                launch!!
            } else {
                Intent(Intent.ACTION_VIEW, Uri.parse(BaseUIUtil.getMarketUrl(PARENT_PACKAGE)))
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            activity.startActivity(intent)
        }
    }
}
