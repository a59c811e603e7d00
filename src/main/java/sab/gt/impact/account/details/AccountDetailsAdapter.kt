/*
 * Drives an account details list from a flat list of AccountDetailsItem entries, using one of four
 * row layouts chosen by each item's type value. getItemViewType reports that value,
 * onCreateViewHolder inflates the matching layout and holder, and onBindViewHolder routes through
 * bindHolder, which casts the item to the subtype that holder expects. The header row reads the
 * current account and chooser state from Control. Data rows color and annotate their values. The
 * show-more row flips its item's isExpanded flag and asks the owning fragment to show or hide that
 * section's entries. Replacing items takes effect only after a notify call, because the adapter
 * does not watch the list.
 */
package sab.gt.impact.account.details

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.TouchDelegate
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import account.Account
import app.client.Client
import app.compat.AndroidResources
import app.ia.IAPortfolioUtils
import app.shared.account.AllocationCallbacks
import app.shared.account.chooser.AccountSheetController
import app.shared.account.chooser.Oe2AccountBottomSheetDialogFragment
import app.shared.persistent.AppConfig
import app.shared.ui.AnnotationButtonBinder
import app.shared.ui.component.PrivacyModeTextView
import app.shared.ui.table.AdjustableTextView
import app.shared.util.BaseUIUtil
import app.shared.util.OrderPolicy
import control.AllowedFeatures
import control.Control
import sso.AssoAuthenticator
import sso.DialogTask
import ssoserver.SsoAction
import text.CoreUtils
import utils.MessageUtils
import utils.TextSpanUtils
import sab.gt.app.R

/**
 * Holds the fragment so holders can reach its fragment manager, context and toggleHiddenEntries;
 * items is read by position on every count, type and bind call.
 */
