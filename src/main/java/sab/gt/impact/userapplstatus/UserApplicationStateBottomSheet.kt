/*
 * Shows a bottom sheet for the user's application state as a fixed list of three rows: a header
 * with a message and a task counter, an action button and a footer button. show only creates the
 * sheet when it flips the manager's inFlight flag from false to true. onCreate decides from the
 * state whether the sheet can be cancelled. onViewCreated refuses states that disallow UI and
 * installs ButtonsAdapter. The action row runs the state's action, while the footer row leads back
 * home; both then dismiss the sheet, except that an impact-only build keeps it open after the
 * action.
 */
package sab.gt.impact.userapplstatus

import android.app.Activity
import android.os.Bundle
import android.text.Spanned
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import app.compat.AndroidResources
import control.AllowedFeatures
import control.Control
import res.ColorIds
import res.Drawables
import res.LayoutIds
import res.StringIds2
import res.ViewIds
import sab.gt.impact.userapplstatus.UserApplicationStateManager.UserApplicationState
import app.shared.activity.login.LanguageManager
import app.activity.base.CollapseController
import app.config.AppServices
import app.shared.ui.TwsBottomSheetDialogFragment
import app.shared.ui.component.ChevronView
import app.shared.util.BaseUIUtil
import app.shared.util.ThemeUtils
import utils.CommonUtils2
import utils.DebugSettings

class UserApplicationStateBottomSheet() : TwsBottomSheetDialogFragment() {

    override fun loggerName(): String {
        return "UserApplicationStateBottomSheet"
    }

    /**
     * Read once when the fragment is constructed. It decides the footer's caption, whether the
     * footer has a subtitle, and what a footer click does.
     */
    private val allowOpenPendPlus = Control.getInstance().cacheManager.isOpenPlusPendEnabled
    private var buttonsHolder: RecyclerView? = null

    // The sheet works on its own copy of the manager's current state
    val stateAndData: UserApplicationStateAndData = UserApplicationStateManager.getInstance().userState.copy()

    /**
     * primary is true only for the footer row, because onCreateViewHolder passes viewType ==
     * footerViewType. The footer therefore gets the primary styling, and only the action row,
     * which is non-primary, runs state.executeAction.
     */
    inner class ButtonViewHolder(itemView: View, private val state: UserApplicationState, private val primary: Boolean) : RecyclerView.ViewHolder(itemView) {
        private val iconView: ImageView? = itemView.findViewById(ViewIds.button_icon)
        private val titleView: TextView? = itemView.findViewById(ViewIds.button_caption)
        private val subtitleView: TextView? = itemView.findViewById(ViewIds.button_subtitle)
        private val chevronView: ChevronView? = itemView.findViewById(ViewIds.chevron)

        fun bind(activity: Activity,
                 iconRes: Int,
                 caption: String,
                 subtitle: String?) {

            iconView?.setImageResource(iconRes)
            titleView?.text = caption
            // A null subtitle hides the subtitle view. This is the case for the footer when
            // allowOpenPendPlus is true.
            if (subtitle == null) {
                subtitleView?.visibility = View.GONE
            } else {
                subtitleView?.text = subtitle
            }

            val attr = if (primary) {
                ColorIds.primary_button_background
            } else {
                ColorIds.secondary_button_background
            }

            val typedValue = TypedValue()
            // This resolves the theme attribute to a drawable resource id. If the context is null
            // or the attribute does not resolve, resourceId stays 0 and no background resource is
            // set.
            context?.theme?.resolveAttribute(attr, typedValue, true)
            itemView.setBackgroundResource(typedValue.resourceId)

            // Internal builds use platform text colours: the inverse primary colour for the action
            // row in light mode, and the normal primary colour otherwise. Other builds use the
            // button-specific text colour attributes.
            val color = if (AllowedFeatures.isInternalBuild()) {
                BaseUIUtil.getThemeColor(context, if (!ThemeUtils.isDarkMode(requireContext()) && !primary) {
                    android.R.attr.textColorPrimaryInverse
                } else {
                    android.R.attr.textColorPrimary
                })
            } else {
                BaseUIUtil.getThemeColor(context, if (primary) ColorIds.primary_button_text_color else ColorIds.secondary_button_text_color)
            }

            titleView?.setTextColor(color)
            subtitleView?.setTextColor(color)
            chevronView?.setColor(color)

            itemView.setOnClickListener { view: View ->
            if (primary) {
                if (allowOpenPendPlus) {
                    BaseUIUtil.sendSwitchHomepageBroadcast()
                } else {
                    // Back to the home screen: the activities above it are collapsed.
                    CollapseController.getInstance().collapseTo(activity, AppServices.getInstance().homeActivityClass)
                }
            } else {
                // Impact-only builds keep the sheet open after the action
                val allowCloseBtmDlg = !AllowedFeatures.isImpactOnly()
                state.executeAction(activity)
                if (!allowCloseBtmDlg) {
                    return@setOnClickListener
                }
            }

            // Reached after every footer click, and after action clicks in builds that are not
            // impact-only.
            this@UserApplicationStateBottomSheet.dismiss()}
        }
    }

