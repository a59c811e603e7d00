/*
 * A bottom sheet for unsupported accounts whose title and message come from fragment arguments.
 * Callers go through showDialog or newInstance, which reuse an already shown dialog found by tag
 * or else create, configure and show a new one. After inflation, a button is set up to open the
 * parent app or its store page. It is visible only when that parent package is present, and it
 * dismisses the sheet once clicked.
 */
package sab.gt.activity.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.FragmentManager
import sab.gt.app.R
import sab.gt.impact.app.unsupported.ImpactBaseUnsupportedBottomSheetDialog
import app.shared.ui.TwsBottomSheetDialogFragment

class UnsupportedAccountBottomSheetDialog : ImpactBaseUnsupportedBottomSheetDialog() {

    private lateinit var m_openIBKRMobileButton: Button
    private lateinit var m_content: View

    override fun layoutResId(): Int = R.layout.impact_unsupported_account_dialog
    /**
     * The value is read from arguments set by newInstance, so it is null if the dialog was created
     * some other way.
     */
    override fun title(): String? = arguments?.getString(TITLE)
    override fun subTitle(): String? = null
    override fun message(): String? = arguments?.getString(MESSAGE)

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The inflated root is kept so that onViewCreated can find the button in it.
        m_content = inflater.inflate(layoutResId(), container, false)
        return m_content
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        m_openIBKRMobileButton = m_content.findViewById(R.id.ua_open_ibkr_mobile)
        m_openIBKRMobileButton.text = openATWSText()
        m_openIBKRMobileButton.visibility = if(hasParentATWSPackage()) View.VISIBLE else View.GONE
        m_openIBKRMobileButton.setOnClickListener {
            openATWSorGooglePlay(activity)
            dismiss()
        }
    }

    companion object {
        private const val TAG = "ImpactUnsupportedAccount"
        private const val TITLE = "ImpactUnsupportedAccount.Title"
        private const val MESSAGE = "ImpactUnsupportedAccount.Message"

        /**
         * If a fragment with the tag already exists, it is returned as is and the new title and
         * message are ignored. The result is cast to TwsBottomSheetDialogFragment either way.
         */
        fun newInstance(fragmentManager: FragmentManager, title: String?, message: String?) =
                (fragmentManager.findFragmentByTag(TAG) ?:
                UnsupportedAccountBottomSheetDialog().apply {
                    arguments = Bundle().apply {
                        putString(TITLE, title); putString(MESSAGE, message)
                    }
                }.apply { show(fragmentManager, TAG) }) as TwsBottomSheetDialogFragment

        /**
         * JvmStatic lets Java callers reach this through the class without naming the companion.
         */
        @JvmStatic
        fun showDialog(fragmentManager: FragmentManager, title: String?, message: String?) =
                newInstance(fragmentManager, title, message)
    }
}