class AccountDetailsAdapter(private val fragment: AccountDetailsFragment, var items: List<AccountDetailsItem>) :
    RecyclerView.Adapter<AccountDetailsAdapter.AccountDetailsViewHolder>() {

    /**
     * Common base so the adapter works with a single holder type; bindHolder dispatches on the
     * concrete subclass.
     */
    abstract class AccountDetailsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Top row showing the current account. Its init sets the visibility of the manage, IA and icon
     * views once per created holder, while bind refreshes the chooser and the account text every
     * time the row is bound.
     */
    inner class HeaderViewHolder(view: View) : AccountDetailsViewHolder(view) {

        val iconView: ImageView = view.findViewById(R.id.accountIcon)
        val primaryText: AdjustableTextView = view.findViewById(R.id.accountTextPrimary)
        val secondaryText: PrivacyModeTextView = view.findViewById(R.id.accountTextSecondary)
        private val manageButton: Button = view.findViewById(R.id.manageAccountButton)
        val iaButton: Button = view.findViewById(R.id.iaButton)
        val ibkrIcon: ImageView = view.findViewById(R.id.ibkrIcon)
        val spinnerIcon: ImageView? = view.findViewById(R.id.SpinnerAccount)
        val infoContainer: View? = view.findViewById(R.id.accountInfoContainer)

        init {
            // The manage button shows only for mobile-only accounts outside Impact trading; its
            // settings click is set only by bindManageButton, which runs from the tour's cancel or
            // dismiss callbacks.
            val showManageButton = OrderPolicy.isMobileOnlyAccount() && !AllowedFeatures.isImpactTrading()
            manageButton.visibility = if (showManageButton) View.VISIBLE else View.GONE

            // Starts a new ManageAccountTour each time a header holder is created; while the tour
            // is attached, a click on the manage button goes to the tour's base onAttach instead
            // of opening settings.
            ManageAccountTour(fragment.parentFragmentManager).start()

            if (Control.getInstance().cacheManager.isIaEnabled) {
                iaButton.visibility = View.VISIBLE
                iaButton.setOnClickListener { onIaClick(iaButton, it) }
            } else {
                iaButton.visibility = View.GONE
            }

            // The extra account icon appears only when the config allows it and the build is not a
            // mobile build.
            if (AppConfig.instance.liteProIconAllowed && !Control.isMobileBuild()) {
                BaseUIUtil.setVisibleOrGone(ibkrIcon, true)
                ibkrIcon.setImageResource(BaseUIUtil.getAccountIconRes(view.context))
            } else {
                BaseUIUtil.setVisibleOrGone(ibkrIcon, false)
            }
        }

        private fun onIaClick(iaButton: Button, it: View) {
            IAPortfolioUtils.openInvestActivity(iaButton.context)
        }

        private fun onManageClick(it: View) {
            AssoAuthenticator.openSsoBrowser(it.context, SsoAction.ACCOUNT_SETTINGS)
        }

        private fun bindManageButton() {
            manageButton.setOnClickListener { onManageClick(it) }
        }

        /**
         * Binds the account info container; when enabled, a click opens the account chooser.
         */
        private fun bindInfoContainer() {
            // The chooser click and the spinner icon are enabled unless the holder has nothing to
            // choose (a single account, no allocations).
            val enabled = !Control.getInstance().allocationHolder.isChooserDisabled
            if (enabled) {
                infoContainer?.setOnClickListener {
                    val fm = (fragment).parentFragmentManager
                    // The chooser reports the picked account through listener, which redraws this
                    // header directly without going through a rebind.
                    Oe2AccountBottomSheetDialogFragment.showSystemAccountChooser(fm, false, listener)
                }
            } else {
                // Clearing the listener matters because holders are reused: a container first
                // bound while enabled would otherwise keep opening the chooser.
                infoContainer?.setOnClickListener(null)
            }
            spinnerIcon?.visibility = if (enabled) View.VISIBLE else View.GONE
        }

        /**
         * Only setAccount has an effect; refresh does nothing and getItems adds no entries to the
         * chooser.
         */
        private val listener: AllocationCallbacks = object : AllocationCallbacks {
            override fun refresh() {
            }

            override fun setAccount(account: Account?) {
                showAccount(account)
            }

            override fun getItems(): List<String> {
                return emptyList()
            }
        }

        /**
         * Read-only clients get a distinct icon; the text is bound from the given account, which
         * may be null when nothing is selected.
         */
        private fun showAccount(account: Account?) {
            iconView.setImageResource(
                if (Client.getInstance().isReadOnly) {
                    R.drawable.ic_impact_readonly
                } else {
                    R.drawable.ic_impact_account_2
                }
            )
            AccountSheetController.bindAccountText(secondaryText, primaryText, account, null)
            // Privacy mode adjust
            PrivacyModeTextView.adjustPrivacyModeForAccount(primaryText, account)
        }

        /**
         * data is not read: everything shown comes from Control's current account and allocation
         * holder, so notifyHeaderChanged is enough to refresh this row.
         */
        fun bind(data: AccountDetailsItem.HeaderItem) {
            // Bind account info container
            bindInfoContainer()

            // Bind current account
            val account = Control.getInstance().currentAccount
            showAccount(account)
        }


        /**
         * Ties the manage button to the dialog-task flow: while attached, a click runs
         * DialogTask's onAttach; cancel or dismiss restores the single sign-on settings click.
         */
        inner class ManageAccountTour(manager: FragmentManager) : DialogTask(manager) {
            override fun onAttach() {
                manageButton.setOnClickListener { super.onAttach() }
            }

            override fun onCancel() {
                bindManageButton()
            }

            override fun onDismiss() {
                bindManageButton()
            }
        }
    }

    inner class SectionHeaderViewHolder(view: View) : AccountDetailsViewHolder(view) {

        val titleView: TextView = view.findViewById(R.id.sectionTitle)

        fun bind(data: AccountDetailsItem.SectionHeaderItem) {
            titleView.setText(data.title)
        }
    }

    /**
     * One label and value line. Colors are resolved once per holder in the fields below, and bind
     * resets every styled property so a reused holder keeps nothing from the row it showed before.
     */
    inner class DataRowViewHolder(view: View) : AccountDetailsViewHolder(view) {

        val rootView: View = view
        val nameView: TextView = view.findViewById(R.id.dataRowName)
        val valueView: AdjustableTextView = view.findViewById(R.id.dataRowValue)
        val warningIcon: ImageView = view.findViewById(R.id.exLiqWarning)

        private val highlightColor: Int = BaseUIUtil.getViewThemeColor(view, R.attr.highlight_color_10)
        private val accentColor: Int = BaseUIUtil.getViewThemeColor(view, android.R.attr.colorAccent)

        private val divider: View = view.findViewById(R.id.account_details_divider)

        init {
            // Extend the warning icon's touch area within its parent
            warningIcon.addOnLayoutChangeListener { v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
                val rect = Rect()
                // The delegate is rebuilt after each layout because the hit rect moves with the
                // icon. The negative inset grows the rect outward on all sides: with a 10px
                // extension, a hit rect of (100,20,124,44) becomes (90,10,134,54). Setting it on
                // the parent replaces any delegate that parent already had.
                v.getHitRect(rect)

                val parentView = v.parent as View
                val value = v.resources.getDimensionPixelSize(R.dimen.impact_logo_touch_extension) * -1
                rect.inset(value, value)

                parentView.touchDelegate = TouchDelegate(rect, v)
            }
        }

        fun bind(data: AccountDetailsItem.DataRowItem) {
            // value3 is the value shown; missing or empty content becomes an empty string.
            val value: String = if (CoreUtils.hasContent(data.value3)) data.value3!! else ""

            // Green/red value coloring
            val isHighlighted = data.styles?.contains("GREEN_RED_FG") ?: false
            // Amount styling formats the value with the sanitized base currency, and only when the
            // value is not empty.
            val isAmount = data.styles?.contains("AMOUNT") == true

            nameView.text = data.name
            valueView.text = if (isAmount && CoreUtils.hasContent(value)) {
                TextSpanUtils.helper.formatColoredValue(CoreUtils.sanitize(data.baseCurrency), value, isHighlighted)
            } else value

            MessageUtils.logWithFlag("Bind ${data.name}, highlighted=$isHighlighted", true)
            if (isHighlighted) {
                // The sign is read from digits, minus signs and dots only: "-1,234.50 USD" keeps
                // "-1234.50" and counts as negative. Anything that leaves nothing parseable, such
                // as an empty value or one with two dots, falls back to 0.0 and counts as
                // positive.
                val isPositive = (value.filter { it.isDigit() || it == '-' || it == '.' }.toDoubleOrNull() ?: 0.0) >= 0.0
                val attribute = if (isPositive) R.attr.positive else R.attr.negative
                valueView.setTextColor(BaseUIUtil.getThemeColor(fragment.context, attribute))
            } else {
                valueView.setTextColor(BaseUIUtil.getThemeColor(fragment.context, R.attr.impact_fg_strong))
            }

            // Rows whose annotation has spText "af.foh" get the highlight background and an
            // accent-tinted icon; every other row is reset to transparent and untinted.
            val annotate = data.complianceAnnotate
            if (annotate != null && "af.foh" == annotate.spText) {
                rootView.setBackgroundColor(highlightColor)
                warningIcon.imageTintList = ColorStateList.valueOf(accentColor)
            } else {
                rootView.setBackgroundColor(Color.TRANSPARENT)
                warningIcon.imageTintList = null
            }

            // divider
            divider.visibility = if (data.isLast) View.GONE else View.VISIBLE
            // The last row gets a large bottom margin instead of a divider; other rows get a
            // margin of 0, which undoes a margin left by an earlier binding. The cast requires the
            // row's layout params to be margin params.
            val params = rootView.layoutParams as ViewGroup.MarginLayoutParams
            params.bottomMargin = if (data.isLast) AndroidResources.getDimensionPixels(R.dimen.impact_xxxl) else 0
            rootView.layoutParams = params

            // Bind annotation to the warning icon
            AnnotationButtonBinder.bind(annotate, warningIcon, warningIcon, "AccountPage", data.name)
        }
    }

    /**
     * Toggles a section between collapsed and expanded. The state lives in the ShowMoreItem
     * itself, so a rebind after scrolling shows the current label.
     */
    inner class ShowMoreViewHolder(view: View) : AccountDetailsViewHolder(view) {

        val showMoreView: TextView = view.findViewById(R.id.sectionShowMore)

        fun bind(data: AccountDetailsItem.ShowMoreItem) {
            updateLabel(data.isExpanded)

            // The listener is replaced on each bind and captures this bind's data item.
            showMoreView.setOnClickListener {
                // A holder that is being removed has NO_POSITION; the click is then ignored, so
                // neither the flag nor the fragment changes.
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    data.isExpanded = !data.isExpanded
                    updateLabel(data.isExpanded)

                    // The fragment gets the new state, the section index and this row's current
                    // position to show or hide that section's hidden entries.
                    fragment.toggleHiddenEntries(data.isExpanded, data.sectionIndex, adapterPosition)
                }
            }
        }

        private fun updateLabel(isExpanded: Boolean) {
            val textResId = if (isExpanded) R.string.SHOW_LESS else R.string.SHOW_MORE
            showMoreView.text = AndroidResources.getString(textResId)
        }
    }

    /**
     * Rebinds only the first HEADER item; indexOfFirst gives -1 when the list has none.
     */
    fun notifyHeaderChanged() {
        val position = items.indexOfFirst { it.type == AccountDetailsItem.Type.HEADER }
        notifyItemChanged(position)
    }

    /**
     * The casts rely on getItemViewType and onCreateViewHolder pairing each type with its holder;
     * an item whose subtype does not match its type value fails with a ClassCastException.
     */
    fun bindHolder(holder: AccountDetailsViewHolder, position: Int) {
        val data = items[position]

        when (holder) {
            is HeaderViewHolder -> holder.bind(data as AccountDetailsItem.HeaderItem)
            is SectionHeaderViewHolder -> holder.bind(data as AccountDetailsItem.SectionHeaderItem)
            is DataRowViewHolder -> holder.bind(data as AccountDetailsItem.DataRowItem)
            is ShowMoreViewHolder -> holder.bind(data as AccountDetailsItem.ShowMoreItem)
            else -> throw IllegalArgumentException("onBindViewHolder() called with unknown holder type")
        }
    }

    /**
     * Each type value maps to exactly one layout and holder; an unknown value throws, so every new
     * item type needs a case here and in bindHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AccountDetailsViewHolder {
        val layoutInflater = with(fragment) { LayoutInflater.from(context) }
        return when (viewType) {
            AccountDetailsItem.Type.HEADER.value -> {
                val view = layoutInflater.inflate(R.layout.impact_account_details_header, parent, false)
                HeaderViewHolder(view)
            }
            AccountDetailsItem.Type.SECTION_HEADER.value -> {
                val view = layoutInflater.inflate(R.layout.impact_account_details_section_header, parent, false)
                SectionHeaderViewHolder(view)
            }
            AccountDetailsItem.Type.DATA_ROW.value -> {
                val view = layoutInflater.inflate(R.layout.impact_account_details_data_row, parent, false)
                DataRowViewHolder(view)
            }
            AccountDetailsItem.Type.SHOW_MORE.value -> {
                val view = layoutInflater.inflate(R.layout.impact_account_details_section_show_more, parent, false)
                ShowMoreViewHolder(view)
            }
            else -> throw IllegalArgumentException("onCreateViewHolder() called with unknown viewType = $viewType")
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        return items[position].type.value
    }

    override fun onBindViewHolder(holder: AccountDetailsViewHolder, position: Int) {
        bindHolder(holder, position)
    }
}
