/*
 * Shows the current maintenance notices in a bottom sheet, leaving only the divider color and the
 * icon to subclasses. onViewCreated looks up the views, sets the close button, icons and divider
 * color, and stores the views in fields. onResume then reads the notices from the
 * MaintenanceManager singleton. It dismisses the sheet when there are none, shows a lone notice as
 * HTML in a label, and lists two or more in a RecyclerView through MessageAdapter. The fields must
 * be set in onViewCreated before onResume reads them.
 */
package app.shared.activity.login

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONArray
import org.json.JSONObject
import res.LayoutIds
import res.ViewIds
import app.shared.ui.TwsBottomSheetDialogFragment
import app.shared.util.BaseUIUtil
import utils.inflate

/**
 * Subclasses give only the two hook values; the layout, the view lookups and how notices are shown
 * all stay shared here.
 */
abstract class BaseMaintenanceBottomSheetFragment : TwsBottomSheetDialogFragment() {

    /**
     * These four lateinit views are set in onViewCreated, which the fragment lifecycle runs before
     * onResume reads them.
     */
    private lateinit var m_singleMessageLabel: TextView
    private lateinit var m_singleMessageContainer: View
    private lateinit var m_multipleMessagesContainer: View
    private lateinit var m_messagesList: RecyclerView

    @ColorInt
    abstract fun dividerBackgroundColor(context: Context): Int

    @DrawableRes
    abstract fun maintenanceIconResourceId(): Int

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(LayoutIds.maintenanceBottomSheet, container, false)
    }

    override fun onResume() {
        super.onResume()
        // The notices are read again on every resume, so the sheet shows the manager's current
        // list each time it returns to the front.
        val maintenanceMessages = MaintenanceManager.getInstance().notices
        if (maintenanceMessages == null || maintenanceMessages.length() == 0) {
            // The sheet should not be shown without maintenance messages.
            dismiss()
        } else {
            // For example, one notice shows the single-message container and hides the list, while
            // three notices hide the label and show a three-row list.
            val hasMultipleMessages = maintenanceMessages.length() > 1
            m_singleMessageContainer.visibility = if (hasMultipleMessages) GONE else VISIBLE
            m_multipleMessagesContainer.visibility = if (hasMultipleMessages) VISIBLE else GONE
            if (hasMultipleMessages) {
                // Show a list with all maintenance notices using a RecyclerView.
                m_messagesList.adapter = MessageAdapter(maintenanceMessages)
            } else {
                // Show single message as HTML.
                val message = maintenanceMessages.getJSONObject(0).optString("message")
                // In the single-notice case only the "message" field is shown; any "title" field
                // is not displayed.
                m_singleMessageLabel.text = BaseUIUtil.htmlToSpanned(message)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Closing only dismisses the sheet; the notices in MaintenanceManager are left as they
        // are.
        view.findViewById<View>(ViewIds.maintenanceCloseButton).setOnClickListener { dismiss() }
        // Change icons/colors.
        view.findViewById<ImageView>(ViewIds.maintenanceIconView).setImageResource(maintenanceIconResourceId())
        // The single-message view and the list view each have their own icon, and both get the
        // same drawable from the subclass.
        view.findViewById<ImageView>(ViewIds.maintenanceListIconView).setImageResource(maintenanceIconResourceId())
        m_singleMessageLabel = view.findViewById(ViewIds.singleMessageLabel)
        m_singleMessageContainer = view.findViewById(ViewIds.singleMessageContainer)
        m_multipleMessagesContainer = view.findViewById(ViewIds.multipleMessagesContainer)
        m_messagesList = view.findViewById(ViewIds.maintenanceMessagesList)
        // Set divider line color.
        view.findViewById<View>(ViewIds.maintenanceDivider)
            .setBackgroundColor(dividerBackgroundColor(view.context))
    }

    /**
     * The adapter to display the maintenance messages.
     */
    class MessageAdapter(private val messages: JSONArray) : RecyclerView.Adapter<MessageAdapter.MessageViewHolder>() {
        /**
         * Every row uses the same view type, so no viewType check is needed.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
            return MessageViewHolder(parent)
        }

        override fun getItemCount(): Int {
            // The row count always follows the array's current length.
            return messages.length()
        }

        override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
            // The position indexes the JSONArray directly, so rows appear in the array's order; a
            // non-object entry makes getJSONObject throw.
            val message = messages.getJSONObject(position)
            holder.bind(message)
        }

        /**
         * The holder inflates the item layout itself from the parent, so the adapter passes only
         * the parent.
         */
        class MessageViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(parent.inflate(LayoutIds.maintenanceMessageItem)) {

            private val titleView: TextView = itemView.findViewById(ViewIds.maintenanceMessageTitle)
            private val messageView: TextView = itemView.findViewById(ViewIds.maintenanceMessageText)

            fun bind(maintenanceMessage: JSONObject) {
                // The title is set as plain text, while the message below is turned into spans
                // from HTML.
                titleView.text = maintenanceMessage.optString("title")
                // Enable HTML like on the single-message label.
                val message = maintenanceMessage.optString("message")
                messageView.setText(BaseUIUtil.htmlToSpanned(message), TextView.BufferType.SPANNABLE)
            }
        }
    }
}
