/*
 * Shows the device list in a RecyclerView: a header at position 0, one row per device, and,
 * outside edit mode, a footer with an FAQ link. updateDevices replaces the list and the edit flag
 * and rebinds everything. Rows pass toggle changes and removals to the subscription. Adapter
 * positions are device indexes shifted by one for the header.
 */
package sab.gt.activity.fyi

import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import app.compat.AndroidResources
import app.shared.ui.component.LinkTextView
import app.shared.util.BaseUIUtil
import app.shared.util.LinksUtils
import control.AllowedFeatures
import sab.gt.app.R
import utils.inflate

class ManageDevicesAdapter(private val subscription: ManageDevicesSubscription
): RecyclerView.Adapter<ManageDevicesAdapter.DeviceViewHolder>() {
    /**
     * Set only through updateDevices; the list passed there is stored as is and read directly.
     */
    private var devices: List<PushNotificationDevice> = listOf()
    private var editing = false

    companion object {
        const val VIEW_TYPE_DEVICE = 0
        const val VIEW_TYPE_HEADER = 1
        const val VIEW_TYPE_FOOTER = 2
    }

    /**
     * Common base so onCreateViewHolder can return any of the three row kinds.
     */
    abstract class DeviceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    inner class DeviceItemViewHolder(itemView: View): DeviceViewHolder(itemView) {
        private val removeIcon: ImageView = itemView.findViewById(R.id.ivRemove)
        private val nameText: TextView = itemView.findViewById(R.id.tvName)
        private val thisDeviceLabel: View = itemView.findViewById(R.id.tvThisDevice)
        private val updateSwitch: SwitchCompat = itemView.findViewById(R.id.switchUpdate)
        private val tintColor = BaseUIUtil.getThemeColorStateList(
            itemView.context,
            R.attr.fg_red_100
        )

        /**
         * Internal builds show a delete icon; other builds show an outlined minus tinted with the
         * fg_red_100 theme color.
         */
        init {
            if (AllowedFeatures.isInternalBuild()) {
                removeIcon.setImageResource(R.drawable.ic_delete_circled)
            } else {
                removeIcon.setImageResource(R.drawable.circle_outlined_minus)
                removeIcon.imageTintList = tintColor
            }
        }

        private fun onRemoveClick(device: PushNotificationDevice, v: View) {
            // The index is taken before removeDevice runs and shifted by one for the header; a
            // device not in the list gives -1, so position 0.
            val pos = devices.indexOf(device)
            subscription.removeDevice(device)
            notifyItemRemoved(pos + 1)
            notifyItemRangeChanged(pos + 1, itemCount)
        }

        private fun onToggleChanged(device: PushNotificationDevice, v: CompoundButton, isChecked: Boolean) {
            device.isEnabled = isChecked
            subscription.updatePreference(device)
        }

        fun bind(device: PushNotificationDevice) {
            with(removeIcon) {
                visibility = if (editing) View.VISIBLE else View.GONE
                setOnClickListener { onRemoveClick(device, it) }
            }
            nameText.text = device.deviceName
            with(thisDeviceLabel) {
                visibility = if (device.isThisDevice) View.VISIBLE else View.GONE
            }
            with(updateSwitch) {
                visibility = if (editing) View.GONE else View.VISIBLE
                // The listener is cleared first so that setting isChecked on a recycled row does
                // not fire the previous device's listener and send an update for it.
                setOnCheckedChangeListener(null)
                isChecked = device.isEnabled
                setOnCheckedChangeListener { v, isChecked -> onToggleChanged(device, v, isChecked) }
            }
        }
    }

    inner class HeaderViewHolder(itemView: View): DeviceViewHolder(itemView) {

        init {
            bindTitle()
        }

        /**
         * Called on creation and again on each bind, so the title follows the current edit flag.
         */
        fun bindTitle() {
            (itemView as TextView).text = AndroidResources.getString(
                if (editing) R.string.YOUR_DEVICES
                else R.string.SEND_NOTIFICATIONS_TO
            )
        }
    }

    class FyiViewHolder(itemView: View) : DeviceViewHolder(itemView) {

        init {
            val textView = itemView.findViewById<LinkTextView>(R.id.text)
            // The escaped string is passed unchanged as the format argument; the resulting HTML
            // text has its underlines removed, and link clicks go to onLinkClick.
            val text = Html.fromHtml(AndroidResources.getStringWithArgs(R.string.MANAGE_DEVICES_FYI_1, "\${mobileTws}"), Html.FROM_HTML_MODE_LEGACY)
            textView.text = text
            textView.stripUnderLines()
            textView.linkClickCallback(::onLinkClick , true)
        }

        private fun onLinkClick() {
            LinksUtils.openFaq(
                "MOBILE_TRADE_PUSH_NOTIFICATIONS",
                AndroidResources.getString(R.string.MANAGE_DEVICES)
            )
        }
    }

    /**
     * Device rows start after the header, so position 1 binds devices[0]; the footer needs no
     * binding.
     */
    private fun bindItem(holder: DeviceViewHolder, position: Int) = when(holder) {
        is HeaderViewHolder -> holder.bindTitle()
        is DeviceItemViewHolder -> holder.bind(devices[position - 1])
        else -> {}
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder = when(viewType) {
        VIEW_TYPE_HEADER -> HeaderViewHolder(parent.inflate(R.layout.manage_devices_header_list_item))
        VIEW_TYPE_FOOTER -> FyiViewHolder(parent.inflate(R.layout.manage_devices_fyi_list_item))
        else -> DeviceItemViewHolder(parent.inflate(R.layout.manage_devices_list_item))
    }

    fun updateDevices(devices: List<PushNotificationDevice>, editing: Boolean) {
        this.devices = devices
        this.editing = editing
        notifyDataSetChanged()
    }

    /**
     * The header is always present and the footer only when not editing: 3 devices give 5 items
     * normally and 4 while editing.
     */
    override fun getItemCount(): Int = devices.size + if (editing) 1 else 2

    /**
     * Positions above devices.size are the footer; while editing the last position equals
     * devices.size, so no footer type is produced.
     */
    override fun getItemViewType(position: Int): Int = when(position) {
        0 -> VIEW_TYPE_HEADER
        else -> if (position > devices.size) VIEW_TYPE_FOOTER else VIEW_TYPE_DEVICE
    }

    override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) = bindItem(holder, position)
}
