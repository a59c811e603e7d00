/*
 * Base fragment for the help screens. Subclasses supply arguments built by createArgs, holding
 * resource ids for a title, up to three buttons and a content layout. The view inflates a shared
 * frame and puts the content layout into a ViewStub. The title and the second and third buttons
 * are hidden when their id is 0, while the primary button is always shown. Clicks go to the
 * listener set by the hosting activity and do nothing while it is null.
 */
package sab.gt.impact.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.TextView
import app.compat.AndroidResources
import app.activity.base.BaseFragment
import sab.gt.app.R
import app.shared.activity.base.BaseSubscription

abstract class ImpactLoginHelpFragment : BaseFragment<BaseSubscription>() {
    /**
     * No data subscription is needed, so the shared null subscription is returned.
     */
    public override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): BaseSubscription {
        return BaseSubscription.NULL_SUBSCRIPTION
    }

    public override fun onCreateGuarded(savedInstanceState: Bundle?) {}

    /**
     * Not saved with the fragment, so the host must set it again after recreation.
     */
    var listener: Listener? = null

    interface Listener {
        fun onPrimaryAction()
        fun onSecondaryAction()
        fun onTertiaryAction()
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.impact_login_help_fragment, container, false)

        val contentViewStub = view.findViewById<ViewStub>(R.id.contentViewStub)
        // CONTENT must hold a valid layout id before inflate. A missing argument reads as 0.
        contentViewStub.layoutResource = requireArguments().getInt(CONTENT)
        contentViewStub.inflate()

        return view
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        val args = requireArguments()
        val titleView = view.findViewById<TextView>(R.id.titleTextView)
        val title = args.getInt(TITLE)
        // 0 is both the default for an absent id and the marker for "no title". Titles are
        // formatted with the literal text "${mobileTws}" as their argument; the backslash only
        // stops Kotlin string interpolation.
        if (title != 0) {
            titleView.setText(AndroidResources.getStringWithArgs(title, "\${mobileTws}"))
        } else {
            titleView.visibility = View.GONE
        }

        view.findViewById<TextView>(R.id.primaryActionButton).also {
            // The primary text is set without format arguments and has no 0 check, so every
            // subclass must pass a real string id.
            it.setText(args.getInt(PRIMARY_ACTION_BUTTON))
            it.setOnClickListener {
                listener?.onPrimaryAction()
            }

        }

        view.findViewById<TextView>(R.id.secondaryActionButton).also {
            val secondaryActionButton = args.getInt(SECONDARY_ACTION_BUTTON)
            if (secondaryActionButton != 0) {
                it.setText(AndroidResources.getStringWithArgs(secondaryActionButton, "\${mobileTws}"))
                it.setOnClickListener { listener?.onSecondaryAction() }

            } else {
                it.visibility = View.GONE
            }
        }

        view.findViewById<TextView>(R.id.tertiaryActionButton).also {
            val tertiaryActionButton = args.getInt(TERTIARY_ACTION_BUTTON)
            if (tertiaryActionButton != 0) {
                it.setText(AndroidResources.getStringWithArgs(tertiaryActionButton, "\${mobileTws}"))
                it.setOnClickListener( {
                    listener?.onTertiaryAction() } )

            } else {
                it.visibility = View.GONE
            }
        }
    }

    companion object {
        private const val TITLE = "ImpactLoginHelpFragment.title"
        private const val PRIMARY_ACTION_BUTTON = "ImpactLoginHelpFragment.primaryActionButton"
        private const val SECONDARY_ACTION_BUTTON = "ImpactLoginHelpFragment.secondaryActionButton"
        private const val TERTIARY_ACTION_BUTTON = "ImpactLoginHelpFragment.tertiaryActionButton"
        private const val CONTENT = "ImpactLoginHelpFragment.content"

        /**
         * The secondary and tertiary ids default to 0, which hides those buttons. Because content
         * comes after the defaults, callers name it. For example, createArgs(title = t,
         * primaryActionButton = p, content = c) shows one button.
         */
        fun createArgs(title: Int, primaryActionButton: Int, secondaryActionButton: Int = 0, tertiaryActionButton: Int = 0, content: Int): Bundle {
            val args = Bundle()
            args.putInt(TITLE, title)
            args.putInt(PRIMARY_ACTION_BUTTON, primaryActionButton)
            args.putInt(SECONDARY_ACTION_BUTTON, secondaryActionButton)
            args.putInt(TERTIARY_ACTION_BUTTON, tertiaryActionButton)
            args.putInt(CONTENT, content)
            return args
        }
    }

}