    inner class MessageViewHolder(itemView: View, stateAndData: UserApplicationStateAndData) : RecyclerView.ViewHolder(itemView) {
        private val counterView: TextView? = itemView.findViewById(ViewIds.tasks_counter)
        private val messageView: TextView? = itemView.findViewById(ViewIds.message)

        /**
         * Each view is filled only when its value is non-null. Otherwise it keeps whatever the
         * inflated layout defines.
         */
        init {

            val message: Spanned? = stateAndData.userAppState.message()
            if (message != null) {
                BaseUIUtil.setVisibleOrGone(messageView, true)
                messageView?.text = message
            }

            val tasksOfCounter: Number? = stateAndData.userAppState.tasksCounter(stateAndData.data)
            if (tasksOfCounter != null) {
                // Any Number is truncated to an Int, so 2.7 would show as 2.
                val count = tasksOfCounter.toInt()
                counterView?.text = count.toString()
            }
        }
    }

    inner class ButtonsAdapter(private val stateAndData: UserApplicationStateAndData) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private val buttonViewType = 1
        private val headerViewType = 2
        /**
         * The footer type is 0 and differs from the button type, so position 2 can be detected as
         * the footer when view holders are created.
         */
        private var footerViewType = 0

        /**
         * With three items, position 0 gives the header, position 1 gives the action button and
         * position 2 gives the footer.
         */
        override fun getItemViewType(position: Int): Int {
            return if (position == 0) {
                headerViewType
            } else if (position == itemCount - 1) {
                footerViewType
            } else {
                buttonViewType
            }
        }

        override fun getItemCount(): Int {
            return 3
        }

        /**
         * The action row and the footer share one button layout. Only the header layout varies,
         * and PENDING_TASKS gets an English-specific header when the language is English or
         * unsupported.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == footerViewType || viewType == buttonViewType) {
                ButtonViewHolder(
                    CommonUtils2.inflate(parent, LayoutIds.user_appl_status_button, false),
                    stateAndData.userAppState,
                    viewType == footerViewType
                )
            } else {
                val layout = when (stateAndData.userAppState) {
                    UserApplicationState.PENDING_TASKS -> {
                        val englishOrUnsupported = LanguageManager.isEnglishOrUnsupported()
                        if (englishOrUnsupported) {
                            LayoutIds.user_appl_status_pending_tasks_header_english
                        } else {
                            LayoutIds.user_appl_status_pending_tasks_header
                        }
                    }

                    else -> {
                        LayoutIds.user_appl_status_header
                    }
                }
                MessageViewHolder(CommonUtils2.inflate(parent, layout, false), stateAndData)
            }
        }

        /**
         * The header at position 0 is already filled by MessageViewHolder's init block, so only
         * the button rows are bound here. Both rows start from the footer defaults, and position 1
         * then overrides the icon, caption and subtitle with the state's action values.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (position > 0) {
                var iconRid = Drawables.footer_button_icon
                var caption: String = AndroidResources.getString(if (allowOpenPendPlus) {
                    StringIds2.footer_caption_open_pend_plus
                } else {
                    StringIds2.footer_caption
                })

                var subtitle: String? = if (allowOpenPendPlus) {
                    null
                } else {
                    AndroidResources.getString(StringIds2.footer_hint)
                }

                if (position == 1) {
                    iconRid = Drawables.action_button_icon
                    caption = stateAndData.userAppState.captionOfAction()
                    subtitle = stateAndData.userAppState.hintOfAction()
                }

                val activity = activity
                // When the fragment has no activity, the row is left unbound and only an error is
                // logged.
                if (activity == null) {
                    logger().err(".onBindViewHolder Can't setup ViewHolder. Activity is null")
                } else {
                    (holder as ButtonViewHolder)
                        .bind(activity, iconRid, caption, subtitle)
                }
            }
        }
    }

    override fun onCreateViewGuarded(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(LayoutIds.user_appl_status_bottom_sheet, container, false)

        buttonsHolder = view.findViewById(ViewIds.buttons_holder)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The sheet fails with IllegalArgumentException rather than showing buttons for a state
        // whose allowToShowUI returns false.
        val allowToShowUI = stateAndData.userAppState.allowToShowUI()
        if (!allowToShowUI) {
            throw IllegalArgumentException("Current user state doesn't allow to show UI")
        }
        buttonsHolder?.adapter = ButtonsAdapter(stateAndData)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before the dialog is shown, so it governs back-press and outside-touch dismissal for
        // the sheet's whole life.
        isCancelable = allowCancel(stateAndData.userAppState)
    }

    companion object {
        private const val BOTTOM_SHEET_TAG = "UserApplStatusBottomSheetDlg"

        @JvmStatic
        private fun allowCancel(state: UserApplicationState): Boolean {
            // The sheet can be cancelled outside impact-only builds; inside them, only when the
            // state allows it or the debug override is on.
            return !AllowedFeatures.isImpactOnly() ||
                    state.isUIcancellable() ||
                    DebugSettings.getInstance().isDebugOverrideEnabled
        }

        @JvmStatic
        fun show(childFragmentManager: FragmentManager) {
            // getAndSet(true) is atomic. Only the caller that finds the flag false creates a
            // sheet, and calls made while the flag is true do nothing.
            if (!UserApplicationStateManager.getInstance().inFlight.getAndSet(true)) {
                UserApplicationStateBottomSheet()
                    .show(childFragmentManager, BOTTOM_SHEET_TAG)
            }
        }
    }
}
