/*
 * Shows a currency keyboard inside the converter_keyboard container, plus an optional wheel of
 * choices parsed from JSON. bindOptions is the entry point: it builds or removes the keyboard
 * view, refills the option list, and shows the wheel group only when options exist. Key presses
 * clear any wheel highlight and go to the subscription as text edits. Tapping a wheel row
 * highlights it and sends that option's key to the subscription through onItemSelected. The
 * adapter keeps its own copy of the list and the index of the highlighted row.
 */
package app.activity.webdriver

import android.graphics.drawable.Drawable
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import sab.gt.activity.melneno.restapiwebapp.RestWebAppSubscription
import sab.gt.shared.activity.orders.orderentry.Oe2KeyboardView
import org.json.JSONArray
import org.json.JSONObject
import sab.gt.app.R
import utils.inflate

/**Manages the converter keyboard and its wheel of options.*/
class ConverterKeyboardController(
    rootView: View,
    private val subscription: RestWebAppSubscription
) {
    /**
     * Null when the root view has no such view, and then nothing is shown.
     */
    private val container: ViewGroup? = rootView.findViewById(R.id.converter_keyboard)
    private var wheelGroup: Group? = null
    private var keyboard: Oe2KeyboardView? = null
    /**
     * Parsed options in the order received; their positions match the adapter's rows, and
     * onItemSelected relies on that.
     */
    private val items: MutableList<KeyboardOption> = ArrayList()
    private val adapter: OptionAdapter = OptionAdapter(this)

    fun updateKeyboard(show: Boolean, style: String?) {
        val container = container
        // Inflates only when the container is empty, so repeated calls with show true reuse the
        // existing keyboard instead of stacking another one.
        if (show && container != null && container.childCount == 0) {
            val isPositiveStyle = style == "positive"
            // The "positive" style wraps the context in a theme overlay; any other value,
            // including null, uses the container's own theme.
            val inflater = LayoutInflater.from(if (isPositiveStyle) {
                ContextThemeWrapper(container.context, R.style.ThemeOverlay_Impact_Carbon)
            } else {
                container.context
            })
            val keyboardView = inflater.inflate(R.layout.impact_currency_keyboard, container, false)
            keyboardView.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT

            // Display the keyboard
            val keyboard = keyboardView.findViewById<Oe2KeyboardView>(R.id.keyboard)
            keyboard.m_onCharacterClickedListener = object : Oe2KeyboardView.CharacterListener {
                override fun onTextEdit(input: Oe2KeyboardView.TextEdit) {
                    // Typing clears the wheel highlight before the edit is forwarded.
                    adapter.clearSelection()
                    subscription.onKeyboardInput(input)
                }
            }
            this.keyboard = keyboard
            this.wheelGroup = keyboardView.findViewById(R.id.keyboard_wheel_group)
            this.wheelGroup?.visibility = View.GONE

            // Display the wheel with options
            val layoutHolder = keyboardView.findViewById<RecyclerView>(R.id.layout_wheel_holder)
            layoutHolder.visibility = View.GONE
            layoutHolder.adapter = adapter
            (layoutHolder.layoutManager as LinearLayoutManager).reverseLayout = false
            container.addView(keyboardView)
        } else if (!show && container != null) {
            // Remove the keyboard
            container.removeAllViews()
        }
    }

    fun onItemSelected(adapterPosition: Int) {
        // Indexes the controller's list, which works because the adapter's copy was filled from it
        // in the same order; for example, tapping the third row sends items[2].key.
        val proposedPrice = items[adapterPosition]
        subscription.onWheelSelection(proposedPrice.key)
    }

    fun bindOptions(showKeyboard: Boolean, style:String?, options:JSONArray?) {
        this.updateKeyboard(showKeyboard, style)
        this.container?.visibility = if(showKeyboard) View.VISIBLE else View.GONE

        // Parse wheel options
        this.items.clear()
        // A null or empty array leaves the list empty, which also clears the adapter and hides the
        // wheel group.
        if(options != null && options.length() != 0) {
            for(c in 0 until options.length()) {
                val option = options.getJSONObject(c)
                this.items.add(KeyboardOption.parser.parse(option))
            }
        }
        this.adapter.setOptions(this.items)

        // Show the wheel of options when one is available
        this.wheelGroup?.visibility = if (items.isNotEmpty()) View.VISIBLE else View.GONE
    }

    private class OptionAdapter(
        private val keyboardLogic: ConverterKeyboardController
    ) : RecyclerView.Adapter<OptionAdapter.OptionViewHolder>() {
        /**
         * -1 means no row is highlighted; setOptions resets it to -1 so an index from an old list
         * never points at a row of the new one.
         */
        private var selectedPosition = -1
        private val options: MutableList<KeyboardOption> = ArrayList()

        fun setOptions(value: Collection<KeyboardOption>) {
            options.clear()
            options.addAll(value)
            selectedPosition = -1
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int {
            return options.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OptionViewHolder {
            return OptionViewHolder(parent, this)
        }

        override fun onBindViewHolder(holder: OptionViewHolder, position: Int) {
            holder.bind(options[position].text, position == selectedPosition)
        }

        private fun select(position: Int) {
            val oldSelectedPosition = selectedPosition
            selectedPosition = position
            // Redraws both the previously highlighted row and the new one, so only one row shows
            // the selected background.
            notifyItemChanged(oldSelectedPosition)
            notifyItemChanged(selectedPosition)
            keyboardLogic.onItemSelected(position)
        }

        fun clearSelection() {
            val oldSelectedPosition = selectedPosition
            if(oldSelectedPosition != -1) {
                selectedPosition = -1
                notifyItemChanged(oldSelectedPosition)
            }
        }

        class OptionViewHolder(parent: ViewGroup, private val adapter: OptionAdapter) :
            RecyclerView.ViewHolder(parent.inflate(
                R.layout.order_entry_spinner_item_new
            )) {
            private val selectedBackground: Drawable? = AppCompatResources.getDrawable(
                parent.context, R.drawable.impact_wheel_selected_item_shape)
            private val textView: TextView = itemView.findViewById(R.id.text1)

            init {
                textView.setOnClickListener {
                    // The bound position can be NO_POSITION while the list is changing, so such
                    // taps are ignored.
                    val position = bindingAdapterPosition
                    if (position != RecyclerView.NO_POSITION) {
                        adapter.select(position)
                    }
                }
            }

            fun bind(text: String, isSelected: Boolean) {
                // The null branch removes the highlight from recycled views that were selected
                // before.
                textView.background = if (isSelected) selectedBackground else null
                textView.text = text
            }
        }
    }

    private class KeyboardOption(val text: String, val key: String) {
        class KeyboardOptionParser {
            fun parse(unparsedOption: JSONObject): KeyboardOption {
                // optString does not throw on a missing field, so an option without text or key is
                // still added.
                val text = unparsedOption.optString("text")
                val key = unparsedOption.optString("key")
                return KeyboardOption(text, key)
            }
        }

        companion object {
            val parser = KeyboardOptionParser()
        }
    }
}
