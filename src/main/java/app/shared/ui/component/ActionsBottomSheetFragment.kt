/*
 * Shows the actions of an ActionSet as rows in a bottom sheet. When the set has a title, a
 * trailing row dismisses the message. The companion show() puts the ActionSet into the fragment
 * arguments, and onCreateViewGuarded reads it back, keeps only its ActionItem entries and builds a
 * vertical RecyclerView with the inner adapter. Tapping an action passes its url to
 * BaseClient.loginWithFlag, and tapping the trailing row clears the flag key for the title. Either
 * tap closes the sheet.
 */
package app.shared.ui.component

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.compat.AndroidResources
import app.dialogs.BaseInfoDialog
import app.notify2.ActionSet
import res.LayoutIds
import res.StringIds2
import shared.app.BaseClient
import app.shared.ui.TwsBottomSheetDialogFragment

class ActionsBottomSheetFragment : TwsBottomSheetDialogFragment() {
    private var m_messageId: String? = null
    private lateinit var m_actions: List<ActionSet.ActionItem>
    private lateinit var m_layoutInflater: LayoutInflater

    override fun onCreateViewGuarded(inflater: LayoutInflater, viewGroup: ViewGroup?, bundle: Bundle?): View {
        // A missing or non-ActionSet argument throws here, so the sheet must be opened
        // through show().
        val message = arguments?.getSerializable(MESSAGE_EXTRA_KEY) as ActionSet
        // Entries that are not ActionItem are dropped and get no row.
        m_actions = message.getActions().filterIsInstance<ActionSet.ActionItem>()
        m_layoutInflater = LayoutInflater.from(context)
        // A non-null title is what adds the extra dismiss row to the adapter.
        m_messageId = message.title
        return (inflater.inflate(LayoutIds.actions_bottom_sheet, viewGroup, false) as RecyclerView).apply {
            layoutManager = LinearLayoutManager(this@ActionsBottomSheetFragment.context, RecyclerView.VERTICAL, false)
            adapter = ActionsAdapter()
        }
    }

    inner class ActionsAdapter : RecyclerView.Adapter<ActionsAdapter.ActionViewHolder>() {
        /**
         * Read when the adapter is constructed; m_actions is already assigned at that point
         * because the adapter is created after it.
         */
        private val actionCount: Int = m_actions.size

        inner class ActionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            /**
             * The cast requires the item layout's root to be a TextView.
             */
            val label = view as TextView
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ActionViewHolder {
            val view = m_layoutInflater.inflate(LayoutIds.actions_bottom_sheet_item, parent, false)
            return ActionViewHolder(view)
        }

        /**
         * For example, 3 actions with a title give 4 rows, with position 3 as the dismiss row;
         * without a title there are 3 rows.
         */
        override fun getItemCount() = if (m_messageId != null) m_actions.size + 1 else m_actions.size

        override fun onBindViewHolder(holder: ActionViewHolder, position: Int) {
            val globalIndex = position

            // the extra row after the actions belongs to the message itself
            if (globalIndex == actionCount) {
                // If there is no title, getItemCount never reaches this position.
                m_messageId?.let {
                    holder.label.text = AndroidResources.string(StringIds2.dismiss_message)
                    holder.label.setOnClickListener(::onMessageItemClick)
                }
            } else {
                val actionItem: ActionSet.ActionItem = m_actions[globalIndex]
                holder.label.text = actionItem.caption
                holder.label.setOnClickListener { onActionItemClick(actionItem, it) }
            }
        }

        private fun onActionItemClick(
            actionItem: ActionSet.ActionItem,
            view: View
        ) {
            BaseClient.getInstance().loginWithFlag(actionItem.url, true)

            // Closes the whole sheet, because dismiss() belongs to the enclosing fragment.
            dismiss()
        }

        private fun onMessageItemClick(view: View) {
            BaseInfoDialog.clearFlagKey(m_messageId)
            dismiss()
        }
    }

    companion object {
        private const val MESSAGE_EXTRA_KEY = "Message"
        private const val FRAGMENT_TAG = "ActionsBottomSheetFragment"

        fun show(
            activity: FragmentActivity,
            message: ActionSet
        ) {
            val args = Bundle()

            // Read back under the same key in onCreateViewGuarded.
            args.putSerializable(MESSAGE_EXTRA_KEY, message)

            val dialogFragment = ActionsBottomSheetFragment()
            dialogFragment.arguments = args
            dialogFragment.show(activity.supportFragmentManager, FRAGMENT_TAG)
        }
    }
}
